/*
 * Serializable record linking one emoji reaction to a message by its id.
 */
package com.p2p.komunikacep2p.ui.chat

@kotlinx.serialization.Serializable
data class MessageReactionData(
    val messageId: String,
    val emoji: String
)
