/*
 * Handles a follow request for a channel held on this device. The sender is added as FOLLOWER. If
 * their public key is known, they are sent the channel key as a GROUP_INVITE, then every stored
 * channel message as GROUP_MESSAGE payloads. Plain groups and unknown ids are ignored. The key
 * goes first because the receiver's decryptGroupMessage drops messages for groups that
 * acceptGroupInvite has not yet stored. Any exception stops the loop and is only logged.
 */
package com.p2p.komunikacep2p.ui.chat

import android.util.Log
import com.p2p.komunikacep2p.data.GroupMember
import com.p2p.komunikacep2p.data.Message
import com.p2p.komunikacep2p.network.GroupInviteData
import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.utils.appJson

// Funkce přidá odebírajícího a pošle mu ZPĚTNĚ klíč a historii!
suspend fun ChatViewModel.handleJoinChannel(payload: NetworkPayload, cleanSenderId: String) {
    try {
        val targetGroupId = payload.data
        val groupEntity = groupDao.getGroup(targetGroupId)
        if (groupEntity != null && groupEntity.isChannel) {
            // Přidáme follower do našeho seznamu
            val newMember = GroupMember(targetGroupId, cleanSenderId, "FOLLOWER")
            // The follower is recorded even when no usable public key is found, in which case
            // nothing is sent.
            groupDao.insertMember(newMember)
            
            // Vytáhneme veřejný klíč uživatele z databáze
            val peer = peerProfileDao.getPeer(cleanSenderId)
            if (peer != null && peer.publicKeyBase64.isNotBlank()) {
                // 1. Pošleme mu klíč asymetricky teď!
                val encryptedKey = cryptoManager.encryptData(groupEntity.groupAesKeyBase64.toByteArray(), peer.publicKeyBase64)
                // The profile travels with a blank key field; the real key is carried only in
                // encryptedKey, sealed with the follower's public key.
                val invitePayload = NetworkPayload(
                    type = "GROUP_INVITE",
                    senderId = myUserId,
                    senderPort = myServerPort,
                    data = appJson.encodeToString(GroupInviteData.serializer(), GroupInviteData(groupEntity.copy(groupAesKeyBase64 = ""), encryptedKey))
                )
                sendPayloadToPeer(cleanSenderId, peer.lastKnownIp, peer.lastKnownPort, invitePayload)
                
                // 2. Historické zprávy pro followera, šifrované klíčem skupiny
                val historyMsgs = messageDao.getMessagesForGroupSync(targetGroupId, System.currentTimeMillis())
                for (msg in historyMsgs) {
                    val encContent = encryptGroupContent(msg, groupEntity.groupAesKeyBase64)
                    val msgPayload = msg.copy(content = encContent)
                    val historyPayload = NetworkPayload(
                        type = "GROUP_MESSAGE",
                        senderId = myUserId,
                        senderPort = myServerPort,
                        data = appJson.encodeToString(Message.serializer(), msgPayload)
                    )
                    sendPayloadToPeer(cleanSenderId, peer.lastKnownIp, peer.lastKnownPort, historyPayload)
                }
            }
        }
    } catch (e: Exception) {
        Log.e("ChatViewModel", "Error handling join channel: ${e.message}")
    }
}
