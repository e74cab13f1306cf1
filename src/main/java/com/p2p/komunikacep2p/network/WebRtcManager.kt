/*
 * Manages WebRTC connections to several peers at once, keyed by peer id, each carrying local
 * camera and microphone tracks plus one data channel for JSON messages. Signaling is left to the
 * caller: createOffer, handleOffer, handleAnswer and addIceCandidate take remote input, while the
 * onOfferReady, onAnswerReady and onIceCandidateReady callbacks hand local SDP and candidates back
 * for delivery. Outgoing NetworkPayloads are serialized to JSON, cut into base64 chunks when over
 * 60000 bytes, and queued per peer until that peer's channel opens. Incoming frames are
 * reassembled, decoded and emitted on incomingMessages with the sender's id. Remote ICE candidates
 * that arrive before a remote description are held back and replayed once it is set.
 */
package com.p2p.komunikacep2p.network

import android.content.Context
import android.util.Base64
import android.util.Log
import com.p2p.komunikacep2p.utils.appJson
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Wrapper for WebRTC PeerConnectionFactory and PeerConnection lifecycle management.
 */
class WebRtcManager(context: Context) {

    /**
     * One EGL context is created per manager and shared by the encoder and decoder factories and
     * by the capture texture helper; it is public so other code can use the same context.
     */
    val eglBaseContext: EglBase.Context = EglBase.create().eglBaseContext
    /**
     * Stays null if initialization throws; startVideoCapturer and getOrCreatePeerConnection check
     * it, so every media and signaling call becomes a no-op, while sendMessage still queues
     * payloads because no channel ever exists.
     */
    private var peerConnectionFactory: PeerConnectionFactory? = null

