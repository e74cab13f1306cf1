/*
 * The tracker side of the transports: the hole-punch and relay fallback of sendPayloadToPeer, and
 * the periodic REGISTER_AND_FETCH round that sends this identity's port, presence and key, turns
 * the listed peers into ONLINE peer profiles, hands the payloads queued for us to
 * processIncomingPayload and marks peers not heard from for a while as offline.
 */
package com.p2p.komunikacep2p.ui.chat

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.utils.appJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal const val TRACKER_SYNC_PERIOD_MS = 15_000L
internal const val PEER_STALE_AFTER_MS = 60_000L

/** Hole punch (the tracker's current address of the peer, tried directly), else a relay; true if delivered or queued. */
internal suspend fun ChatViewModel.sendViaTracker(peerId: String, payload: NetworkPayload): Boolean {
    val host = trackerHost
    if (host.isBlank()) return false
    val punched = trackerClient.signalHolePunch(host, trackerPort, myUserId, peerId)
    if (punched != null && p2pConnectionManager.sendPayload(punched.ip, punched.port, payload)) return true
    return trackerClient.sendRelayMessage(host, trackerPort, peerId, payload)
}

/** One REGISTER_AND_FETCH round; does nothing without a tracker host or an identity. */
internal suspend fun ChatViewModel.syncTrackerOnce() {
    val host = trackerHost
    if (host.isBlank() || myUserId.isBlank()) return
    val presence = prefs.getString("my_presence", "ONLINE") ?: "ONLINE"
    val response = trackerClient.syncWithTracker(host, trackerPort, myUserId, myServerPort, presence, myPublicKey)
    val now = System.currentTimeMillis()
    for (peer in response.peers) {
        val id = normalizePeerId(peer.peerId)
        if (id.isBlank() || id == myUserId) continue
        val row = peerProfileDao.getPeer(id) ?: PeerProfile(peerId = id, name = id, publicKeyBase64 = "")
        peerProfileDao.insert(
            row.copy(
                status = "ONLINE", lastKnownIp = peer.ip, lastKnownPort = peer.port, lastSeen = now,
                publicKeyBase64 = row.publicKeyBase64.ifBlank { peer.publicKey }
            )
        )
    }
    for (raw in response.messages) {
        val payload = try {
            appJson.decodeFromString(NetworkPayload.serializer(), raw)
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Bad relayed payload: ${e.message}")
            continue
        }
        processIncomingPayload(payload, host)
    }
    peerProfileDao.markStalePeersAsOffline(now - PEER_STALE_AFTER_MS)
}

/** A round in the background, e.g. right after the presence changed. */
internal fun ChatViewModel.requestTrackerSync() {
    viewModelScope.launch(Dispatchers.IO) {
        try {
            syncTrackerOnce()
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Tracker sync failed: ${e.message}")
        }
    }
}

/** Syncs every TRACKER_SYNC_PERIOD_MS while the view model lives; the first round waits a moment for the server's port. */
internal fun ChatViewModel.startTrackerSyncLoop() {
    viewModelScope.launch(Dispatchers.IO) {
        delay(1_000)
        while (isActive) {
            try {
                syncTrackerOnce()
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Tracker sync failed: ${e.message}")
            }
            delay(TRACKER_SYNC_PERIOD_MS)
        }
    }
}
