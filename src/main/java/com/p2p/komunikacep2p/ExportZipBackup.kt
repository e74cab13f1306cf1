/*
 * Writes an encrypted ZIP backup to a URI the user picked. It hands the output stream and the
 * current backup password to the view model and reports the result with a toast.
 */
package com.p2p.komunikacep2p

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.p2p.komunikacep2p.ui.chat.ChatViewModel

internal suspend fun exportZipBackup(
    context: Context,
    uri: Uri,
    viewModel: ChatViewModel,
    backupPassword: androidx.compose.runtime.MutableState<String>
) {
    try {
        val outputStream = context.contentResolver.openOutputStream(uri)
        // If the resolver returns no stream, nothing happens and no toast is shown.
        if (outputStream != null) {
            val success = viewModel.exportEncryptedZipBackupToStream(
                backupPassword.value,
                outputStream
            )
            if (success) {
                Toast.makeText(
                    context,
                    "Zaheslovaná záloha ZIP byla úspěšně uložena!",
                    Toast.LENGTH_LONG
                )
                    .show()
            } else {
                Toast.makeText(context, "Export zálohy selhal", Toast.LENGTH_SHORT).show()
            }
        }
    } catch (e: Exception) {
        // Any exception from opening or writing the stream is reported with its message appended.
        Toast.makeText(context, "Chyba při ukládání ZIP souboru: ${e.message}", Toast.LENGTH_SHORT)
            .show()
    }
}