    // STUN and TURN servers used for ICE
    private val iceServers = listOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun2.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer(),
        PeerConnection.IceServer.builder("turn:203.0.113.10:3478")
            .setUsername("YOUR_TURN_USERNAME")
            .setPassword("YOUR_TURN_PASSWORD")
            .createIceServer(),
        PeerConnection.IceServer.builder("turn:203.0.113.10:3478?transport=tcp")
            .setUsername("YOUR_TURN_USERNAME")
            .setPassword("YOUR_TURN_PASSWORD")
            .createIceServer()
    )

    /**
     * One PeerConnection per peer id; an entry is added only after the connection is fully built
     * and is removed by closeConnection or stopAll.
     */
    private val peerConnections = mutableMapOf<String, PeerConnection>()
    /**
     * Holds the channel for each peer, whether this side created it as initiator or received it
     * through onDataChannel; a later channel for the same id replaces the earlier one.
     */
    private val dataChannels = mutableMapOf<String, DataChannel>()

    // Outgoing messages queued until the data channel is open
    private val messageBuffer = mutableMapOf<String, MutableList<NetworkPayload>>()

    /**
     * A SharedFlow with no replay, so payloads emitted while nothing is collecting are dropped,
     * and emit suspends until every current collector has taken the value.
     */
    private val _incomingMessages = MutableSharedFlow<ReceivedPayload>()
    val incomingMessages: SharedFlow<ReceivedPayload> = _incomingMessages

    /**
     * Runs during construction, so the factory is ready or null before any other member is used.
     */
    init {
        try {
            // The application context is passed so the global WebRTC initialization is not tied to
            // a short-lived component context.
            val initializationOptions = PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .setEnableInternalTracer(true)
                .createInitializationOptions()
            PeerConnectionFactory.initialize(initializationOptions)

            val options = PeerConnectionFactory.Options()
            // The two true flags enable the Intel VP8 encoder and H.264 High Profile in the
            // default hardware encoder factory.
            val defaultVideoEncoderFactory = DefaultVideoEncoderFactory(
                eglBaseContext,
                true,
                true
            )
            val defaultVideoDecoderFactory = DefaultVideoDecoderFactory(eglBaseContext)

            peerConnectionFactory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setVideoEncoderFactory(defaultVideoEncoderFactory)
                .setVideoDecoderFactory(defaultVideoDecoderFactory)
                .createPeerConnectionFactory()
        } catch (e: Throwable) {
            // Throwable is caught so native library load errors are logged too instead of crashing
            // construction.
            Log.e("WebRTC", "WebRTC initialization error: ${e.message}", e)
            peerConnectionFactory = null
        }
    }

    /**
     * Public so callers can render the local preview; it is created by startVideoCapturer and
     * disposed by stopVideoCapturer.
     */
    var localVideoTrack: VideoTrack? = null
    private var localAudioTrack: AudioTrack? = null
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    /**
     * There is one audio track shared by every peer connection, so this mutes or unmutes the
     * microphone for all peers at once; before the first connection exists the track is null and
     * the call does nothing.
     */
    fun setMicrophoneEnabled(enabled: Boolean) {
        localAudioTrack?.setEnabled(enabled)
    }

    /**
     * Opens a camera, creates the local video track and adds it to every existing connection;
     * connections created later pick it up in getOrCreatePeerConnection.
     */
    fun startVideoCapturer(context: Context) {
        // A running capturer makes repeat calls no-ops; stopVideoCapturer clears the field so
        // capture can be started again.
        if (videoCapturer != null || peerConnectionFactory == null) return
        try {
            // Camera2 is used where the device supports it; otherwise the Camera1 enumerator is
            // used with texture capture enabled.
            val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(context)) {
                Camera2Enumerator(context)
            } else {
                Camera1Enumerator(true)
            }

            val deviceNames = enumerator.deviceNames
            // Chooses the first front camera, else the first back camera, else any camera; with no
            // camera at all the method returns without creating a track.
            val cameraName = deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                ?: deviceNames.firstOrNull { enumerator.isBackFacing(it) }
                ?: deviceNames.firstOrNull()

            cameraName ?: return

            val capturer = enumerator.createCapturer(cameraName, object : CameraVideoCapturer.CameraEventsHandler {
                override fun onCameraError(errorDescription: String?) { Log.e("WebRTC", "Camera error: $errorDescription") }
                override fun onCameraDisconnected() { Log.w("WebRTC", "Camera disconnected") }
                override fun onCameraFreezed(errorDescription: String?) { Log.e("WebRTC", "Camera freezed: $errorDescription") }
                override fun onCameraOpening(cameraName: String?) { Log.d("WebRTC", "Camera opening: $cameraName") }
                override fun onFirstFrameAvailable() { Log.d("WebRTC", "First frame available") }
                override fun onCameraClosed() { Log.d("WebRTC", "Camera closed") }
            })
            videoCapturer = capturer
            // The field is assigned before this check, so a failed createCapturer leaves
            // videoCapturer null and a later call can retry.
            capturer ?: return

            // Capture frames are delivered on a dedicated thread named CaptureThread, using the
            // shared EGL context.
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBaseContext)
            val source = peerConnectionFactory!!.createVideoSource(capturer.isScreencast)
            videoSource = source
            val helper = surfaceTextureHelper
            if (helper != null && source != null) {
                capturer.initialize(helper, context.applicationContext, source.capturerObserver)
                // Requests 1280x720 at 30 fps; the camera may deliver a nearby supported format.
                capturer.startCapture(1280, 720, 30)
            }

            // The track is created even if initialize was skipped, so localVideoTrack can exist
            // without frames flowing.
            localVideoTrack = peerConnectionFactory!!.createVideoTrack("ARDAMSv0", videoSource)
            localVideoTrack?.setEnabled(true)

            // If we already have active peer connections, add this track dynamically
            peerConnections.forEach { (_, pc) ->
                localVideoTrack?.let {
                    // Adding a track to a live connection changes its media, but
                    // onRenegotiationNeeded below is empty, so the remote side sees the track only
                    // after a new offer and answer are exchanged through createOffer.
                    pc.addTrack(it, listOf("ARDAMS"))
                }
            }
        } catch (e: Exception) {
            Log.e("WebRTC", "Failed to start video capturer: ${e.message}", e)
        }
    }

    /**
     * Each release sits in its own try so one failure does not keep the later resources from being
     * released; capture is stopped before the helper, source and track it feeds are disposed.
     */
    fun stopVideoCapturer() {
        try {
            videoCapturer?.stopCapture()
            videoCapturer?.dispose()
            videoCapturer = null
        } catch (e: Exception) { e.printStackTrace() }
        try {
            surfaceTextureHelper?.dispose()
            surfaceTextureHelper = null
        } catch (e: Exception) { e.printStackTrace() }
        try {
            videoSource?.dispose()
            videoSource = null
        } catch (e: Exception) { e.printStackTrace() }
        try {
            localVideoTrack?.dispose()
            localVideoTrack = null
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Set by the caller before starting signaling; a callback left null means that SDP or
     * candidate is silently not forwarded.
     */
    var onOfferReady: ((targetPeerId: String, sdp: SessionDescription) -> Unit)? = null
    var onAnswerReady: ((targetPeerId: String, sdp: SessionDescription) -> Unit)? = null
    var onIceCandidateReady: ((targetPeerId: String, candidate: IceCandidate) -> Unit)? = null
    var onRemoteStreamAdded: ((targetPeerId: String, videoTrack: VideoTrack) -> Unit)? = null

    /**
     * Remote candidates per peer that arrived before a connection or remote description existed;
     * emptied by drainIceCandidates.
     */
    private val iceCandidateBuffers = mutableMapOf<String, MutableList<IceCandidate>>()

    /**
     * Returns the existing connection for the peer regardless of isInitiator, so the flag matters
     * only on first creation; it returns null when the factory failed and throws if the factory
     * cannot build a connection.
     */
    private fun getOrCreatePeerConnection(targetPeerId: String, isInitiator: Boolean): PeerConnection? {
        if (peerConnectionFactory == null) return null
        if (peerConnections.containsKey(targetPeerId)) return peerConnections[targetPeerId]

        // Every connection uses the same ICE server list and otherwise default configuration.
        val config = PeerConnection.RTCConfiguration(iceServers)

        // Create audio track if not created yet (muted by default)
        if (localAudioTrack == null) {
            try {
                val audioConstraints = MediaConstraints()
                audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
                audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
                audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
                // The audio source and track are built once and then shared by all later
                // connections, with echo cancellation, gain control and noise suppression
                // requested.
                val audioSource = peerConnectionFactory!!.createAudioSource(audioConstraints)
                localAudioTrack = peerConnectionFactory!!.createAudioTrack("ARDAMSa0", audioSource)
                // Starting muted means peers receive silence until setMicrophoneEnabled(true) is
                // called.
                localAudioTrack?.setEnabled(false) // Muted by default
            } catch (e: Exception) {
                Log.e("WebRTC", "Failed to create local audio track: ${e.message}")
            }
        }

        // The observer closes over targetPeerId, so every event it reports is attributed to the
        // peer this connection was created for.
        val pc = peerConnectionFactory!!.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate?) {
                candidate?.let {
                    onIceCandidateReady?.invoke(targetPeerId, it)
                }
            }
            override fun onDataChannel(dc: DataChannel?) {
                dc?.let { setupDataChannel(targetPeerId, it) }
            }
            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
                Log.d("WebRTC", "ICE state for $targetPeerId: $newState")
            }
            override fun onAddStream(stream: MediaStream?) {
                // Older stream-based callback; together with onAddTrack the same remote video may
                // be reported twice, so onRemoteStreamAdded should tolerate repeats.
                stream?.videoTracks?.firstOrNull()?.let { videoTrack ->
                    onRemoteStreamAdded?.invoke(targetPeerId, videoTrack)
                }
                stream?.audioTracks?.firstOrNull()?.setEnabled(true) // Enable incoming audio playback
            }
            // For a video receiver the track is reported directly; audio tracks are only enabled
            // because playback needs no sink.
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                val track = receiver?.track()
                if (track is VideoTrack) {
                    onRemoteStreamAdded?.invoke(targetPeerId, track)
                } else if (track is AudioTrack) {
                    track.setEnabled(true) // Enable incoming audio playback
                } else {
                    // Fallback when the receiver has no usable track but a stream exists
                    streams?.firstOrNull()?.videoTracks?.firstOrNull()?.let { videoTrack ->
                        onRemoteStreamAdded?.invoke(targetPeerId, videoTrack)
                    }
                }
            }
            override fun onRenegotiationNeeded() {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        }) ?: throw IllegalStateException("Failed to create PeerConnection")

        // Add local audio track if it exists
        localAudioTrack?.let {
            // Both local tracks share the stream id ARDAMS so the remote side groups them as one
            // stream.
            pc.addTrack(it, listOf("ARDAMS"))
        }

        // Add local video track if it exists
        localVideoTrack?.let {
            pc.addTrack(it, listOf("ARDAMS"))
        }

        // Only the offering side creates the channel; the answering side receives it through
        // onDataChannel, which also routes it to setupDataChannel.
        if (isInitiator) {
            val dcInit = DataChannel.Init()
            // Default Init gives an ordered, reliable channel, which the chunk reassembly relies
            // on only for completeness, since it indexes parts explicitly.
            val dc = pc.createDataChannel("dataChannel_$targetPeerId", dcInit)
            setupDataChannel(targetPeerId, dc)
        }

        // Stored last, so a throw above leaves no half-built entry in the map.
        peerConnections[targetPeerId] = pc
        return pc
    }

    // Chunk reassembly buffer: msgId -> (index -> part)
    private val chunkBuffers = mutableMapOf<String, MutableMap<Int, ByteArray>>()

    /**
     * Registers the channel and its observer; both the initiator path and onDataChannel come here,
     * so sending and receiving behave the same on both sides.
     */
    private fun setupDataChannel(targetPeerId: String, dc: DataChannel) {
        dataChannels[targetPeerId] = dc
        dc.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}
            override fun onStateChange() {
                Log.d("WebRTC", "DataChannel state for $targetPeerId: ${dc.state()}")
                if (dc.state() == DataChannel.State.OPEN) {
                    // The queue is copied and removed before resending, so any payload that
                    // sendMessage has to queue again goes into a fresh list instead of the one
                    // being walked.
                    val buffered = messageBuffer[targetPeerId]?.toList() ?: emptyList()
                    messageBuffer.remove(targetPeerId)
                    buffered.forEach { payload ->
                        sendMessage(targetPeerId, payload)
                    }
                }
            }
            override fun onMessage(buffer: DataChannel.Buffer?) {
                buffer ?: return
                val data = buffer.data ?: return
                // Copies only the bytes between position and limit; every frame is read as UTF-8
                // text whether or not it was flagged binary.
                val bytes = ByteArray(data.remaining())
                data.get(bytes)
                val jsonString = String(bytes, Charsets.UTF_8)

                // Chunked frames have the form CHUNK_V1|msgId|index|total|base64; anything else is
                // treated as one whole JSON payload.
                if (jsonString.startsWith("CHUNK_V1|")) {
                    // Splitting on the bar yields exactly five parts only because UUIDs and
                    // standard base64 contain no bar character; any other count is dropped without
                    // a log.
                    val parts = jsonString.split("|")
                    if (parts.size == 5) {
                        // The sender's id is prefixed so identical message ids from two different
                        // peers never share a buffer.
                        val msgId = "$targetPeerId|${parts[1]}"
                        val index = parts[2].toIntOrNull()
                        val total = parts[3].toIntOrNull()
                        // Rejects headers whose index lies outside 0 to total-1, e.g. index 3 with
                        // total 3, before anything is stored.
                        if (index == null || total == null || total <= 0 || index !in 0 until total) {
                            Log.e("WebRTC", "Invalid chunk header from $targetPeerId")
                            return
                        }
                        val chunkData = try {
                            Base64.decode(parts[4], Base64.NO_WRAP)
                        } catch (e: IllegalArgumentException) {
                            Log.e("WebRTC", "Failed to decode chunk from $targetPeerId", e)
                            return
                        }

                        // A repeated index overwrites the earlier part, so duplicates do not count
                        // twice toward total.
                        val msgChunks = chunkBuffers.getOrPut(msgId) { mutableMapOf() }
                        msgChunks[index] = chunkData

                        // With every index checked to lie below total, a map holding total entries
                        // holds each part once; the buffer is removed before parsing, so a parse
                        // failure leaves nothing behind.
                        if (msgChunks.size >= total) {
                            chunkBuffers.remove(msgId)
                            if (!(0 until total).all { msgChunks.containsKey(it) }) {
                                Log.e("WebRTC", "Inconsistent chunks from $targetPeerId")
                                return
                            }
                            // Reassemble
                            val assemblyBuffer = java.io.ByteArrayOutputStream()
                            // Parts are written in index order, so reassembly does not depend on
                            // the order in which they arrived.
                            for (i in 0 until total) {
                                assemblyBuffer.write(msgChunks.getValue(i))
                            }

                            try {
                                val fullJson = String(assemblyBuffer.toByteArray(), Charsets.UTF_8)
                                val payload = appJson.decodeFromString<NetworkPayload>(fullJson)
                                // Started undispatched like the whole-message branch below, so a
                                // reassembled payload is ordered with single-frame payloads from
                                // the same channel.
                                CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
                                    _incomingMessages.emit(ReceivedPayload(payload, targetPeerId))
                                }
                            } catch (e: Exception) {
                                Log.e("WebRTC", "Failed to parse reassembled WebRTC payload", e)
                            }
                        }
                    }
                } else {
                    try {
                        val payload = appJson.decodeFromString<NetworkPayload>(jsonString)
                        // Undispatched, the emit starts here on the channel's thread, so payloads
                        // reach the collectors in the order they arrived.
                        CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
                            _incomingMessages.emit(ReceivedPayload(payload, targetPeerId))
                        }
                    } catch (e: Exception) {
                        Log.e("WebRTC", "Failed to parse WebRTC payload", e)
                    }
                }
            }
        })
    }

    /**
     * Called only after setRemoteDescription succeeds; the list is removed first, so each buffered
     * candidate is applied at most once, and each add has its own try so one bad candidate does
     * not skip the rest.
     */
    private fun drainIceCandidates(targetPeerId: String, pc: PeerConnection) {
        val buffer = iceCandidateBuffers.remove(targetPeerId) ?: return
        for (candidate in buffer) {
            try { pc.addIceCandidate(candidate) } catch (e: Exception) {
                Log.e("WebRTC", "Error adding buffered candidate: ${e.message}")
            }
        }
    }

    /**
     * Creates the connection as initiator, which also creates the data channel, then sets the
     * offer as the local description and hands it to onOfferReady only after that succeeds.
     */
    fun createOffer(targetPeerId: String) {
        val pc = getOrCreatePeerConnection(targetPeerId, true) ?: return
        val constraints = MediaConstraints()
        // Asks to receive audio and video even when no local video track exists yet.
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))

        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                if (sdp != null) {
                    // The offer is reported only once it is applied locally, so candidates
                    // gathered for it match what the remote side receives.
                    pc.setLocalDescription(object : SdpObserver {
                        override fun onSetSuccess() {
                            onOfferReady?.invoke(targetPeerId, sdp)
                        }
                        override fun onSetFailure(error: String?) {}
                        override fun onCreateSuccess(sdp: SessionDescription?) {}
                        override fun onCreateFailure(error: String?) {}
                    }, sdp)
                }
            }
            override fun onCreateFailure(error: String?) {
                Log.e("WebRTC", "Create offer failed: $error")
            }
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
        }, constraints)
    }

    /**
     * Answering side: set the remote offer, replay held candidates, create an answer, set it
     * locally and then hand it to onAnswerReady; each step runs inside the previous step's success
     * callback.
     */
    fun handleOffer(targetPeerId: String, sdp: String) {
        val pc = getOrCreatePeerConnection(targetPeerId, false) ?: return
        // The raw SDP string is wrapped as type OFFER; a malformed string surfaces only as a
        // logged set failure.
        val remoteSdp = SessionDescription(SessionDescription.Type.OFFER, sdp)
        pc.setRemoteDescription(object : SdpObserver {
            override fun onSetSuccess() {
                // Candidates are replayed only now, because a connection rejects candidates before
                // a remote description exists.
                drainIceCandidates(targetPeerId, pc)
                val constraints = MediaConstraints()
                constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
                pc.createAnswer(object : SdpObserver {
                    override fun onCreateSuccess(answerSdp: SessionDescription?) {
                        if (answerSdp != null) {
                            pc.setLocalDescription(object : SdpObserver {
                                override fun onSetSuccess() {
                                    onAnswerReady?.invoke(targetPeerId, answerSdp)
                                }
                                override fun onSetFailure(error: String?) {}
                                override fun onCreateSuccess(sdp: SessionDescription?) {}
                                override fun onCreateFailure(error: String?) {}
                            }, answerSdp)
                        }
                    }
                    override fun onCreateFailure(error: String?) {
                        Log.e("WebRTC", "Create answer failed: $error")
                    }
                    override fun onSetSuccess() {}
                    override fun onSetFailure(error: String?) {}
                }, constraints)
            }
            override fun onSetFailure(error: String?) {
                Log.e("WebRTC", "Set remote description (offer) failed: $error")
            }
            override fun onCreateSuccess(sdp: SessionDescription?) {}
            override fun onCreateFailure(error: String?) {}
        }, remoteSdp)
    }

    /**
     * Applies the peer's answer to the connection made by createOffer; if none exists, a new
     * non-initiator connection is created first and the answer is then set on it.
     */
    fun handleAnswer(targetPeerId: String, sdp: String) {
        val pc = getOrCreatePeerConnection(targetPeerId, false) ?: return
        val remoteSdp = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        pc.setRemoteDescription(object : SdpObserver {
            override fun onSetSuccess() {
                // Replays remote candidates that arrived before the answer was applied.
                drainIceCandidates(targetPeerId, pc)
            }
            override fun onSetFailure(error: String?) {
                Log.e("WebRTC", "Set remote description (answer) failed: $error")
            }
            override fun onCreateSuccess(sdp: SessionDescription?) {}
            override fun onCreateFailure(error: String?) {}
        }, remoteSdp)
    }

    /**
     * A candidate is added at once only when a connection exists and its remote description is
     * set; otherwise it waits in iceCandidateBuffers until handleOffer or handleAnswer drains it.
     */
    fun addIceCandidate(targetPeerId: String, candidate: IceCandidate) {
        val pc = peerConnections[targetPeerId]
        if (pc != null && pc.remoteDescription != null) {
            // Remote description is set — add candidate directly
            try {
                pc.addIceCandidate(candidate)
            } catch (e: Exception) {
                Log.e("WebRTC", "Error adding ICE candidate: ${e.message}")
            }
        } else {
            // Buffer candidate until remote description is set
            iceCandidateBuffers.getOrPut(targetPeerId) { mutableListOf() }.add(candidate)
        }
    }

    /**
     * Returns false when the payload is queued for later or when sending throws; a thrown payload
     * is not queued and is lost. True means every chunk was handed to the channel.
     */
    fun sendMessage(targetPeerId: String, payload: NetworkPayload): Boolean {
        val dc = dataChannels[targetPeerId]
        // Payloads sent before the channel opens, or after it leaves the open state, are kept per
        // peer and resent in order by onStateChange when the state becomes OPEN.
        if (dc == null || dc.state() != DataChannel.State.OPEN) {
            messageBuffer.getOrPut(targetPeerId) { mutableListOf() }.add(payload)
            return false
        }

        return try {
            val jsonString = appJson.encodeToString<NetworkPayload>(payload)
            val bytes = jsonString.toByteArray(Charsets.UTF_8)

            // JSON larger than 60000 bytes is split; a 130000-byte payload gives
            // ceil(130000/60000) = 3 chunks covering bytes 0-59999, 60000-119999 and
            // 120000-129999.
            val chunkSize = 60000
            if (bytes.size > chunkSize) {
                val msgId = java.util.UUID.randomUUID().toString()
                // The division is done in doubles so ceil rounds a partial last chunk up instead
                // of truncating it.
                val total = Math.ceil(bytes.size.toDouble() / chunkSize.toDouble()).toInt()
                for (i in 0 until total) {
                    val start = i * chunkSize
                    val end = minOf(start + chunkSize, bytes.size)
                    val chunkBytes = bytes.sliceArray(start until end)
                    val base64Data = Base64.encodeToString(chunkBytes, Base64.NO_WRAP)
                    // Base64 keeps chunk bytes free of the bar separator, and a 60000-byte chunk
                    // becomes 80000 characters of text plus the header.
                    val chunkPayload = "CHUNK_V1|$msgId|$i|$total|$base64Data"
                    val byteBuffer = ByteBuffer.wrap(chunkPayload.toByteArray(Charsets.UTF_8))
                    // Each chunk's send result is ignored, so a chunk the channel refuses is not
                    // reported in the return value.
                    dc.send(DataChannel.Buffer(byteBuffer, false))
                }
                true
            } else {
                // Small payloads go as plain JSON, and the channel's own send result becomes the
                // return value.
                val byteBuffer = ByteBuffer.wrap(bytes)
                dc.send(DataChannel.Buffer(byteBuffer, false))
            }
        } catch (e: Exception) {
            Log.e("WebRTC", "Failed to send message over DataChannel", e)
            false
        }
    }

    /**
     * Reflects only the data channel state; media on the same connection may still be connecting
     * or already failed.
     */
    fun isConnected(targetPeerId: String): Boolean {
        return dataChannels[targetPeerId]?.state() == DataChannel.State.OPEN
    }

    /**
     * After this the peer id is unknown, so a later createOffer or handleOffer builds a fresh
     * connection and channel.
     */
    fun closeConnection(targetPeerId: String) {
        dataChannels[targetPeerId]?.close()
        dataChannels.remove(targetPeerId)
        peerConnections[targetPeerId]?.close()
        peerConnections.remove(targetPeerId)
    }

    /**
     * Closes every peer and stops the camera; the factory and shared audio track are kept, so new
     * connections can still be made afterwards.
     */
    fun stopAll() {
        stopVideoCapturer()
        dataChannels.values.forEach { it.close() }
        dataChannels.clear()
        peerConnections.values.forEach { it.close() }
        peerConnections.clear()
    }
}
