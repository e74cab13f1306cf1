/*
 * Sends the session description to the target peer as a WEBRTC_OFFER. It then sends a separate
 * CALL_OFFER to the same address, saying whether the call is video or audio. Address lookup and
 * the fallback port work as in the answer sender.
 */
package com.p2p.komunikacep2p.ui.chat

import org.webrtc.SessionDescription

// ─── WebRTC signalling (offer) ────────────────────────────────────────────
internal class WebRtcOfferSender(
    private val model: ChatViewModel,
    private val targetPeerId: String,
    private val desc: SessionDescription,
) {
    suspend operator fun invoke() {
        val peer = model.peerProfileDao.getPeer(targetPeerId)
        val ip   = peer?.lastKnownIp ?: ""
        // A missing peer or a stored port of zero or less gives port 9000; a missing peer also
        // gives an empty IP.
        val port = if (peer != null && peer.lastKnownPort > 0) peer.lastKnownPort else 9000
        model.sendPayloadToPeer(targetPeerId, ip, port,
            com.p2p.komunikacep2p.network.NetworkPayload(
                type      = "WEBRTC_OFFER",
                senderId  = model.myUserId,
                senderPort = model.myServerPort,
                data      = desc.description,
            )
        )
        // Also notify target that a call is coming
        val callType = (model.callManager.callState.value as? com.p2p.komunikacep2p.network.CallState.Outgoing)
            ?.isVideo.let { isVideo -> if (isVideo == true) "CALL_OFFER_VIDEO" else "CALL_OFFER_AUDIO" }
        // The data is CALL_OFFER_VIDEO only when the current call state is an outgoing video call;
        // any other state, including no outgoing call, gives CALL_OFFER_AUDIO.
        model.sendPayloadToPeer(targetPeerId, ip, port,
            com.p2p.komunikacep2p.network.NetworkPayload(
                type      = "CALL_OFFER",
                senderId  = model.myUserId,
                senderPort = model.myServerPort,
                data      = callType,
            )
        )
    }
}
