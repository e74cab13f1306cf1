/*
 * Handles a received group invite: it decodes the invite, decrypts the group AES key with this
 * user's private key, saves the group with that key and records membership rows for this user and
 * the creator. Any exception is caught and only logged, so a bad invite never reaches the
 * notification.
 */
package com.p2p.komunikacep2p.ui.chat

import android.util.Log
import com.p2p.komunikacep2p.network.GroupInviteData
import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.utils.appJson

suspend fun ChatViewModel.acceptGroupInvite(payload: NetworkPayload) {
    try {
        val invite = appJson.decodeFromString(GroupInviteData.serializer(), payload.data)
        
        // Dešifrování AES Klíče přijatého ze skupiny pomocí svého Asymetrického klíče
        val keyBytes = cryptoManager.decryptData(invite.encryptedGroupKey, myPrivateKey)
        val decryptedAesKeyBase64 = String(keyBytes)
        
        // The sender blanks groupAesKeyBase64 before sending (see handleJoinChannel), so the
        // decrypted key is filled in here.
        val newGroup = invite.groupProfile.copy(groupAesKeyBase64 = decryptedAesKeyBase64)
        groupDao.insertGroup(newGroup)
        
        // Přidáme sebe do databáze jako člena
        val selfMember = com.p2p.komunikacep2p.data.GroupMember(
            groupId = newGroup.groupId,
            peerId = myUserId,
            role = "MEMBER"
        )
        groupDao.insertMember(selfMember)
        groupDao.insertMember(selfMember.copy(peerId = newGroup.createdBy, role = "ADMIN"))
        
        notificationHelper.showNotification("Pozvánka do skupiny/kanálu", "Byli jste přizváni do skupiny '${newGroup.name}'")
    } catch (e: Exception) {
        Log.e("ChatViewModel", "Failed to accept group invite: ${e.message}")
    }
}
