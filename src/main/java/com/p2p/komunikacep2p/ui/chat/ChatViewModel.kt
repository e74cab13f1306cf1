/*
 * The one view model every screen shares. It owns the database DAOs, the settings, the key pair of
 * the active identity and the network endpoints (direct TCP, tracker, Bluetooth, WebRTC), and it
 * exposes the app state as flows. The bodies of most jobs live beside it in this package as
 * extension functions or small coroutine classes that it calls.
 */
package com.p2p.komunikacep2p.ui.chat

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.p2p.komunikacep2p.data.AppDatabase
import com.p2p.komunikacep2p.data.GroupProfile
import com.p2p.komunikacep2p.data.Message
import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.data.UserIdentity
import com.p2p.komunikacep2p.network.BluetoothHelper
import com.p2p.komunikacep2p.network.CallManager
import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.network.P2PConnectionManager
import com.p2p.komunikacep2p.network.TrackerClient
import com.p2p.komunikacep2p.network.WebRtcIceCandidateData
import com.p2p.komunikacep2p.network.WebRtcManager
import com.p2p.komunikacep2p.utils.appJson
import com.p2p.komunikacep2p.utils.CryptoManager
import com.p2p.komunikacep2p.utils.NotificationHelper
import com.p2p.komunikacep2p.utils.TranslationHelper
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.IceCandidate

/**
 * Most state here is set in two steps. The init block loads the stored active identity and checks
 * for updates, but it never starts networking. Only checkIdentity, given a non-null identity,
 * opens the servers and collectors.
 */
class ChatViewModel(app: Application) : AndroidViewModel(app) {

    // AndroidViewModel's getApplication() is generic, so the plain property gets its own JVM name.
    @get:JvmName("getApp")
    val application: Application get() = getApplication()

    /**
     * Every setting and all app-lock state live in this one private preferences file. The keys
     * read in this class include tracker_host, tracker_port, preferred_port, my_presence,
     * active_user_id, app_pin and the lock counters.
     */
    val prefs: SharedPreferences = app.getSharedPreferences("komunikace_p2p", Context.MODE_PRIVATE)

    /**
     * One database instance supplies all four DAOs below, so every flow and query here works on
     * the same data.
     */
    private val database = AppDatabase.getDatabase(app)
    val peerProfileDao = database.peerProfileDao()
    val userIdentityDao = database.userIdentityDao()
    val messageDao = database.messageDao()
    val groupDao = database.groupDao()

    /**
     * The helpers are built as soon as the view model exists. The TCP and Bluetooth servers are
     * started only in startNetwork and stopped in onCleared.
     */
    val cryptoManager = CryptoManager()
    val notificationHelper = NotificationHelper(app)
    val bluetoothHelper = BluetoothHelper(app)
    val trackerClient = TrackerClient()
    val p2pConnectionManager = P2PConnectionManager()
    val webRtcManager = WebRtcManager(app)
    val callManager = CallManager()

    // Hosts are settings: a blank tracker host means no tracker.
    val trackerHost: String get() = prefs.getString("tracker_host", "") ?: ""
    /**
     * If the tracker port was never saved, 7000 is used.
     */
    val trackerPort: Int get() = prefs.getInt("tracker_port", 7000)

    /**
     * These stay as empty strings until loadIdentity copies them from an identity row, so any
     * payload built before that carries an empty sender id.
     */
    var myUserId: String = ""
    var myPublicKey: String = ""
    var myPrivateKey: String = ""
    /**
     * This reads the port the connection manager reports as bound on each access. It is not the
     * preferred_port setting passed to startServer.
     */
    val myServerPort: Int get() = p2pConnectionManager.boundPort

    // Payloads are processed concurrently, so chunk buffers are shared between coroutines.
    val incomingFileChunks: MutableMap<String, MutableMap<Int, ByteArray>> = ConcurrentHashMap()

