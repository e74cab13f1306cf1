/*
 * Returns a click handler that captures the peer and opens its chat.
 */
package com.p2p.komunikacep2p

import com.p2p.komunikacep2p.data.PeerProfile

internal fun peerOpenChatAction(onOpenChat: (PeerProfile) -> Unit, peer: PeerProfile): () -> Unit = {
    onOpenChat(peer)
}
