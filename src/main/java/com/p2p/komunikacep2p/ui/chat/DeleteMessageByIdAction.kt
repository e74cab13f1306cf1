/*
 * Takes the message id at call time, so one instance can delete any message for everyone at the
 * fixed peer host and port.
 */
package com.p2p.komunikacep2p.ui.chat

internal class DeleteMessageByIdAction(
    private val viewModel: ChatViewModel,
    private val peerHost: String = "",
    private val peerPort: Int = 9000,
) : (String) -> Unit {
    override fun invoke(msgId: String) {
        viewModel.deleteMessageForEveryone(msgId, peerHost, peerPort)
    }
}
