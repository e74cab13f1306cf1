/*
 * Serializable reply holding a list of TrackerPeer entries and a list of message strings, both
 * empty by default.
 */
package com.p2p.komunikacep2p.network

import kotlinx.serialization.Serializable

@Serializable
data class TrackerResponse(
    val peers: List<TrackerPeer> = emptyList(),
    val messages: List<String> = emptyList(), // Payloads other peers queued for us
)
