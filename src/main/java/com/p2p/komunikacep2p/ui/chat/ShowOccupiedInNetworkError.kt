/*
 * Shows a long toast saying another network user already holds the nickname, then runs
 * onDuplicateError.
 */
package com.p2p.komunikacep2p.ui.chat

import android.widget.Toast

internal fun ChatViewModel.showOccupiedInNetworkError(onDuplicateError: () -> Unit) {
    Toast.makeText(
        application,
        "Tato přezdívka je již obsazena jiným uživatelem v síti!",
        Toast.LENGTH_LONG
    ).show()
    onDuplicateError()
}
