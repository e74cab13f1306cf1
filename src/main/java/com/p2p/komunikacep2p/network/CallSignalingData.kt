/*
 * Serializable call signaling message: call id, video flag, and SDP or candidate text.
 */
package com.p2p.komunikacep2p.network

import kotlinx.serialization.Serializable

@Serializable
data class CallSignalingData(
    val callId: String,
    val isVideo: Boolean,
    val sdpOrCandidate: String
)
