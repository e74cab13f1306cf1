/*
 * The call overlay drawn above every screen; it draws nothing while no call runs.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.p2p.komunikacep2p.network.CallState

internal val micVector: ImageVector get() = TODO("pending #11")

@Composable
fun CallScreen(
    callState: CallState,
    chatViewModel: ChatViewModel,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onEndCall: () -> Unit
) {
    if (callState is CallState.Idle) return
    TODO("pending #11")
}
