/*
 * Stores the messages of a received group sync reply; any decode or database error is printed and
 * ends the import.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.data.Message
import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.utils.appJson

import kotlinx.serialization.decodeFromString

internal suspend fun ChatViewModel.processGroupHistory(payload: NetworkPayload) {
    try {
        val syncPair = appJson.decodeFromString<Pair<String, List<Message>>>(payload.data)
        val incomingSyncMsgs = syncPair.second
        for (m in incomingSyncMsgs) {
            // Ids already stored are skipped, so repeated syncs add no duplicates, and isFromMe is
            // recomputed from the sender id.
            if (messageDao.getMessageById(m.id) == null) messageDao.insertMessage(m.copy(isFromMe = m.senderId == myUserId))
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
