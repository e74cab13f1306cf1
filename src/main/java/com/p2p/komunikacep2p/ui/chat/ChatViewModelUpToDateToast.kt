/*
 * Shows a short toast, through the view model's application context, saying the given app version
 * is current.
 */
package com.p2p.komunikacep2p.ui.chat

import android.widget.Toast

internal class ChatViewModelUpToDateToast(
    private val viewModel: ChatViewModel,
    private val currentVer: String
) {
    fun run() {
        Toast.makeText(viewModel.application, "Vaše aplikace v$currentVer je aktuální!", Toast.LENGTH_SHORT).show()
    }
}