    val _activeIdentity = MutableStateFlow<UserIdentity?>(null)
    val activeIdentity: StateFlow<UserIdentity?> = _activeIdentity
    /**
     * This becomes true only after init has looked up the stored active identity. The UI can then
     * tell "no identity yet" apart from "lookup not finished".
     */
    val _isRegistrationChecked = MutableStateFlow(false)
    val isRegistrationChecked: StateFlow<Boolean> = _isRegistrationChecked
    val _identities = MutableStateFlow<List<UserIdentity>>(emptyList())
    val identities: StateFlow<List<UserIdentity>> = _identities
    /**
     * searchChannels empties this list. Tracker results and peer replies then add to it.
     */
    val _networkDiscoveredChannels = MutableStateFlow<List<GroupProfile>>(emptyList())
    val networkDiscoveredChannels: StateFlow<List<GroupProfile>> = _networkDiscoveredChannels
    val knownPeers: Flow<List<PeerProfile>> = peerProfileDao.getAllPeersFlow()
    val groups: Flow<List<GroupProfile>> = groupDao.getAllGroupsFlow()

    // Update check
    val showStartupUpdateDialog = MutableStateFlow(false)
    val updateChangelogText = MutableStateFlow<String?>(null)
    val availableUpdateVersion = MutableStateFlow("")

    // App lock
    val isPinLockEnabled = MutableStateFlow(prefs.getString("app_pin", "").orEmpty().isNotBlank())
    /**
     * The app always starts locked. unlockApp sets this to true, and
     * updateMyPresence("BACKGROUND") sets it back to false.
     */
    val isAppUnlocked = MutableStateFlow(false)
    val showFullscreenPrank = MutableStateFlow(prefs.getBoolean("prank_enabled", false))
    /**
     * This is an epoch time in milliseconds, and 0 means no lockout. checkAppPin refuses every PIN
     * while the current time is below this value.
     */
    val lockoutUntilTime = MutableStateFlow(prefs.getLong("lockout_until", 0L))
    /**
     * If nothing is saved, the defaults are five failed attempts before a lockout and five minutes
     * of lockout.
     */
    val maxFailedAttempts = MutableStateFlow(prefs.getInt("max_failed_attempts", 5))
    val failedPinAttempts = MutableStateFlow(prefs.getInt("failed_pin_attempts", 0))
    val lockoutDurationMinutes = MutableStateFlow(prefs.getInt("lockout_minutes", 5))
    val showPrankVideo = MutableStateFlow(false)
    val customPrankVideoPath = MutableStateFlow(prefs.getString("custom_prank_video", null))
    val prankVideoType = MutableStateFlow(prefs.getString("prank_video_type", "nedotykat") ?: "nedotykat")
    val isBiometricEnabled = MutableStateFlow(prefs.getBoolean("biometric_enabled", false))
    /**
     * While this is true, going to BACKGROUND does not lock the app again. Reporting ONLINE clears
     * it.
     */
    private val externalActionInProgress = MutableStateFlow(false)

    /**
     * This keeps startNetwork from running its body twice.
     */
    private var networkStarted = false

    init {
        viewModelScope.launch(Dispatchers.IO) {
            // Each list the DAO emits is handed to a new IdentitiesUpdater.
            userIdentityDao.getAllIdentities().collect { IdentitiesUpdater(this@ChatViewModel)(it) }
        }
        viewModelScope.launch(Dispatchers.IO) {
            // The keys are loaded before the identity is published, so observers never see an
            // active identity while myUserId is still empty.
            val stored = userIdentityDao.getActiveIdentity()
            if (stored != null) loadIdentity(stored)
            _activeIdentity.value = stored
            _isRegistrationChecked.value = true
        }
        // This is the automatic update check; manual is false.
        checkForUpdates(false)
    }

    /**
     * Copies the identity's id and key pair into the plain fields that payload builders read. It
     * also applies the identity's global notification switch.
     */
    private fun loadIdentity(identity: UserIdentity) {
        myUserId = identity.id
        myPublicKey = identity.publicKeyBase64
        myPrivateKey = identity.privateKeyBase64
        notificationHelper.enabled = identity.globalNotificationsEnabled
    }

    /** Ends the startup check; once an identity exists the network endpoints are started once. */
    fun checkIdentity(identity: UserIdentity?) {
        // A null identity does nothing. No network endpoint is started until some identity exists.
        if (identity != null) {
            loadIdentity(identity)
            startNetwork()
        }
    }

