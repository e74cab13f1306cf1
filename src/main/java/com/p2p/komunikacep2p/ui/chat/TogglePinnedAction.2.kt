/*
 * Flips the captured message's pin state by requesting the opposite of its isPinned value.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.data.Message

private class TogglePinnedAction(private val viewModel: ChatViewModel, private val item: Message) : () -> Unit {
    override fun invoke() {
        viewModel.toggleMessagePinned(item.id, !item.isPinned)
    }
}
