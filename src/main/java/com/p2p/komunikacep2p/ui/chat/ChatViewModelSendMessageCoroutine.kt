/*
 * Sends one outgoing chat message. It makes sure a peer profile exists, applies the block rule,
 * stores the message, and then compresses, encrypts and sends it, unless the message is scheduled
 * or the peer still has no public key. The message row is inserted before any network work, so it
 * exists even if sending fails. Its status is then rewritten as SENT or PENDING.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.data.Message
import com.p2p.komunikacep2p.data.PeerProfile
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Body of the coroutine launched by ChatViewModel.sendMessage(...).
internal class ChatViewModelSendMessageCoroutine(
    private val viewModel: ChatViewModel,
    private val cleanPeerId: String,
    private val peerHost: String,
    private val peerPort: Int,
    private val expirationMinutes: Int,
    private val delayMinutes: Int,
    private val content: String,
    private val type: String,
    private val fileName: String?,
    private val translatedContent: String?,
    private val replyToText: String?,
    private val replyToMediaUrl: String?
) {
    suspend operator fun invoke() {
        // An unknown peer gets a new profile built from its id and the given host and port, so
        // every later step works with a non-null peer.
        var peer = viewModel.peerProfileDao.getPeer(cleanPeerId)
        if (peer == null) {
            peer =
                PeerProfile(
                    cleanPeerId,
                    cleanPeerId,
                    "",
                    "ONLINE",
                    lastKnownIp = peerHost,
                    lastKnownPort = peerPort
                )
            viewModel.peerProfileDao.insert(peer)
        }

        // When the peer has blocked us, exactly one message gets through. The first one sets
        // lastMessageSentToBlocker and continues, while any later one only notifies on the main
        // thread and returns before anything is stored.
        if (peer.blockedByPeer) {
            if (peer.lastMessageSentToBlocker) {
                withContext(Dispatchers.Main) {
                    blockerMessageLimitNotice(viewModel)
                }
                return
            }
            viewModel.peerProfileDao.insert(peer.copy(lastMessageSentToBlocker = true))
            withContext(Dispatchers.Main) {
                lastMessageToBlockerNotice(viewModel)
            }
        }

        val identity = viewModel._activeIdentity.value
        // Expiry falls back from the per-message value to the peer's chat setting, then to the
        // identity's global setting, and only positive values count at the first two steps.
        // Example: with 0 and 30, the result is 30 minutes, so expiresAt is now plus 1,800,000 ms.
        val effectiveExpirationMinutes =
            when {
                expirationMinutes > 0 -> expirationMinutes
                peer.chatExpirationMinutes > 0 -> peer.chatExpirationMinutes
                identity != null -> identity.globalAutoDeleteMinutes
                else -> 0
            }
        val expirationTimestamp =
            if (effectiveExpirationMinutes > 0) {
                // The 1000L makes the final multiplication Long, so the result is in milliseconds.
                System.currentTimeMillis() + (effectiveExpirationMinutes * 60 * 1000L)
            } else {
                null
            }
        val scheduledTimestamp =
            if (delayMinutes > 0) {
                System.currentTimeMillis() + (delayMinutes * 60 * 1000L)
            } else {
                null
            }

        val message =
            Message(
                id = UUID.randomUUID().toString(),
                senderId = viewModel.myUserId,
                receiverId = cleanPeerId,
                content = content.trim(),
                timestamp = System.currentTimeMillis(),
                isFromMe = true,
                type = type,
                status = if (peer.publicKeyBase64.isNotBlank() && scheduledTimestamp == null) "SENT" else "PENDING",
                fileName = fileName,
                expiresAt = expirationTimestamp,
                scheduledAt = scheduledTimestamp,
                translatedContent = translatedContent,
                replyToText = replyToText,
                replyToMediaUrl = replyToMediaUrl
            )

        viewModel.messageDao.insertMessage(message)

        // Scheduled messages stay PENDING in the database and are not sent here.
        if (scheduledTimestamp != null) {
            return
        }

        // Without a public key, a key exchange is tried and the message stays PENDING: the flush
        // that the key reply starts sends it, so it is not sent twice.
        if (peer.publicKeyBase64.isBlank()) {
            viewModel.ensureKeyExchange(cleanPeerId, peerHost, peerPort)
            return
        }

        try {
            // The stored last-known address wins over the one passed in. Each field falls back on
            // its own when the stored IP is blank or the stored port is not positive.
            val targetHost = if (peer.lastKnownIp.isBlank()) peerHost else peer.lastKnownIp
            val targetPort = if (peer.lastKnownPort > 0) peer.lastKnownPort else peerPort
            val sent = viewModel.sendEncrypted(cleanPeerId, targetHost, targetPort, message, peer.publicKeyBase64)

            viewModel.messageDao.updateMessage(
                message.copy(status = if (sent) "SENT" else "PENDING")
            )
        } catch (cryptoError: Exception) {
            viewModel.messageDao.updateMessage(
                message.copy(
                    status = "PENDING"
                )
            )
        }
    }
}
