/*
 * Serializable WEBRTC_ICE_CANDIDATE body: the three fields of one WebRTC ICE candidate.
 */
package com.p2p.komunikacep2p.network

import kotlinx.serialization.Serializable

@Serializable
data class WebRtcIceCandidateData(
    val sdpMid: String?,
    val sdpMLineIndex: Int,
    val sdp: String
)
