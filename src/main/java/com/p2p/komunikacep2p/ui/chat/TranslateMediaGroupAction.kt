/*
 * Requests a translation for every message in a media group, one call each, in list order.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.data.Message

internal class TranslateMediaGroupAction(private val mediaGroup: List<Message>, private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() {
        mediaGroup.forEach { viewModel.translateMessage(it) }
    }
}
