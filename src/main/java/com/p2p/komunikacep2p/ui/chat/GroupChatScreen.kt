/*
 * A group or channel chat with its members header, members dialog and add-members dialog.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.runtime.Composable
import com.p2p.komunikacep2p.data.PeerProfile

@Composable
fun GroupChatScreen(
    groupId: String,
    chatViewModel: ChatViewModel,
    onNavigateBack: () -> Unit,
    onOpenPeerCard: (PeerProfile) -> Unit
) {
    TODO("pending #8")
}
