/*
 * Bubble actions of the group chat, each a function object like the other *Action classes. Edit
 * and forward (and selecting a media group, which picks it for forwarding) set view-model state
 * that the group chat screen turns into its input text or its forward dialog.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.data.Message

internal class MessageEditAction(private val viewModel: ChatViewModel, private val item: Message) : () -> Unit {
    override fun invoke() {
        if (item.isFromMe && item.type == "TEXT") viewModel.editingGroupMessage.value = item
    }
}

internal class MessageForwardAction(private val viewModel: ChatViewModel, private val item: Message) : () -> Unit {
    override fun invoke() {
        viewModel.forwardingMessages.value = listOf(item)
    }
}

internal class MediaGroupOpenAction(private val viewModel: ChatViewModel) : (Message) -> Unit {
    override fun invoke(m: Message) {
        viewModel.openMedia(java.io.File(m.content))
    }
}

internal class MediaGroupSelectAction(private val group: List<Message>, private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.forwardingMessages.value = group
    }
}

internal class MediaGroupDeleteAction(private val group: List<Message>, private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() {
        group.forEach(viewModel::deleteMessage)
    }
}
