/*
 * Shows a fixed-text toast with short duration on the application context; it takes no other
 * input.
 */
package com.p2p.komunikacep2p.ui.chat

import android.widget.Toast

internal fun showMessageSentToBlockedToast(model: ChatViewModel) {
    Toast.makeText(
        model.application,
        "Odeslána vaše 1 poslední zpráva blokujícímu.",
        Toast.LENGTH_SHORT
    ).show()
}
