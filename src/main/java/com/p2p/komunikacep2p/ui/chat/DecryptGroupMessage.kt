/*
 * Receives a group or channel message, decrypts its content with the stored group's AES key and
 * decompresses it, then saves and announces it. Media types are written to a file in app storage,
 * and the content becomes that file's path; other types are decoded as text. Messages for unknown
 * groups are dropped silently, and any failure is only logged.
 */
package com.p2p.komunikacep2p.ui.chat

import android.util.Log
import com.p2p.komunikacep2p.data.Message
import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.utils.CompressionHelper
import com.p2p.komunikacep2p.utils.appJson

suspend fun ChatViewModel.decryptGroupMessage(payload: NetworkPayload) {
    try {
        val message = appJson.decodeFromString(Message.serializer(), payload.data)
            
        val groupEntity = groupDao.getGroup(message.groupId ?: "") 
        if (groupEntity != null) {
            // Dešifrování obsahu AES klíčem
            val decBytes = cryptoManager.decryptWithAesKey(message.content, groupEntity.groupAesKeyBase64)
            val decompressedBytes = CompressionHelper.decompress(decBytes)
            var finalContent = ""
            
            if (message.type == "VOICE" || message.type == "FILE" || message.type == "VIDEO" || message.type == "IMAGE") {
                // Backslashes become slashes and only the last segment is kept, so "..\\x\\b.png"
                // yields "b.png"; an empty name falls back to a random one.
                val fileName = message.fileName
                    ?.let { java.io.File(it.replace('\\', '/')).name }
                    ?.takeIf { it.isNotEmpty() }
                    ?: "file_${java.util.UUID.randomUUID()}"
                val file = java.io.File(application.filesDir, "recv_${message.id}_$fileName")
                file.writeBytes(decompressedBytes)
                finalContent = file.absolutePath
            } else {
                finalContent = String(decompressedBytes) // Pro TEXT
            }
            
            // isFromMe is true only when the sender id equals this user's id.
            messageDao.insertMessage(message.copy(content = finalContent, isFromMe = message.senderId == myUserId, status = "DELIVERED"))
            
            // Notifikace pro skupinu nebo kanál
            notificationHelper.showNotification(
                title = groupEntity.name, 
                message = "${message.senderId}: ${if (message.type == "TEXT") finalContent else "Multimédia"}", 
                groupId = groupEntity.groupId
            )
        }
    } catch (e: Exception) {
        Log.e("ChatViewModel", "Failed to decrypt group message: ${e.message}")
    }
}
