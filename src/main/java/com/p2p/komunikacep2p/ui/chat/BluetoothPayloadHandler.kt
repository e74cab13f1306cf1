/*
 * Forwards a received payload to the view model's incoming processing, using the literal "BT" in
 * place of a sender IP.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.network.NetworkPayload

// ─── Bluetooth payload handler ─────────────────────────────────────────────
internal class BluetoothPayloadHandler(private val model: ChatViewModel) {
    suspend operator fun invoke(payload: NetworkPayload) {
        model.processIncomingPayload(payload, senderIp = "BT")
    }
}
