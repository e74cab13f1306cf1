/*
 * Binds one peer to a click callback so it can be passed as a no-argument function.
 */
package com.p2p.komunikacep2p

import com.p2p.komunikacep2p.data.PeerProfile

internal class PeerClickAction(
    private val onPeerClick: (PeerProfile) -> Unit,
    private val peer: PeerProfile
) : () -> Unit {
    override fun invoke() {
        onPeerClick(peer)
    }
}
