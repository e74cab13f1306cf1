/*
 * Retries a backup import from the URI held in pending state, using the password typed into the
 * old-password prompt. On success it shows a toast, closes the dialog and clears the pending URI;
 * otherwise the dialog stays open for another attempt.
 */
package com.p2p.komunikacep2p

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.p2p.komunikacep2p.ui.chat.ChatViewModel

internal suspend fun importZipBackupWithOldPassword(
    context: Context,
    viewModel: ChatViewModel,
    pendingImportZipUri: androidx.compose.runtime.MutableState<Uri?>,
    oldPasswordPrompt: androidx.compose.runtime.MutableState<String>,
    showOldPasswordDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val inputStream = context.contentResolver.openInputStream(pendingImportZipUri.value!!)
        // If the resolver returns no stream, nothing is shown and the dialog and pending URI stay
        // unchanged.
        if (inputStream != null) {
            val oldPassword = oldPasswordPrompt.value
            val success = viewModel.importEncryptedZipBackupFromStream(inputStream, oldPassword)
            if (success) {
                Toast.makeText(context, "Záloha byla úspěšně obnovena!", Toast.LENGTH_SHORT).show()
                showOldPasswordDialog.value = false
                pendingImportZipUri.value = null
            } else {
                Toast.makeText(context, "Nesprávné staré heslo!", Toast.LENGTH_SHORT).show()
            }
        }
    } catch (e: Exception) {
        // Catches failures while opening or importing the stream and shows a generic read-error
        // toast.
        Toast.makeText(context, "Chyba při čtení ZIP souboru", Toast.LENGTH_SHORT).show()
    }
}
