/*
 * Asks the chat view model to translate the single captured message when invoked.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.data.Message

private class TranslateMessageAction(private val viewModel: ChatViewModel, private val item: Message) : () -> Unit {
    override fun invoke() {
        viewModel.translateMessage(item)
    }
}
