/*
 * Makes the same request as SendReadReceiptAction: when invoked, it asks the view model to send a
 * read receipt for the captured message to one peer.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.data.Message

internal class SendMessageReadReceiptAction(
    private val viewModel: ChatViewModel,
    private val message: Message,
    private val peerId: String,
    private val peerHost: String,
    private val peerPort: Int,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        viewModel.sendReadReceipt(message.id, peerId, peerHost, peerPort)
    }
}
