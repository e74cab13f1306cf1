/*
 * Shows a long toast saying the nickname already exists locally, then runs onDuplicateError.
 */
package com.p2p.komunikacep2p.ui.chat

import android.widget.Toast

internal fun ChatViewModel.showAlreadyExistsError(onDuplicateError: () -> Unit) {
    Toast.makeText(
        application,
        "Tato přezdívka již existuje lokálně. Zvolte jinou jedinečnou přezdívku.",
        Toast.LENGTH_LONG
    ).show()
    onDuplicateError()
}
