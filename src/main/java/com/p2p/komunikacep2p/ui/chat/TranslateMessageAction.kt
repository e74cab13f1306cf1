/*
 * No-argument callback that passes the whole captured message, not only its id, to the view model
 * for translation.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.data.Message

internal class TranslateMessageAction(
    private val viewModel: ChatViewModel,
    private val item: Message,
) : () -> Unit {
    override fun invoke() {
        viewModel.translateMessage(item)
    }
}
