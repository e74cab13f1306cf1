/*
 * Answers a group sync request, whose data is the group id. The reply pairs that id with the
 * group's messages read at the current time and goes to the requester's last known address.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.utils.appJson

import kotlinx.serialization.encodeToString

internal suspend fun ChatViewModel.processSyncGroupRequest(payload: NetworkPayload, cleanSenderId: String): Boolean {
    val groupId = payload.data
    val groupMsgs = messageDao.getMessagesForGroupSync(groupId, System.currentTimeMillis())
    val respData = appJson.encodeToString(Pair(groupId, groupMsgs))
    val syncResp = NetworkPayload(
        type = "SYNC_GROUP_RESPONSE",
        senderId = myUserId,
        senderPort = myServerPort,
        data = respData
    )
    val peer = peerProfileDao.getPeer(cleanSenderId)
    // The send result is returned; an unknown requester gets an empty IP and port 9000.
    return sendPayloadToPeer(cleanSenderId, peer?.lastKnownIp ?: "", peer?.lastKnownPort ?: 9000, syncResp)
}
