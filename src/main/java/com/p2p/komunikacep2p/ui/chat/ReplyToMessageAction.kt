/*
 * Callback that makes the captured message the reply target by writing it into shared Compose
 * state.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.data.Message

internal class ReplyToMessageAction(
    private val item: Message,
    private val replyingToMessage: androidx.compose.runtime.MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        replyingToMessage.value = item
    }
}