    private fun startNetwork() {
        // A second call returns here, so the payload collectors, servers and loops are never
        // duplicated.
        if (networkStarted) return
        networkStarted = true
        // Payloads that arrive over direct TCP go to a PayloadCollector, which also gets
        // viewModelScope.
        viewModelScope.launch { p2pConnectionManager.incomingPayloads.collect(PayloadCollector(viewModelScope, this@ChatViewModel)) }
        // The TCP server asks for the preferred_port setting and falls back to 9000 if it is
        // unset.
        viewModelScope.launch { p2pConnectionManager.startServer(prefs.getInt("preferred_port", 9000)) }
        // Data-channel messages from WebRTC and Bluetooth payloads each get a fresh handler
        // instance per payload.
        viewModelScope.launch { webRtcManager.incomingMessages.collect { IncomingPayloadHandler(this@ChatViewModel)(it) } }
        viewModelScope.launch { bluetoothHelper.incomingPayloads.collect { BluetoothPayloadHandler(this@ChatViewModel)(it) } }
        viewModelScope.launch { bluetoothHelper.startServer() }
        viewModelScope.launch(Dispatchers.IO) { runMessagingTick() }
        // Offers, answers and ICE candidates that WebRTC produces locally are each sent to the
        // peer from a new IO coroutine.
        webRtcManager.onOfferReady = { id, sdp -> viewModelScope.launch(Dispatchers.IO) { WebRtcOfferSender(this@ChatViewModel, id, sdp)() } }
        webRtcManager.onAnswerReady = { id, sdp -> viewModelScope.launch(Dispatchers.IO) { WebRtcAnswerSender(this@ChatViewModel, id, sdp)() } }
        webRtcManager.onIceCandidateReady = { id, c -> viewModelScope.launch(Dispatchers.IO) { ChatViewModelIceCandidateSender(this@ChatViewModel, id, c).run() } }
        startTrackerSyncLoop()
    }

    /**
     * Example: the input "Alice\032Bob (2)" first becomes "Alice Bob (2)". The regex then strips
     * the trailing " (2)", which leaves "Alice Bob".
     */
    fun normalizePeerId(raw: String): String {
        // NSD renames colliding services as "name (2)" and escapes spaces as "\032".
        return raw.replace("\\032", " ").trim().replace(Regex("""\s*\(\d+\)$"""), "").trim()
    }

    // ─── Transports ──────────────────────────────────────────────────────────
    /** WebRTC data channel when open, else direct TCP, else the tracker (hole punch, then relay). */
    suspend fun sendPayloadToPeer(peerId: String, host: String, port: Int, payload: NetworkPayload): Boolean {
        // Oversized payloads are split by sendInChunks. FILE_CHUNK is excluded so that a chunk is
        // never split again.
        if (payload.type != "FILE_CHUNK" && payload.data.length > MAX_PAYLOAD_CHARS) return sendInChunks(peerId, host, port, payload)
        // If sending over the data channel returns false, the method falls through to TCP instead
        // of giving up.
        if (webRtcManager.isConnected(peerId) && webRtcManager.sendMessage(peerId, payload)) return true
        if (p2pConnectionManager.sendPayload(host, port, payload)) return true
        return sendViaTracker(peerId, payload)
    }

