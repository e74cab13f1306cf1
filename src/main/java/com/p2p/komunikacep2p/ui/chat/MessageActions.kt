/*
 * Bubble actions of the group chat, each a function object like the other *Action classes.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.data.Message

internal class MessageEditAction(private val viewModel: ChatViewModel, private val item: Message) : () -> Unit {
    override fun invoke() = TODO("pending #8")
}

internal class MessageForwardAction(private val viewModel: ChatViewModel, private val item: Message) : () -> Unit {
    override fun invoke() = TODO("pending #8")
}

internal class MediaGroupOpenAction(private val viewModel: ChatViewModel) : (Message) -> Unit {
    override fun invoke(m: Message) = TODO("pending #8")
}

internal class MediaGroupSelectAction(private val group: List<Message>, private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = TODO("pending #8")
}

internal class MediaGroupDeleteAction(private val group: List<Message>, private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = TODO("pending #8")
}
