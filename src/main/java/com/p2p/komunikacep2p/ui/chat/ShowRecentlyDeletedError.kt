/*
 * Shows a long toast with daysLeft until the deleted nickname can be created again, then runs
 * onDuplicateError.
 */
package com.p2p.komunikacep2p.ui.chat

import android.widget.Toast

internal fun ChatViewModel.showRecentlyDeletedError(daysLeft: Long, onDuplicateError: () -> Unit) {
    Toast.makeText(
        application,
        "Tato přezdívka byla nedávno smazána a lze ji znovu vytvořit až za $daysLeft dnů.",
        Toast.LENGTH_LONG
    ).show()
    onDuplicateError()
}
