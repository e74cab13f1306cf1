package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.network.ReceivedPayload

// ─── Forward received payloads to the view model ──────────────────────────
internal class IncomingPayloadHandler(private val model: ChatViewModel) {
    suspend operator fun invoke(received: ReceivedPayload) {
        model.processIncomingPayload(received.payload, received.senderIp)
    }
}
