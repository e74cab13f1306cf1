/*
 * Looks up the target peer's last known address and sends it the session description as a
 * WEBRTC_ANSWER carrying this device's id and server port.
 */
package com.p2p.komunikacep2p.ui.chat

import org.webrtc.SessionDescription

internal class WebRtcAnswerSender(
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
                type      = "WEBRTC_ANSWER",
                senderId  = model.myUserId,
                senderPort = model.myServerPort,
                data      = desc.description,
            )
        )
    }
}
