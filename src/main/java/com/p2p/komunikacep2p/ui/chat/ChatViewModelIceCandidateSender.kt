/*
 * Looks up the target peer's stored address, wraps one WebRTC ICE candidate in a typed network
 * payload, and passes both to the view model's send method.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.network.WebRtcIceCandidateData
import com.p2p.komunikacep2p.utils.appJson
import kotlinx.serialization.encodeToString
import org.webrtc.IceCandidate

internal class ChatViewModelIceCandidateSender(
    private val viewModel: ChatViewModel,
    private val targetPeerId: String,
    private val candidate: IceCandidate
) {
    suspend fun run() {
        val fallbackPeer = viewModel.peerProfileDao.getPeer(targetPeerId)
        val fallbackIp = fallbackPeer?.lastKnownIp ?: ""
        // A missing peer, or a stored port of zero or below, gives 9000. A stored port of 5000 is
        // used as is.
        val fallbackPort = if (fallbackPeer != null && fallbackPeer.lastKnownPort > 0) fallbackPeer.lastKnownPort else 9000

        val icePayloadData = WebRtcIceCandidateData(
            sdpMid = candidate.sdpMid,
            sdpMLineIndex = candidate.sdpMLineIndex,
            sdp = candidate.sdp
        )
        val jsonPayload = appJson.encodeToString(icePayloadData)
        // The candidate is JSON-encoded first and travels as a string inside the outer payload,
        // tagged with this user's ID and server port.
        val payload = NetworkPayload(
            type = "WEBRTC_ICE_CANDIDATE",
            senderId = viewModel.myUserId,
            senderPort = viewModel.myServerPort,
            data = jsonPayload
        )
        viewModel.sendPayloadToPeer(targetPeerId, fallbackIp, fallbackPort, payload)
    }
}
