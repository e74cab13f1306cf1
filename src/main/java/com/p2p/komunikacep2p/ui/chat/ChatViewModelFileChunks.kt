/*
 * Handles control payloads from a peer before normal message handling. Account deletion, block,
 * unblock and role changes update the stored peer profile, and block changes also notify the user.
 * FILE_CHUNK payloads are kept per chunkId in incomingFileChunks until every index is present.
 * They are then joined as UTF-8 JSON, decoded into a NetworkPayload and sent back through
 * processIncomingPayload. The Boolean result tells the caller whether to go on: false only when a
 * non-control payload comes from a peer the user has blocked.
 */
package com.p2p.komunikacep2p.ui.chat

import android.util.Base64
import android.util.Log

import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.network.FileChunkData
import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.utils.appJson

import java.io.ByteArrayOutputStream

import kotlinx.serialization.decodeFromString

    internal suspend fun ChatViewModel.handleIncomingPayload(payload: NetworkPayload, senderIp: String, cleanSenderId: String): Boolean {
        when (payload.type) {
            "DELETE_ACCOUNT" -> {
                val existing = peerProfileDao.getPeer(cleanSenderId)
                if (existing != null) {
                    peerProfileDao.updatePeerDeleted(cleanSenderId, true, System.currentTimeMillis())
                }
            }
            "BLOCKED_NOTIFICATION" -> {
                val existing = peerProfileDao.getPeer(cleanSenderId)
                // A block notice from an unknown sender first creates a profile with the id as its
                // name, so the flag has a row to land on; DELETE_ACCOUNT and ROLE_UPDATE instead
                // ignore unknown senders.
                if (existing == null) peerProfileDao.insert(PeerProfile(cleanSenderId, cleanSenderId, "", "ONLINE"))
                peerProfileDao.updateBlockedByPeer(cleanSenderId, true, false)
                notificationHelper.showNotification("Zablokování od $cleanSenderId", "Uživatel $cleanSenderId si vás zablokoval.", cleanSenderId)
            }
            "UNBLOCKED_NOTIFICATION" -> {
                val existing = peerProfileDao.getPeer(cleanSenderId)
                if (existing == null) peerProfileDao.insert(PeerProfile(cleanSenderId, cleanSenderId, "", "ONLINE"))
                peerProfileDao.updateBlockedByPeer(cleanSenderId, false, false)
                notificationHelper.showNotification("Odblokování od $cleanSenderId", "Uživatel $cleanSenderId si vás odblokoval.", cleanSenderId)
            }
            "ROLE_UPDATE" -> {
                val existing = peerProfileDao.getPeer(cleanSenderId)
                if (existing != null) {
                    // The raw data string of the payload is stored as the role as it is.
                    peerProfileDao.updatePeerRole(cleanSenderId, payload.data)
                }
            }
            "FILE_CHUNK" -> {
                try {
                    val chunkData = appJson.decodeFromString<FileChunkData>(payload.data)
                    val chunksMap = incomingFileChunks.getOrPut(chunkData.chunkId) { java.util.concurrent.ConcurrentHashMap() }
                    val decodedBytes = Base64.decode(chunkData.base64Data, Base64.NO_WRAP)
                    // A repeated index overwrites the earlier bytes, so duplicates do not raise
                    // the count used for completion.
                    chunksMap[chunkData.chunkIndex] = decodedBytes

                    // All chunks arrived: join them in order and process the original payload
                    if (chunksMap.size == chunkData.totalChunks && incomingFileChunks.remove(chunkData.chunkId) != null) {
                        val totalArray = ByteArrayOutputStream()
                        for (i in 0 until chunkData.totalChunks) {
                            // Indexes must be exactly 0 to totalChunks-1: with three chunks
                            // indexed 0, 1 and 5 the size reaches 3, but index 2 is null, so the
                            // !! throws and the catch logs it.
                            totalArray.write(chunksMap[i]!!)
                        }
                        val combinedJsonStr = totalArray.toByteArray().toString(Charsets.UTF_8)
                        val combinedPayload = appJson.decodeFromString<NetworkPayload>(combinedJsonStr)
                        // The joined payload goes through the full incoming path again, so it can
                        // be of any payload type.
                        processIncomingPayload(combinedPayload, senderIp)
                    }
                } catch (e: Exception) {
                    // Errors are only logged, and the method still returns true for this payload.
                    Log.e("ChatViewModel", "File chunk reassembly error: ${e.message}")
                }
            }
            else -> {
                // A blocked peer's first message marks that the block notice was received
                val existing = peerProfileDao.getPeer(cleanSenderId)
                if (existing?.isBlocked == true) {
                    if (!existing.hasReceivedBlockNotice && payload.type == "MESSAGE") {
                        peerProfileDao.updatePeerBlockNotice(cleanSenderId, true)
                    }
                    return false
                }
            }
        }
        return true
    }
