/*
 * Translates one message's content to Czech ("cs") and stores the result against the message id.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.data.Message
import com.p2p.komunikacep2p.utils.TranslationHelper

internal class ChatViewModelTranslateMessageCoroutine(
    private val msg: Message,
    private val viewModel: ChatViewModel
) {
    suspend operator fun invoke() {
        val translated = TranslationHelper.translateText(msg.content, "cs")
        // The update is keyed by id only, so the in-memory msg is left unchanged.
        viewModel.messageDao.updateTranslation(msg.id, translated)
    }
}
