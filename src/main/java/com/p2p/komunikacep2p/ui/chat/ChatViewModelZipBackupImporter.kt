/*
 * Restores an identity from a ZIP backup stream opened with a password. The helper returns the
 * identity JSON and optional avatar bytes. Any avatar is written to a new app file. The identity
 * then replaces all stored ones, and the view model switches to it. Any exception is logged and
 * reported as false.
 */
package com.p2p.komunikacep2p.ui.chat

import android.util.Log
import com.p2p.komunikacep2p.data.UserIdentity
import com.p2p.komunikacep2p.utils.BackupHelper
import com.p2p.komunikacep2p.utils.appJson
import kotlinx.serialization.decodeFromString
import java.io.File
import java.io.InputStream
import java.util.UUID

internal class ChatViewModelZipBackupImporter(
    private val inputStream: InputStream,
    private val password: String,
    private val viewModel: ChatViewModel
) {
    fun run(): Boolean {
        return try {
            val (jsonString, avatarBytes) = BackupHelper.importBackupZipFromStream(inputStream, password)
            
            // The identity is marked active whatever flag the backup stored.
            val importedIdentity = appJson.decodeFromString<UserIdentity>(jsonString).copy(isActive = true)
            
            var finalAvatarPath = importedIdentity.avatarPath
            if (avatarBytes != null) {
                // A random UUID in the name keeps each import from overwriting an earlier avatar
                // file. Without avatar bytes, the backup's own path is kept.
                val newAvatarFile = File(viewModel.application.filesDir, "avatar_${UUID.randomUUID()}.jpg")
                newAvatarFile.writeBytes(avatarBytes)
                finalAvatarPath = newAvatarFile.absolutePath
            }
            
            val restoredIdentity = importedIdentity.copy(avatarPath = finalAvatarPath)
            viewModel.userIdentityDao.deleteAllIdentities()
            viewModel.userIdentityDao.insert(restoredIdentity)
            viewModel.switchIdentity(restoredIdentity.id)
            true
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Import error: ${e.message}")
            false
        }
    }
}
