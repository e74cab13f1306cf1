/*
 * Shows a fixed-text toast with long duration on the application context; it takes no other input.
 */
package com.p2p.komunikacep2p.ui.chat

import android.widget.Toast

internal fun showOwnMessageLimitToast(model: ChatViewModel) {
    Toast.makeText(
        model.application,
        "Svoji 1 poslední zprávu blokujícímu jste již vyčerpali!",
        Toast.LENGTH_LONG
    ).show()
}
