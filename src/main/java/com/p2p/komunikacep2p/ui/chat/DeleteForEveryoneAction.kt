/*
 * No-argument callback that asks the view model to delete the captured message for everyone, using
 * the stored peer host and port.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.data.Message

internal class DeleteForEveryoneAction(
    private val viewModel: ChatViewModel,
    private val item: Message,
    private val peerHost: String,
    private val peerPort: Int,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteMessageForEveryone(item.id, peerHost, peerPort)
    }
}
