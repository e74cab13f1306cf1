/*
 * Applies an incoming reaction by decoding the payload data as MessageReactionData and saving the
 * message with that id with the emoji, which replaces any earlier reaction. Unknown ids and
 * malformed data change nothing.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.data.Message
import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.utils.appJson

import kotlinx.serialization.decodeFromString

    internal suspend fun ChatViewModel.applyReactionPayload(payload: NetworkPayload) {
        try {
            val reactionData = appJson.decodeFromString<MessageReactionData>(payload.data)
            val message: Message? = messageDao.getMessageById(reactionData.messageId)
            if (message != null) {
                messageDao.updateMessage(message.copy(reaction = reactionData.emoji))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
