/*
 * Dismisses the prank overlay only once a lockout has been set, with an end time above zero, and
 * is no longer active.
 */
package com.p2p.komunikacep2p

import androidx.compose.runtime.State

fun dismissPrankOverlayIfUnlocked(isLockedOut: Boolean, activity: MainActivity, lockoutUntilTime: State<Long>) {
    if (!isLockedOut && lockoutUntilTime.value > 0L) {
        activity.chatViewModel.dismissPrankOverlay()
    }
}
