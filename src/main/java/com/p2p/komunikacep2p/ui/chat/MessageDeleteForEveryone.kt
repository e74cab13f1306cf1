/*
 * Deletes the captured message for everyone by its id, passing a fixed empty string and 9000.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.data.Message

internal class MessageDeleteForEveryone(private val viewModel: ChatViewModel, private val item: Message) : () -> Unit {
    override fun invoke() {
        viewModel.deleteMessageForEveryone(item.id, "", 9000)
    }
}
