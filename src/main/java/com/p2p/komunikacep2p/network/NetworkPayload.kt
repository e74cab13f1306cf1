/*
 * Serializable message exchanged between peers, with its kind, sender identity and port, body and
 * optional recipient.
 */
package com.p2p.komunikacep2p.network

import kotlinx.serialization.Serializable

/**
 * A missing targetPeerId becomes null when the payload is decoded.
 */
@Serializable
data class NetworkPayload(
    val type: String,
    val senderId: String,
    val senderPort: Int,
    val data: String,
    val targetPeerId: String? = null
)
