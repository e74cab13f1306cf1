/*
 * A click handler object that binds one peer to the open-chat callback, so calling it with no
 * arguments opens that peer.
 */
package com.p2p.komunikacep2p

import com.p2p.komunikacep2p.data.PeerProfile

internal class OpenChatClick(
    private val onOpenChat: (PeerProfile) -> Unit,
    private val peer: PeerProfile
) : () -> Unit {
    override fun invoke() {
        onOpenChat(peer)
    }
}
