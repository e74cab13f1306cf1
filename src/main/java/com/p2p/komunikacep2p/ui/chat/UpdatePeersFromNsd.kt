/*
 * Merges discovered network peers into stored peer profiles, marking each one ONLINE with the
 * current time and its latest host and port.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.lifecycle.viewModelScope
import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.nsd.Peer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun ChatViewModel.updatePeersFromNsd(nsdPeers: List<Peer>) {
    // The function returns at once, and the writes run in viewModelScope, so they stop if the view
    // model is cleared.
    viewModelScope.launch(Dispatchers.IO) {
        for (peer in nsdPeers) {
            val peerId = normalizePeerId(peer.name)
            // Skips this device's own entry and any name that normalizes to a blank id.
            if (peerId == myUserId || peerId.isBlank()) continue
            // Names starting with "P2PChat_" never get a profile.
            if (peerId.startsWith("P2PChat_")) continue

            val existing = peerProfileDao.getPeer(peerId)
            if (existing != null) {
                // The copy keeps every other stored field, such as the display name, and changes
                // only the status, the time and the address.
                peerProfileDao.insert(
                    existing.copy(
                        status = "ONLINE",
                        lastSeen = System.currentTimeMillis(),
                        lastKnownIp = peer.host,
                        lastKnownPort = peer.port,
                    )
                )
            } else {
                // peerId, name, no public key yet, status
                peerProfileDao.insert(
                    PeerProfile(
                        peerId,
                        peerId,
                        "",
                        "ONLINE",
                        lastSeen = System.currentTimeMillis(),
                        lastKnownIp = peer.host,
                        lastKnownPort = peer.port,
                    )
                )
            }
        }
    }
}
