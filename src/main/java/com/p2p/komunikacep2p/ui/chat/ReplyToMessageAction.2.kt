/*
 * Makes the captured message the current reply target, overwriting any earlier choice in the
 * shared state.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.runtime.MutableState
import com.p2p.komunikacep2p.data.Message

private class ReplyToMessageAction(private val item: Message, private val replyingToMessage: MutableState<Message?>) : () -> Unit {
    override fun invoke() {
        replyingToMessage.value = item
    }
}
