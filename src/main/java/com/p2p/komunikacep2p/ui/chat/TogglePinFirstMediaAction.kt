/*
 * Flips the pin state of only a media group's first message, using that message's isPinned value.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.data.Message

internal class TogglePinFirstMediaAction(private val mediaGroup: List<Message>, private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() {
        val primary = mediaGroup.first()

        viewModel.toggleMessagePinned(primary.id, !primary.isPinned)
    }
}
