/*
 * Shows a long toast on the application context with fixed text followed by the exception's
 * message.
 */
package com.p2p.komunikacep2p.ui.chat

import android.widget.Toast

internal fun showSendFileError(model: ChatViewModel, e: Exception) {
    Toast.makeText(
        model.application,
        "Nelze odeslat soubor: ${e.message}",
        Toast.LENGTH_LONG
    ).show()
}
