package com.p2p.komunikacep2p.ui.chat

import android.util.Log

import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.utils.appJson

import kotlinx.serialization.decodeFromString

internal suspend fun ChatViewModel.processGroupPinMessage(payload: NetworkPayload) {
    try {
        val data = appJson.decodeFromString<Pair<String, Pair<String, Boolean>>>(payload.data)
        val flag = data.second.first
        val pinStatus = data.second.second
        messageDao.updateMessagePinned(flag, pinStatus)
    } catch (e: Exception) {
        Log.e("ChatViewModel", "Failed to process group pin message: ${e.message}")
    }
}