    /** Dispatches one received payload to its handler by type. */
    suspend fun processIncomingPayload(payload: NetworkPayload, senderIp: String) {
        // The sender id is normalised once, so every handler below looks peers up by the same form
        // of the id.
        val cleanSenderId = normalizePeerId(payload.senderId)
        // CALL_OFFER data equal to "CALL_OFFER_VIDEO" marks a video call. A MESSAGE is stored as a
        // private message only when handleIncomingPayload returns true, and every unlisted type
        // goes to handleIncomingPayload alone.
        when (payload.type) {
            "KEY_EXCHANGE", "KEY_EXCHANGE_REPLY" -> processKeyExchangePayload(payload, cleanSenderId, senderIp)
            "GROUP_INVITE" -> acceptGroupInvite(payload)
            "GROUP_MESSAGE" -> decryptGroupMessage(payload)
            "JOIN_CHANNEL" -> handleJoinChannel(payload, cleanSenderId)
            "SEARCH_CHANNELS" -> answerChannelSearch(payload, cleanSenderId)
            "SEARCH_CHANNELS_REPLY" -> parseChannelSearchReply(payload)
            "SYNC_GROUP_REQUEST" -> processSyncGroupRequest(payload, cleanSenderId)
            "SYNC_GROUP_RESPONSE" -> processGroupHistory(payload)
            "GROUP_PIN" -> processGroupPinMessage(payload)
            "REACTION" -> applyReactionPayload(payload)
            "READ_RECEIPT" -> messageDao.markMessageAsRead(payload.data)
            "DELETE_MESSAGE" -> messageDao.deleteMessageById(payload.data)
            "WEBRTC_OFFER" -> calls.receiveOffer(cleanSenderId, payload.data)
            "WEBRTC_ANSWER" -> calls.receiveAnswer(cleanSenderId, payload.data)
            "WEBRTC_ICE_CANDIDATE" -> {
                // The candidate arrives as JSON and is rebuilt into an org.webrtc IceCandidate.
                // Malformed JSON makes the decoder throw out of this method.
                val c = appJson.decodeFromString(WebRtcIceCandidateData.serializer(), payload.data)
                webRtcManager.addIceCandidate(cleanSenderId, IceCandidate(c.sdpMid, c.sdpMLineIndex, c.sdp))
            }
            "CALL_OFFER" -> calls.receiveCallOffer(cleanSenderId, payload.data == "CALL_OFFER_VIDEO")
            "CALL_REJECT", "CALL_END" -> calls.receiveEnd(payload.type, cleanSenderId)
            "MESSAGE" -> if (handleIncomingPayload(payload, senderIp, cleanSenderId)) receivePrivateMessage(payload, cleanSenderId)
            else -> handleIncomingPayload(payload, senderIp, cleanSenderId)
        }
    }

    /**
     * The stored my_presence value is also read by the call code, which shows an incoming-call
     * notification only while it is BACKGROUND.
     */
    fun updateMyPresence(status: String) {
        prefs.edit().putString("my_presence", status).apply()
        if (status == "BACKGROUND" && !externalActionInProgress.value) isAppUnlocked.value = false
        if (status == "ONLINE") externalActionInProgress.value = false
        // Every presence change also asks for a tracker sync.
        requestTrackerSync()
    }

    override fun onCleared() {
        // Both servers are stopped before super.onCleared. Coroutines in viewModelScope are
        // cancelled by the framework when the view model is cleared.
        p2pConnectionManager.stopServer()
        bluetoothHelper.stopServer()
        super.onCleared()
    }

