/*
 * Decodes an identity from JSON, marks it active, replaces all stored identities with it and
 * switches the view model to it. Errors are only logged.
 */
package com.p2p.komunikacep2p.ui.chat

import android.util.Log
import com.p2p.komunikacep2p.data.UserIdentity
import com.p2p.komunikacep2p.utils.appJson
import kotlinx.serialization.decodeFromString

internal class ChatViewModelIdentityImporter(
    private val jsonString: String,
    private val viewModel: ChatViewModel
) {
    fun run() {
        try {
            val importedIdentity = appJson.decodeFromString<UserIdentity>(jsonString).copy(isActive = true)
            // A decode failure throws before this delete, so existing identities survive bad
            // input.
            viewModel.userIdentityDao.deleteAllIdentities()
            viewModel.userIdentityDao.insert(importedIdentity)
            viewModel.switchIdentity(importedIdentity.id)
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Failed to import identity: ${e.message}")
        }
    }
}
