/*
 * Ticks the current-time state each second until it reaches the lockout end, and returns at once
 * if that end has already passed.
 */
package com.p2p.komunikacep2p

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

suspend fun lockoutCountdown(lockCurrentTime: MutableState<Long>, lockoutUntilTime: State<Long>) {
    while (lockCurrentTime.value < lockoutUntilTime.value) {
        delay(1000)
        lockCurrentTime.value = System.currentTimeMillis()
    }
}
