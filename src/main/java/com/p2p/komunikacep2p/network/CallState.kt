/*
 * The current call as seen by CallManager: none, ringing out, ringing in, connected since a start
 * time, or recording a voicemail for an unanswered peer.
 */
package com.p2p.komunikacep2p.network

sealed class CallState {
    object Idle : CallState()
    data class Outgoing(val peerId: String, val isVideo: Boolean) : CallState()
    data class Incoming(val peerId: String, val isVideo: Boolean) : CallState()
    data class InCall(val peerId: String, val isVideo: Boolean, val startTime: Long) : CallState()
    data class VoicemailRecording(val peerId: String) : CallState()
}
