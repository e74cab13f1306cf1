/*
 * Imports an encrypted ZIP backup from an already opened stream using the current backup password.
 * When decryption fails, it stores the URI and opens the old-password dialog. The retry from that
 * dialog reopens the URI and calls the same view model import with the old password instead.
 */
package com.p2p.komunikacep2p

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.p2p.komunikacep2p.ui.chat.ChatViewModel
import java.io.InputStream

internal suspend fun importZipBackupWithPassword(
    viewModel: ChatViewModel,
    inputStream: InputStream,
    context: Context,
    uri: Uri,
    backupPassword: androidx.compose.runtime.MutableState<String>,
    pendingImportZipUri: androidx.compose.runtime.MutableState<Uri?>,
    showOldPasswordDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    val success = viewModel.importEncryptedZipBackupFromStream(
        inputStream,
        backupPassword.value
    )
    if (success) {
        Toast.makeText(context, "Záloha byla úspěšně obnovena ze zaheslovaného ZIP!", Toast.LENGTH_SHORT).show()
    } else {
        // Nepodařilo se dešifrovat, zeptáme se na staré heslo
        pendingImportZipUri.value = uri
        showOldPasswordDialog.value = true
    }
}
