/*
 * Applies a peer's pin or unpin of a group message to the local database, and only logs any
 * failure.
 */
package com.p2p.komunikacep2p.ui.chat

import android.util.Log

import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.utils.appJson

import kotlinx.serialization.decodeFromString

internal suspend fun ChatViewModel.processGroupPinMessage(payload: NetworkPayload) {
    try {
        // The expected shape is (string, (message id, pinned flag)), and the outer string is not
        // used here.
        val data = appJson.decodeFromString<Pair<String, Pair<String, Boolean>>>(payload.data)
        val messageId = data.second.first
        val pinned = data.second.second
        messageDao.updateMessagePinned(messageId, pinned)
    } catch (e: Exception) {
        Log.e("ChatViewModel", "Failed to process group pin message: ${e.message}")
    }
}
