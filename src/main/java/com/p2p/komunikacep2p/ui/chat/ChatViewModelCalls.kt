/*
 * Voice and video calls on top of CallManager and WebRtcManager. The caller's WEBRTC_OFFER is kept
 * until the callee accepts; only then is it answered, and that WEBRTC_ANSWER brings the caller to
 * InCall. Reject and end tell the other side with CALL_REJECT / CALL_END. Each finished, rejected
 * or missed call leaves a local CALL_LOG row on both sides; its content is the text CallLogBubble
 * shows. An outgoing call left unanswered for RING_TIMEOUT_MS turns into a voicemail recording,
 * sent as a VOICEMAIL_LOG message.
 */
package com.p2p.komunikacep2p.ui.chat

import android.media.MediaRecorder
import android.os.Build
import androidx.lifecycle.viewModelScope
import com.p2p.komunikacep2p.data.Message
import com.p2p.komunikacep2p.network.CallState
import com.p2p.komunikacep2p.network.NetworkPayload
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Returns null for any call state other than the four listed, so end() does nothing when no call
 * is active.
 */
internal fun CallState.callPeerId(): String? = when (this) {
    is CallState.Outgoing -> peerId
    is CallState.Incoming -> peerId
    is CallState.InCall -> peerId
    is CallState.VoicemailRecording -> peerId
    else -> null
}

/**
 * Example: 95,400 ms gives 95 seconds, which formats as "1:35". A negative duration is clamped to
 * "0:00".
 */
