/*
 * Holds the single current call state as a StateFlow. Each method overwrites it without checking
 * the previous state, except acceptCall.
 */
package com.p2p.komunikacep2p.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CallManager {
    private val _callState = MutableStateFlow<CallState>(CallState.Idle)
    val callState: StateFlow<CallState> = _callState

    fun startCall(peerId: String, isVideo: Boolean) {
        _callState.value = CallState.Outgoing(peerId, isVideo)
    }

    fun receiveCall(peerId: String, isVideo: Boolean) {
        _callState.value = CallState.Incoming(peerId, isVideo)
    }

    fun acceptCall() {
        val current = _callState.value
        // acceptCall takes the peer and video flag from an Incoming or Outgoing state, so
        // Incoming("a", true) becomes InCall("a", true, now). From any other state peerId is "",
        // and the state stays unchanged.
        val peerId = (current as? CallState.Incoming)?.peerId ?: (current as? CallState.Outgoing)?.peerId ?: ""
        val isVideo = (current as? CallState.Incoming)?.isVideo ?: (current as? CallState.Outgoing)?.isVideo ?: false
        if (peerId.isNotBlank()) {
            _callState.value = CallState.InCall(peerId, isVideo, System.currentTimeMillis())
        }
    }

    fun startVoicemail(peerId: String) {
        _callState.value = CallState.VoicemailRecording(peerId)
    }

    fun endCall() {
        _callState.value = CallState.Idle
    }
}
