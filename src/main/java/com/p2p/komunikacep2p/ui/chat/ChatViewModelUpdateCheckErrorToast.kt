/*
 * Shows a short toast saying the update check failed, with the exception's message appended.
 */
package com.p2p.komunikacep2p.ui.chat

import android.widget.Toast

internal class ChatViewModelUpdateCheckErrorToast(
    private val viewModel: ChatViewModel,
    private val e: Exception
) {
    fun run() {
        Toast.makeText(viewModel.application, "Nelze ověřit aktualizace: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
