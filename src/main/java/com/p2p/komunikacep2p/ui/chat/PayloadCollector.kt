/*
 * Collects received payloads and, for each one, launches an IO coroutine in the given scope.
 * Inside it, the sender's peer profile is first written as ONLINE with the address the payload
 * came from, and a placeholder profile is created when none is stored. Only after that write is
 * the payload handed to the view model, so processing sees the sender's updated address.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.network.ReceivedPayload

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

internal class PayloadCollector(
    private val scope: CoroutineScope,
    private val model: ChatViewModel,
) : FlowCollector<ReceivedPayload> {
    /**
     * Returns as soon as the coroutine is launched, so several payloads can be processed at once
     * and may finish out of arrival order.
     */
    override suspend fun emit(value: ReceivedPayload) {
        scope.launch(Dispatchers.IO) {
            val payload = value.payload
            val senderIp = value.senderIp

            // Record the sender as online at its current address
            if (
                senderIp.isNotBlank() &&
                payload.senderId.isNotBlank()
            ) {
                val normalizedSenderId = model.normalizePeerId(payload.senderId)
                val existingPeer = model.peerProfileDao.getPeer(normalizedSenderId)

                if (existingPeer != null) {
                    // A payload port of zero or less keeps the stored port; for example,
                    // senderPort 0 with a stored 9000 keeps 9000.
                    model.peerProfileDao.insert(
                        existingPeer.copy(
                            status = "ONLINE",
                            lastKnownIp = senderIp,
                            lastKnownPort = if (payload.senderPort > 0) payload.senderPort else existingPeer.lastKnownPort,
                            lastSeen = System.currentTimeMillis()
                        )
                    )
                } else {
                    // A new sender gets its id as its name and an empty public key, and its port
                    // is stored as sent, even when it is zero.
                    model.peerProfileDao.insert(
                        PeerProfile(
                            peerId = normalizedSenderId,
                            name = normalizedSenderId,
                            publicKeyBase64 = "",
                            status = "ONLINE",
                            lastKnownIp = senderIp,
                            lastKnownPort = payload.senderPort,
                            lastSeen = System.currentTimeMillis()
                        )
                    )
                }
            }

            model.processIncomingPayload(payload, senderIp)
        }
    }
}
