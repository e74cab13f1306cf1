/*
 * Holds one peer's id, address, port, status and public key as kotlinx-serializable data.
 */
package com.p2p.komunikacep2p.network

import kotlinx.serialization.Serializable

@Serializable
data class TrackerPeer(
    val peerId: String,
    val ip: String,
    val port: Int,
    val status: String,
    val publicKey: String
)
