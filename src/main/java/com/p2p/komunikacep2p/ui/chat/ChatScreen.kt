/*
 * The private chat with one peer: the message list, the reply preview, the pinned banner,
 * attachments, voice messages, links and the media viewer.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.runtime.Composable

@Composable
fun ChatScreen(
    targetPeerId: String,
    targetPeerHost: String,
    targetPeerPort: Int,
    chatViewModel: ChatViewModel,
    onNavigateBack: () -> Unit
) {
    TODO("pending #7")
}
