/*
 * Private messaging for the view model: key exchange, the pending outbox, the MESSAGE handler,
 * read receipts, delete for everyone, pins, reactions, and the FILE_CHUNK splitting of large payloads.
 * Outgoing content is compressed, then encrypted for the peer's public key; incoming content is
 * decrypted with the identity's private key, then decompressed. Media travel as file bytes and are
 * written to recv_<messageId>_<fileName> on arrival, the path stored as the content.
 */
package com.p2p.komunikacep2p.ui.chat

import android.util.Base64
import android.util.Log
import com.p2p.komunikacep2p.data.Message
import com.p2p.komunikacep2p.network.FileChunkData
import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.utils.CompressionHelper
import com.p2p.komunikacep2p.utils.appJson
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

/** Payload data above this many characters is sent as FILE_CHUNKs of CHUNK_BYTES each. */
internal const val MAX_PAYLOAD_CHARS = 512 * 1024
private const val CHUNK_BYTES = 256 * 1024
private val MEDIA_TYPES = setOf("VOICE", "VOICEMAIL_LOG", "FILE", "VIDEO", "IMAGE")

private fun ChatViewModel.myExchangeData(): String {
    val me = _activeIdentity.value
    val avatar = me?.avatarPath?.let { File(it) }?.takeIf { it.exists() }?.readBytes()
    return appJson.encodeToString(PeerExchangeData.serializer(), PeerExchangeData(
        publicKey = myPublicKey, bio = me?.bio ?: "", country = me?.country ?: "", socialLinks = me?.socialLinks ?: "",
        role = me?.role ?: "Běžný Uživatel", avatarBase64 = avatar?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: ""
    ))
}

/** Sends KEY_EXCHANGE and waits up to 2 s for the reply to store the peer's key. Callers may be on Main. */
internal suspend fun ChatViewModel.exchangeKeys(peerId: String, host: String, port: Int): Unit = withContext(Dispatchers.IO) {
    val payload = NetworkPayload(type = "KEY_EXCHANGE", senderId = myUserId, senderPort = myServerPort, data = myExchangeData())
    if (!sendPayloadToPeer(peerId, host, port, payload)) return@withContext
    val deadline = System.currentTimeMillis() + 2000
    while (System.currentTimeMillis() < deadline && peerProfileDao.getPeer(peerId)?.publicKeyBase64.isNullOrBlank()) delay(100)
}

/**
 * Sends [msg] as MESSAGE: its bytes (the file's for media) are compressed, then encrypted for
 * [publicKey]. Only the copy in the payload is encrypted; the stored row keeps the text or path.
 */
internal suspend fun ChatViewModel.sendEncrypted(peerId: String, host: String, port: Int, msg: Message, publicKey: String): Boolean {
    val raw = if (msg.type in MEDIA_TYPES) File(msg.content).readBytes() else msg.content.toByteArray()
    val secure = msg.copy(content = cryptoManager.encryptData(CompressionHelper.compress(raw), publicKey))
    val data = appJson.encodeToString(Message.serializer(), secure)
    return sendPayloadToPeer(peerId, host, port, NetworkPayload(type = "MESSAGE", senderId = myUserId, senderPort = myServerPort, data = data))
}

/** Sends the peer's PENDING messages whose scheduled time has come, oldest first. */
internal suspend fun ChatViewModel.flushPendingMessages(peerId: String, host: String, port: Int) {
    val now = System.currentTimeMillis()
    messageDao.deleteExpiredMessages(now)
    val key = peerProfileDao.getPeer(peerId)?.publicKeyBase64
    if (key.isNullOrBlank()) return
    for (msg in messageDao.getPendingMessagesForPeer(peerId, now)) {
        if (msg.status != "PENDING" || msg.groupId != null || (msg.scheduledAt ?: 0L) > now) continue
        try {
            if (sendEncrypted(peerId, host, port, msg, key)) messageDao.updateMessage(msg.copy(status = "SENT"))
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Pending message not sent: ${e.message}")
        }
    }
}

/** Every 30 s: expired messages are deleted and scheduled messages that came due are sent. */
internal suspend fun ChatViewModel.runMessagingTick() {
    while (true) {
        runCatching {
            val now = System.currentTimeMillis()
            messageDao.deleteExpiredMessages(now)
            for (peer in peerProfileDao.getAllPeersSync()) {
                val due = messageDao.getPendingMessagesForPeer(peer.peerId, now)
                    .any { it.status == "PENDING" && (it.scheduledAt ?: Long.MAX_VALUE) <= now }
                if (due) sendPendingMessages(peer.peerId, peer.lastKnownIp, peer.lastKnownPort)
            }
        }
        delay(30_000)
    }
}

