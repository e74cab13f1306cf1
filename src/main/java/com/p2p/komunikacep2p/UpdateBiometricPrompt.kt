/*
 * Shows the biometric prompt once per locked period, if biometrics are enabled, the app is locked,
 * no lockout runs and no external action is under way. Unlocking re-arms it.
 */
package com.p2p.komunikacep2p

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

fun updateBiometricPrompt(
    isLockedOut: Boolean,
    activity: MainActivity,
    context: Context,
    isBiometricEnabled: State<Boolean>,
    isAppUnlocked: State<Boolean>,
    biometricPromptShown: MutableState<Boolean>
) {
    if (
        isBiometricEnabled.value &&
        !isAppUnlocked.value &&
        !isLockedOut &&
        !biometricPromptShown.value &&
        !activity.chatViewModel.isExternalActionInProgress()
    ) {
        // Set before showing, so later calls skip the prompt while it is already up.
        biometricPromptShown.value = true
        showBiometricPrompt(context, activity.chatViewModel)
    } else if (isAppUnlocked.value) {
        biometricPromptShown.value = false
        activity.chatViewModel.setExternalActionInProgress(false)
    }
}
