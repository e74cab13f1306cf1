/*
 * Shows a long toast saying the tracker reports the nickname as taken, then runs onDuplicateError.
 */
package com.p2p.komunikacep2p.ui.chat

import android.widget.Toast

internal fun ChatViewModel.showOccupiedInTrackerError(onDuplicateError: () -> Unit) {
    Toast.makeText(
        application,
        "Tato přezdívka je již obsazena v P2P síti (dle trackeru)!",
        Toast.LENGTH_LONG
    ).show()
    onDuplicateError()
}
