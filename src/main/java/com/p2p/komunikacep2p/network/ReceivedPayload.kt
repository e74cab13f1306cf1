package com.p2p.komunikacep2p.network

/**
 * Pairs a decoded payload with the remote address it arrived from.
 */
data class ReceivedPayload(
    val payload: NetworkPayload,
    val senderIp: String
)