    // ─── Registration and identities ─────────────────────────────────────────
    fun registerNewUser(nickname: String, country: String, role: String, dateOfBirth: String, avatarUri: Uri?, onDuplicateError: () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // This hands off to the extension of the same name. Note that it takes the arguments
            // in a different order: avatarUri comes second.
            registerNewUser(this@ChatViewModel, nickname, avatarUri, country, dateOfBirth, role, onDuplicateError)
        }
    }

    fun switchIdentity(id: String) {
        // The DAO calls here run on the caller's thread. All identities are deactivated first, so
        // that after setActive exactly one stays active.
        userIdentityDao.deactivateAll()
        userIdentityDao.setActive(id)
        val identity = userIdentityDao.getIdentityById(id) ?: return
        loadIdentity(identity)
        // The id is also saved under active_user_id.
        prefs.edit().putString("active_user_id", id).apply()
        _activeIdentity.value = identity
    }

    fun importIdentity(jsonString: String) {
        viewModelScope.launch(Dispatchers.IO) { ChatViewModelIdentityImporter(jsonString, this@ChatViewModel).run() }
    }

    // ─── Private messaging ───────────────────────────────────────────────────
    fun sendMessage(
        peerId: String, peerHost: String, peerPort: Int, content: String, type: String = "TEXT",
        fileName: String? = null, expirationMinutes: Int = 0, delayMinutes: Int = 0,
        translatedContent: String? = null, replyToText: String? = null, replyToMediaUrl: String? = null
    ) {
        // The peer id is normalised before the send coroutine is built.
        viewModelScope.launch(Dispatchers.IO) {
            ChatViewModelSendMessageCoroutine(
                this@ChatViewModel, normalizePeerId(peerId), peerHost, peerPort, expirationMinutes, delayMinutes,
                content, type, fileName, translatedContent, replyToText, replyToMediaUrl
            )()
        }
    }

    /**
     * This wrapper normalises the peer id. sendPendingMessages and sendReadReceipt pass their ids
     * through as given.
     */
    suspend fun ensureKeyExchange(peerId: String, host: String, port: Int) {
        exchangeKeys(normalizePeerId(peerId), host, port)
    }

    suspend fun sendPendingMessages(peerId: String, host: String, port: Int) {
        flushPendingMessages(peerId, host, port)
    }

    suspend fun sendReadReceipt(messageId: String, peerId: String, host: String, port: Int) {
        sendReceipt(messageId, peerId, host, port)
    }

    fun deleteMessage(msg: Message) {
        // This removes only the local row; deleteMessageForEveryone is the variant that tells the
        // peer.
        viewModelScope.launch(Dispatchers.IO) { messageDao.deleteMessageById(msg.id) }
    }

    fun deleteMessageForEveryone(messageId: String, host: String, port: Int) {
        viewModelScope.launch(Dispatchers.IO) { deleteForEveryone(messageId, host, port) }
    }

    fun reactToMessage(msg: Message, emoji: String, host: String, port: Int) {
        viewModelScope.launch(Dispatchers.IO) { sendReaction(msg, emoji, host, port) }
    }

    fun toggleMessagePinned(messageId: String, pinned: Boolean) {
        viewModelScope.launch(Dispatchers.IO) { setMessagePinned(messageId, pinned) }
    }

    fun translateMessage(msg: Message) {
        // The endpoint is read from settings on every call and set on the shared helper before the
        // coroutine starts.
        TranslationHelper.endpoint = prefs.getString("translation_endpoint", "") ?: ""
        viewModelScope.launch(Dispatchers.IO) { ChatViewModelTranslateMessageCoroutine(msg, this@ChatViewModel)() }
    }

    fun openMedia(file: File) {
        openMediaFile(file)
    }

    fun downloadMedia(msg: Message, host: String, port: Int) {
        downloadMediaFile(msg)
    }

    fun cancelOperation(msg: Message) {
        cancelPendingMessage(msg)
    }

    // ─── Main screen ─────────────────────────────────────────────────────────
    /** Chats the main screen is asked to open; openChat starts the key exchange first. */
    val openChatRequests = MutableSharedFlow<PeerProfile>(extraBufferCapacity = 1)

    /**
     * The key exchange runs in parallel, and the open request is emitted at once without waiting
     * for it. tryEmit never suspends. With one buffer slot, a second request made while a slow
     * collector is still busy with the first is dropped, and with no collector at all the request
     * is lost.
     */
    fun openChat(profile: PeerProfile) {
        viewModelScope.launch(Dispatchers.IO) { ensureKeyExchange(profile.peerId, profile.lastKnownIp, profile.lastKnownPort) }
        openChatRequests.tryEmit(profile)
    }

    // ─── Groups and channels ─────────────────────────────────────────────────
    val editingGroupMessage = MutableStateFlow<Message?>(null)
    val forwardingMessages = MutableStateFlow<List<Message>>(emptyList())

    // ─── Peers ───────────────────────────────────────────────────────────────
    fun toggleFriendStatus(peerId: String, isFriend: Boolean) {
        viewModelScope.launch(Dispatchers.IO) { peerProfileDao.updatePeerFriend(peerId, isFriend) }
    }

    fun toggleMyList(peerId: String, inList: Boolean) {
        viewModelScope.launch(Dispatchers.IO) { peerProfileDao.updatePeerMyList(peerId, inList) }
    }

    fun blockPeer(peerId: String) {
        viewModelScope.launch(Dispatchers.IO) { setPeerBlocked(peerId, true) }
    }

    fun unblockPeer(peerId: String) {
        viewModelScope.launch(Dispatchers.IO) { setPeerBlocked(peerId, false) }
    }

    fun setChatExpiration(peerId: String, minutes: Int) {
        viewModelScope.launch(Dispatchers.IO) { peerProfileDao.updateChatExpiration(peerId, minutes) }
    }

    fun deletePeer(peerId: String) {
        // This is a soft delete: the row stays and is flagged as deleted with the current time.
        viewModelScope.launch(Dispatchers.IO) { peerProfileDao.updatePeerDeleted(peerId, true, System.currentTimeMillis()) }
    }

    fun updatePeerRole(peerId: String, newRole: String) {
        viewModelScope.launch(Dispatchers.IO) { changePeerRole(peerId, newRole) }
    }

    fun updateProfile(identity: UserIdentity) {
        viewModelScope.launch(Dispatchers.IO) { saveIdentity(identity) }
    }

    fun updateAvatar(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) { saveNewAvatar(uri) }
    }

    fun deleteAccount() {
        viewModelScope.launch(Dispatchers.IO) { deleteActiveAccount() }
    }

    /**
     * Switches to IO and returns whatever writeZipBackup reports.
     */
    suspend fun exportEncryptedZipBackupToStream(password: String, out: OutputStream): Boolean =
        withContext(Dispatchers.IO) { writeZipBackup(password, out) }

    suspend fun importEncryptedZipBackupFromStream(input: InputStream, password: String): Boolean =
        withContext(Dispatchers.IO) { ChatViewModelZipBackupImporter(input, password, this@ChatViewModel).run() }

    // ─── Calls ───────────────────────────────────────────────────────────────
    internal val calls = ChatViewModelCalls(this)

    fun startVoipCall(peerId: String, isVideo: Boolean) {
        calls.start(peerId, isVideo)
    }

    fun acceptVoipCall() {
        calls.accept()
    }

    /**
     * The host and port are only a fallback. The call code prefers the address stored for the
     * peer.
     */
    fun rejectVoipCall(host: String, port: Int) {
        calls.reject(host, port)
    }

    fun endVoipCall(host: String, port: Int) {
        calls.end(host, port)
    }

    // ─── App lock ────────────────────────────────────────────────────────────
    fun setExternalActionInProgress(inProgress: Boolean) {
        externalActionInProgress.value = inProgress
    }

    fun isExternalActionInProgress(): Boolean = externalActionInProgress.value

    fun unlockApp() {
        isAppUnlocked.value = true
    }

    fun verifyAppPin(pin: String): Boolean = checkAppPin(pin)

    fun clearLockout() = resetLockout()

    fun dismissPrankOverlay() {
        showPrankVideo.value = false
    }

    /** A blank PIN turns the lock off; setting one keeps the current session unlocked. */
    fun setAppPin(pin: String) {
        // checkAppPin compares each entered PIN with this exact stored string.
        prefs.edit().putString("app_pin", pin).apply()
        isPinLockEnabled.value = pin.isNotBlank()
        unlockApp()
    }

    /**
     * saveLockSetting picks the preferences put method by the value's runtime type, then mirrors
     * the value into the given flow.
     */
    fun setMaxFailedAttempts(count: Int) = saveLockSetting("max_failed_attempts", count, maxFailedAttempts)

    fun setLockoutDurationMinutes(minutes: Int) = saveLockSetting("lockout_minutes", minutes, lockoutDurationMinutes)

    fun setPrankEnabled(enabled: Boolean) = saveLockSetting("prank_enabled", enabled, showFullscreenPrank)

    fun setPrankVideoType(type: String) = saveLockSetting("prank_video_type", type, prankVideoType)

    fun setBiometricEnabled(enabled: Boolean) = saveLockSetting("biometric_enabled", enabled, isBiometricEnabled)

    fun setCustomPrankVideo(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) { saveCustomPrankVideo(uri) }
    }

    /** Reads the version file at the "update_check_url" setting; a blank setting skips the check at start. */
    fun checkForUpdates(manual: Boolean) {
        // The manual flag is passed to runUpdateCheck unchanged.
        viewModelScope.launch(Dispatchers.IO) { runUpdateCheck(manual) }
    }
}
