/*
 * Returns a click handler that calls toggleFriendStatus with the peer's id, always passing false.
 */
package com.p2p.komunikacep2p

import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.ui.chat.ChatViewModel

internal fun removeFriendAction(viewModel: ChatViewModel, peer: PeerProfile): () -> Unit = {
    viewModel.toggleFriendStatus(peer.peerId, false)
}