/** The MESSAGE handler: decrypts, decompresses, stores as DELIVERED and notifies. */
internal suspend fun ChatViewModel.receivePrivateMessage(payload: NetworkPayload, cleanSenderId: String) {
    try {
        val message = appJson.decodeFromString(Message.serializer(), payload.data)
        // A key exchange's flush and the sender's own send may both deliver one message.
        if (messageDao.getMessageById(message.id) != null) return
        val bytes = CompressionHelper.decompress(cryptoManager.decryptData(message.content, myPrivateKey))
        val content = if (message.type in MEDIA_TYPES) {
            val name = message.fileName?.let { File(it.replace('\\', '/')).name }?.takeIf { it.isNotEmpty() } ?: "file_${UUID.randomUUID()}"
            File(application.filesDir, "recv_${message.id}_$name").apply { writeBytes(bytes) }.absolutePath
        } else String(bytes)
        messageDao.insertMessage(message.copy(senderId = cleanSenderId, content = content, isFromMe = false, status = "DELIVERED", scheduledAt = null))
        messageDao.deleteExpiredMessages(System.currentTimeMillis())
        notificationHelper.showNotification(cleanSenderId, if (message.type == "TEXT") content else "Multimédia", cleanSenderId)
    } catch (e: Exception) {
        Log.e("ChatViewModel", "Failed to decrypt message: ${e.message}")
    }
}

// The stored last-known address wins over the one passed in, as in SendMessage.
private fun ChatViewModel.addressOf(peerId: String, host: String, port: Int): Pair<String, Int> {
    val peer = peerProfileDao.getPeer(peerId)
    return (peer?.lastKnownIp?.takeIf { it.isNotBlank() } ?: host) to (peer?.lastKnownPort?.takeIf { it > 0 } ?: port)
}

private suspend fun ChatViewModel.notifyPeer(peerId: String, host: String, port: Int, type: String, data: String): Boolean {
    val (h, p) = addressOf(peerId, host, port)
    return sendPayloadToPeer(peerId, h, p, NetworkPayload(type = type, senderId = myUserId, senderPort = myServerPort, data = data))
}

// Called from a composable's LaunchedEffect, so the database work moves off Main.
internal suspend fun ChatViewModel.sendReceipt(messageId: String, peerId: String, host: String, port: Int) = withContext(Dispatchers.IO) {
    messageDao.markMessageAsRead(messageId)
    notifyPeer(normalizePeerId(peerId), host, port, "READ_RECEIPT", messageId)
}

/** Deletes locally and tells the other side of a private chat to delete the same id. */
internal suspend fun ChatViewModel.deleteForEveryone(messageId: String, host: String, port: Int) {
    val msg = messageDao.getMessageById(messageId)
    messageDao.deleteMessageById(messageId)
    if (msg == null || msg.groupId != null) return
    notifyPeer(if (msg.isFromMe) msg.receiverId else msg.senderId, host, port, "DELETE_MESSAGE", messageId)
}

/** Stores the reaction as an incoming REACTION would, then sends it to the chat's peer or the group's members. */
internal suspend fun ChatViewModel.sendReaction(msg: Message, emoji: String, host: String, port: Int) {
    val payload = NetworkPayload("REACTION", myUserId, myServerPort, appJson.encodeToString(MessageReactionData.serializer(), MessageReactionData(msg.id, emoji)))
    applyReactionPayload(payload)
    if (msg.groupId != null) sendToMembers(msg.groupId, payload)
    else notifyPeer(if (msg.isFromMe) msg.receiverId else msg.senderId, host, port, payload.type, payload.data)
}

/** Pins locally; a group message's pin also goes to the group's members as GROUP_PIN. */
internal suspend fun ChatViewModel.setMessagePinned(messageId: String, pinned: Boolean) {
    messageDao.updateMessagePinned(messageId, pinned)
    val groupId = messageDao.getMessageById(messageId)?.groupId ?: return
    sendToMembers(groupId, NetworkPayload("GROUP_PIN", myUserId, myServerPort, appJson.encodeToString(groupId to (messageId to pinned))))
}

/** Splits a payload into FILE_CHUNKs that handleIncomingPayload joins back in index order. */
internal suspend fun ChatViewModel.sendInChunks(peerId: String, host: String, port: Int, payload: NetworkPayload): Boolean {
    val bytes = appJson.encodeToString(NetworkPayload.serializer(), payload).toByteArray()
    val chunkId = UUID.randomUUID().toString()
    val total = (bytes.size + CHUNK_BYTES - 1) / CHUNK_BYTES
    for (i in 0 until total) {
        val part = bytes.copyOfRange(i * CHUNK_BYTES, minOf(bytes.size, (i + 1) * CHUNK_BYTES))
        val chunk = FileChunkData(chunkId, i, total, Base64.encodeToString(part, Base64.NO_WRAP))
        val data = appJson.encodeToString(FileChunkData.serializer(), chunk)
        if (!sendPayloadToPeer(peerId, host, port, payload.copy(type = "FILE_CHUNK", data = data))) return false
    }
    return true
}