internal fun formatCallDuration(millis: Long): String {
    val s = (millis / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}

/**
 * Holds the call state that CallManager does not hold: offers waiting for an answer, which side
 * started the call, the ring timer and the voicemail recorder. Calls arrive from both UI actions
 * and incoming payloads.
 */
internal class ChatViewModelCalls(private val vm: ChatViewModel) {
    /**
     * Maps a peer id to that peer's offer SDP. An offer stays here until the callee accepts, or
     * until finish drops it.
     */
    private val pendingOffers = ConcurrentHashMap<String, String>()
    /**
     * Set to true by start and to false by receiveCallOffer. finish reads it to decide the
     * direction of the log row.
     */
    @Volatile private var outgoing = false
    private var ringTimeout: Job? = null
    private var recorder: MediaRecorder? = null
    private var voicemailFile: File? = null

    /**
     * Read live on each access, so every check sees CallManager's current state.
     */
    private val state: CallState get() = vm.callManager.callState.value

    fun start(peerId: String, isVideo: Boolean) {
        val id = vm.normalizePeerId(peerId)
        outgoing = true
        vm.callManager.startCall(id, isVideo)
        if (isVideo) vm.webRtcManager.startVideoCapturer(vm.application)
        // The offer is created straight away. The callee stores it in receiveOffer until the user
        // accepts.
        vm.webRtcManager.createOffer(id)
        ringTimeout?.cancel()
        // After 30 s, voicemail starts only if the state is still Outgoing to the same peer. An
        // answer or a finish cancels this job first.
        ringTimeout = vm.viewModelScope.launch {
            delay(RING_TIMEOUT_MS)
            if ((state as? CallState.Outgoing)?.peerId == id) startVoicemail(id)
        }
    }

    fun receiveCallOffer(peerId: String, isVideo: Boolean) {
        outgoing = false
        vm.callManager.receiveCall(peerId, isVideo)
        // A notification is shown only while presence is BACKGROUND. It uses the peer's stored
        // name, or the peer id if the peer is unknown.
        if (vm.prefs.getString("my_presence", "") == "BACKGROUND") {
            val name = vm.peerProfileDao.getPeer(peerId)?.name ?: peerId
            vm.notificationHelper.showNotification(if (isVideo) "Příchozí videohovor" else "Příchozí hovor", name, peerId = peerId)
        }
    }

    fun receiveOffer(peerId: String, sdp: String) {
        pendingOffers[peerId] = sdp
        // If the offer arrives before the call is accepted, it is only stored. If it arrives
        // after, while the call is InCall with this peer, it is answered at once.
        if ((state as? CallState.InCall)?.peerId == peerId) answerPendingOffer(peerId)
    }

    // remove() is atomic, so an offer arriving while the call is being accepted is answered once.
    private fun answerPendingOffer(peerId: String) {
        val sdp = pendingOffers.remove(peerId) ?: return
        vm.webRtcManager.handleOffer(peerId, sdp)
        vm.webRtcManager.setMicrophoneEnabled(true)
    }

    fun receiveAnswer(peerId: String, sdp: String) {
        // An answer is ignored unless this side is ringing that same peer.
        if ((state as? CallState.Outgoing)?.peerId != peerId) return
        ringTimeout?.cancel()
        vm.webRtcManager.handleAnswer(peerId, sdp)
        vm.callManager.acceptCall()
        vm.webRtcManager.setMicrophoneEnabled(true)
    }

    fun accept() {
        // Accepting only works from the Incoming state. Any offer already waiting is answered
        // after the state moves to InCall.
        val s = state as? CallState.Incoming ?: return
        vm.callManager.acceptCall()
        if (s.isVideo) vm.webRtcManager.startVideoCapturer(vm.application)
        answerPendingOffer(s.peerId)
    }

    fun reject(host: String, port: Int) {
        val s = state as? CallState.Incoming ?: return
        finish(s.peerId, "CALL_REJECT", host, port, REJECTED)
    }

    fun end(host: String, port: Int) {
        val s = state
        val peerId = s.callPeerId() ?: return
        // If voicemail is being recorded, the recording is deleted and the call ends. No log row
        // is written and no signal is sent.
        if (s is CallState.VoicemailRecording) {
            stopRecorder()?.delete()
            vm.callManager.endCall()
        } else {
            finish(peerId, "CALL_END", host, port, logText(s))
        }
    }

    fun receiveEnd(type: String, peerId: String) {
        val s = state
        // A remote end is ignored while voicemail is recording, or when it comes from a peer other
        // than the current one. Example: a CALL_END that reaches a callee still in Incoming logs
        // MISSED.
        if (s is CallState.VoicemailRecording || s.callPeerId() != peerId) return
        finish(peerId, null, "", 0, if (type == "CALL_REJECT") REJECTED else logText(s))
    }

    private fun startVoicemail(peerId: String) {
        // The caller logs UNANSWERED and sends CALL_END, so the callee, still ringing, logs
        // MISSED. The empty host and port 9000 are used only if the peer has no stored address.
        finish(peerId, "CALL_END", "", 9000, UNANSWERED)
        vm.callManager.startVoicemail(peerId)
        val file = File(vm.application.filesDir, "vzkaz_${System.currentTimeMillis()}.m4a")
        voicemailFile = file
        recorder = try {
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(vm.application) else MediaRecorder()).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
        } catch (e: Exception) {
            android.util.Log.e("Calls", "Voicemail recording failed: ${e.message}")
            null
        }
    }

    private fun stopRecorder(): File? {
        val r = recorder ?: return null
        recorder = null
        // stop() can throw when nothing was recorded; that is ignored so the recorder is still
        // released.
        try { r.stop() } catch (_: Exception) { }
        r.release()
        return voicemailFile
    }

    /**
     * This only works while voicemail is being recorded. The recorder is stopped before the call
     * ends, and the finished file is then sent as a VOICEMAIL_LOG message.
     */
    fun sendVoicemail() {
        val s = state as? CallState.VoicemailRecording ?: return
        val file = stopRecorder()
        vm.callManager.endCall()
        if (file == null) return
        vm.viewModelScope.launch(Dispatchers.IO) {
            val (host, port) = address(s.peerId, "", 9000)
            vm.sendMessage(s.peerId, host, port, file.absolutePath, type = "VOICEMAIL_LOG", fileName = file.name)
        }
    }

    /**
     * The call is torn down first: the timer, the pending offer, the connection, the capturer and
     * the state. Only then, on IO, is the log row written and the signal sent.
     */
    private fun finish(peerId: String, signal: String?, host: String, port: Int, log: String) {
        ringTimeout?.cancel()
        pendingOffers.remove(peerId)
        vm.webRtcManager.closeConnection(peerId)
        vm.webRtcManager.stopVideoCapturer()
        vm.callManager.endCall()
        // The direction is captured before the coroutine launches, so a call started right after
        // this one cannot change it.
        val mine = outgoing
        vm.viewModelScope.launch(Dispatchers.IO) {
            // MISSED rows are stored as DELIVERED, which leaves them unread. Every other log row
            // is stored as READ.
            vm.messageDao.insertMessage(
                Message(
                    id = UUID.randomUUID().toString(),
                    senderId = if (mine) vm.myUserId else peerId,
                    receiverId = if (mine) peerId else vm.myUserId,
                    content = log, timestamp = System.currentTimeMillis(), isFromMe = mine, type = "CALL_LOG",
                    status = if (log == MISSED) "DELIVERED" else "READ"
                )
            )
            // The signal is null when reacting to the other side's end, so no CALL_END is echoed
            // back.
            if (signal != null) {
                val (h, p) = address(peerId, host, port)
                vm.sendPayloadToPeer(peerId, h, p, NetworkPayload(signal, vm.myUserId, vm.myServerPort, ""))
            }
        }
    }

    // The stored address wins; the given host and port are the fallback.
    private fun address(peerId: String, host: String, port: Int): Pair<String, Int> {
        // A blank stored IP or a port of zero or less counts as missing.
        val peer = vm.peerProfileDao.getPeer(peerId)
        return Pair(peer?.lastKnownIp?.takeIf { it.isNotBlank() } ?: host, peer?.lastKnownPort?.takeIf { it > 0 } ?: port)
    }

    /**
     * Example: a video call that lasted 95 s is logged as "Videohovor · 1:35".
     */
    private fun logText(s: CallState): String = when (s) {
        is CallState.InCall -> (if (s.isVideo) "Videohovor" else "Hovor") + " · " + formatCallDuration(System.currentTimeMillis() - s.startTime)
        is CallState.Outgoing -> UNANSWERED
        else -> MISSED
    }

    companion object {
        const val RING_TIMEOUT_MS = 30_000L
        const val MISSED = "Zmeškaný hovor"
        const val UNANSWERED = "Nepřijatý hovor"
        const val REJECTED = "Odmítnutý hovor"
    }
}
