/*
 * Binds a peer to a click callback, giving a no-argument handler for that peer.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.data.PeerProfile

internal fun groupMembersHeaderPeerClick(
    peer: PeerProfile,
    onPeerClick: (PeerProfile) -> Unit
): () -> Unit = fun() {
    onPeerClick(peer)
}
