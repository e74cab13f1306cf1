/*
 * Defines a kotlinx-serializable request record carrying peer identity, port, timestamp and
 * signature.
 */
package com.p2p.komunikacep2p.network

import kotlinx.serialization.Serializable

/**
 * Defaults let callers omit status, publicKey, targetPeerId and payload.
 */
@Serializable
data class TrackerRequest(
    val action: String,
    val peerId: String,
    val port: Int,
    val timestamp: Long,
    val signature: String,
    val status: String = "ONLINE",
    val publicKey: String = "",
    val targetPeerId: String = "", // Recipient's peer id
    val payload: NetworkPayload? = null // Message payload
)
