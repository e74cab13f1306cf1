/*
 * Answers a peer's channel search by filtering locally stored channels against the query and
 * sending any matches back to that peer as JSON, without their keys (joining brings the key);
 * any exception is logged, not rethrown.
 */
package com.p2p.komunikacep2p.ui.chat

import android.util.Log
import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.utils.appJson

internal suspend fun ChatViewModel.answerChannelSearch(payload: NetworkPayload, cleanSenderId: String) {
    try {
        val query = payload.data.trim()
        val myChannels = groupDao.getAllGroupsSync().filter {
            // A blank query matches every channel; otherwise the name or description must contain
            // it, ignoring case.
            it.isChannel && (query.isBlank() || it.name.contains(query, ignoreCase = true) || it.description.contains(query, ignoreCase = true))
        }
        // No reply is sent when nothing matches.
        if (myChannels.isNotEmpty()) {
            val channelsJson = appJson.encodeToString(myChannels.map { it.copy(groupAesKeyBase64 = "") })
            val replyPayload = NetworkPayload(type = "SEARCH_CHANNELS_REPLY", senderId = myUserId, senderPort = myServerPort, data = channelsJson)
            val peer = peerProfileDao.getPeer(cleanSenderId)
            // An unknown peer gets an empty address and port 9000.
            sendPayloadToPeer(cleanSenderId, peer?.lastKnownIp ?: "", peer?.lastKnownPort ?: 9000, replyPayload)
        }
    } catch (e: Exception) {
        Log.e("ChatViewModel", "Error answering channel search: ${e.message}")
    }
}
