/*
 * Handles a peer's KEY_EXCHANGE or KEY_EXCHANGE_REPLY. It refuses a key that differs from the
 * contact's stored one, saves the sent avatar to a file, and merges the sent profile fields into
 * the stored profile while keeping local flags such as friend, block and expiration. A
 * KEY_EXCHANGE is answered with this identity's key and profile, sent to the address just stored.
 * After either type, messages queued for the peer are sent. Any parse or database error is logged
 * and ends handling.
 */
package com.p2p.komunikacep2p.ui.chat

import android.util.Base64
import android.util.Log

import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.utils.appJson

import java.io.File

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal suspend fun ChatViewModel.processKeyExchangePayload(payload: NetworkPayload, cleanSenderId: String, senderIp: String): Unit {
    try {
        val exchangeData = appJson.decodeFromString<PeerExchangeData>(payload.data)
        // A contact's stored key stays: an exchange under its id with another key is refused.
        val storedKey = peerProfileDao.getPeer(cleanSenderId)?.publicKeyBase64 ?: ""
        // A blank stored key, as for a peer not yet known, accepts whatever key arrives.
        if (storedKey.isNotBlank() && storedKey != exchangeData.publicKey) {
            Log.w("ChatViewModel", "Key exchange from $cleanSenderId with another key refused")
            return
        }
        
        // Decode Avatar
        var avatarPath: String? = null
        if (exchangeData.avatarBase64.isNotBlank()) {
            try {
                val avatarBytes = Base64.decode(exchangeData.avatarBase64, Base64.NO_WRAP)
                // There is one file per sender id, so a new avatar overwrites the earlier one.
                val file = File(application.filesDir, "avatar_${cleanSenderId}.jpg")
                file.writeBytes(avatarBytes)
                avatarPath = file.absolutePath
            } catch (e: Exception) {
                // A bad avatar leaves avatarPath null, so the stored path is kept in the merge
                // below.
                Log.e("ChatViewModel", "Failed to decode peer avatar: ${e.message}")
            }
        }

        // Update stored peer profile
        val existingProfile = peerProfileDao.getPeer(cleanSenderId)
        
        // The name and the local flags come from the stored profile, while the key, role, bio,
        // country and links come from the message; the status becomes ONLINE and lastSeen becomes
        // now.
        peerProfileDao.insert(
            (existingProfile ?: PeerProfile(cleanSenderId, cleanSenderId, "")).copy(
                peerId = cleanSenderId,
                name = existingProfile?.name ?: cleanSenderId,
                publicKeyBase64 = exchangeData.publicKey,
                status = "ONLINE",
                role = exchangeData.role,
                avatarPath = avatarPath ?: existingProfile?.avatarPath,
                bio = exchangeData.bio,
                country = exchangeData.country,
                socialLinks = exchangeData.socialLinks,
                isFriend = existingProfile?.isFriend ?: false,
                isBlocked = existingProfile?.isBlocked ?: false,
                blockedByPeer = existingProfile?.blockedByPeer ?: false,
                lastMessageSentToBlocker = existingProfile?.lastMessageSentToBlocker ?: false,
                chatExpirationMinutes = existingProfile?.chatExpirationMinutes ?: 0,
                lastSeen = System.currentTimeMillis(),
                lastKnownIp = if (senderIp == "BT" || senderIp == trackerHost) {
                    // For senders seen as "BT" or through the tracker host, the previous IP is
                    // kept, and any other sender IP replaces it.
                    existingProfile?.lastKnownIp ?: ""
                } else senderIp,
                lastKnownPort = if (payload.senderPort > 0) payload.senderPort else (existingProfile?.lastKnownPort ?: 9000)
            )
        )
        // The profile is read again so the reply and the flush use the merged address, for example
        // port 9000 when neither the payload nor the old profile gave one.
        val freshProfile = peerProfileDao.getPeer(cleanSenderId)

        // If we received a KEY_EXCHANGE, reply with a KEY_EXCHANGE_REPLY
        if (payload.type == "KEY_EXCHANGE") {
            // A missing or unreadable avatar file gives an empty avatarBase64 rather than failing
            // the reply.
            val myAvatarBytes = try {
                val file = File(_activeIdentity.value?.avatarPath ?: "")
                if (file.exists()) file.readBytes() else null
            } catch (e: Exception) { null }
            val myAvatarBase64 = if (myAvatarBytes != null) Base64.encodeToString(myAvatarBytes, Base64.NO_WRAP) else ""

            val replyData = appJson.encodeToString(PeerExchangeData(
                publicKey = myPublicKey,
                bio = _activeIdentity.value?.bio ?: "",
                country = _activeIdentity.value?.country ?: "",
                socialLinks = _activeIdentity.value?.socialLinks ?: "",
                role = _activeIdentity.value?.role ?: "Běžný Uživatel",
                avatarBase64 = myAvatarBase64
            ))
            val replyPayload = NetworkPayload(
                type = "KEY_EXCHANGE_REPLY",
                senderId = myUserId,
                senderPort = myServerPort,
                data = replyData
            )
            // Only KEY_EXCHANGE is answered, so handling a KEY_EXCHANGE_REPLY sends nothing back,
            // and two peers running this handler stop after one round.
            sendPayloadToPeer(cleanSenderId, freshProfile?.lastKnownIp ?: "", freshProfile?.lastKnownPort ?: 9000, replyPayload)
        }

        // Flush pending outbox for this peer!
        if (payload.type == "KEY_EXCHANGE" || payload.type == "KEY_EXCHANGE_REPLY") {
            val peerIp = freshProfile?.lastKnownIp ?: ""
            val peerPort = freshProfile?.lastKnownPort ?: 9000
            // This runs after the profile write, so queued messages go to the refreshed address.
            sendPendingMessages(cleanSenderId, peerIp, peerPort)
        }

    } catch (e: Exception) {
        Log.e("ChatViewModel", "Key exchange parse error: ${e.message}")
    }
}
