/*
 * A zero-argument click handler that forwards its fixed peer to onPeerClick each time it is
 * invoked.
 */
package com.p2p.komunikacep2p

import com.p2p.komunikacep2p.data.PeerProfile

internal class PeerClick(
    private val onPeerClick: (peer: PeerProfile) -> Unit,
    private val peer: PeerProfile
) : () -> Unit {
    override fun invoke() {
        onPeerClick(peer)
    }
}
