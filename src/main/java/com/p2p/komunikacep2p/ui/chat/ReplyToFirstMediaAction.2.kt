/*
 * Sets the reply target to a media group's first message; first() throws if the group is empty.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.runtime.MutableState
import com.p2p.komunikacep2p.data.Message

private class ReplyToFirstMediaAction(private val mediaGroup: List<Message>, private val replyingToMessage: MutableState<Message?>) : () -> Unit {
    override fun invoke() {
        replyingToMessage.value = mediaGroup.first()
    }
}
