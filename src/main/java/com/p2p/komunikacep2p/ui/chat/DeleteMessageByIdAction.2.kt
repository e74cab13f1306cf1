/*
 * Deletes for everyone whichever message id is given at call time.
 */
package com.p2p.komunikacep2p.ui.chat

private class DeleteMessageByIdAction(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(msgId: String) {
        viewModel.deleteMessageForEveryone(msgId, "", 9000)
    }
}
