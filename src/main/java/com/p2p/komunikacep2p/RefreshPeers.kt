/*
 * Starts network service discovery, then key exchange with each known peer that is not deleted and
 * has a non-blank last known IP, using that IP and port.
 */
package com.p2p.komunikacep2p

import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.nsd.NsdHelper
import com.p2p.komunikacep2p.ui.chat.ChatViewModel

internal suspend fun refreshPeers(
    nsdHelper: NsdHelper,
    knownPeers: androidx.compose.runtime.State<List<PeerProfile>>,
    viewModel: ChatViewModel,
    isRefreshing: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        nsdHelper.discoverServices()
        knownPeers.value.filter { !it.isDeleted && it.lastKnownIp.isNotBlank() }.forEach { peer ->
            viewModel.ensureKeyExchange(peer.peerId, peer.lastKnownIp, peer.lastKnownPort)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    // Placed after the try block, so the refresh indicator clears even after an exception.
    isRefreshing.value = false
}
