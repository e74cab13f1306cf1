/*
 * Sets a media group's first message as the reply target in shared Compose state.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.data.Message

internal class ReplyToFirstMediaAction(
    private val mediaGroup: List<Message>,
    private val replyingToMessage: androidx.compose.runtime.MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        // Throws NoSuchElementException if the group is empty.
        replyingToMessage.value = mediaGroup.first()
    }
}
