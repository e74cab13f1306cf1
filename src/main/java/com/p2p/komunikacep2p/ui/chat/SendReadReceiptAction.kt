/*
 * Captures one message and a peer address and, when invoked, asks the view model to send that
 * message's read receipt.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.data.Message

internal class SendReadReceiptAction(
    private val viewModel: ChatViewModel,
    private val item: Message,
    private val peerId: String,
    private val peerHost: String,
    private val peerPort: Int,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    /**
     * The scope argument is never read.
     */
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        viewModel.sendReadReceipt(item.id, peerId, peerHost, peerPort)
    }
}
