/*
 * One peer's card: avatar, name, role, bio and status, with the actions on that peer.
 */
package com.p2p.komunikacep2p

import androidx.compose.runtime.Composable
import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.ui.chat.ChatViewModel

@Composable
fun PeerCardScreen(
    peerId: String,
    chatViewModel: ChatViewModel,
    onOpenPrivateChat: (PeerProfile) -> Unit,
    onOpenMyProfile: () -> Unit,
    onNavigateBack: () -> Unit
) {
    TODO("pending #9")
}
