/*
 * Callback that flips one message's pinned state through the view model.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.data.Message

internal class TogglePinnedAction(
    private val viewModel: ChatViewModel,
    private val item: Message,
) : () -> Unit {
    override fun invoke() {
        // The new state is computed from isPinned as it was captured at construction.
        viewModel.toggleMessagePinned(item.id, !item.isPinned)
    }
}
