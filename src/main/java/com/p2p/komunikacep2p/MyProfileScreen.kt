/*
 * My profile: profile and app settings of the active identity, app lock settings, backups,
 * identity import, the update check, account deletion and the "my list" and friends lists.
 */
package com.p2p.komunikacep2p

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.data.UserIdentity
import com.p2p.komunikacep2p.ui.chat.ChatViewModel
import com.p2p.komunikacep2p.utils.appJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Edits the active identity's profile and settings, and runs the backup and identity file pickers
 * through launchers. Each picker launch goes through launchPicker, and every launcher callback
 * clears the external-action flag that launchPicker set. Profile edits live in local state and are
 * written back only by the save button, through a copy of the identity. The old-password and
 * delete-account dialogs are drawn after the main column, driven by their flags.
 */
@Composable
fun MyProfileScreen(
    onNavigateBack: () -> Unit,
    onChangeAvatarClick: () -> Unit,
    onOpenPrivateChatByPeer: (PeerProfile) -> Unit,
    chatViewModel: ChatViewModel
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val identityOrNull by chatViewModel.activeIdentity.collectAsState()
    // Nothing is drawn while there is no active identity. The screen recomposes once one is
    // emitted.
    val identity = identityOrNull ?: return
    val peers by chatViewModel.knownPeers.collectAsState(initial = emptyList())

    // Edited values start from the stored identity and reset when another identity becomes active.
    var bio by remember(identity.id) { mutableStateOf(identity.bio) }
    // Because this is keyed on identity.id, edits survive recompositions but are discarded if
    // another identity becomes active before saving.
    var country by remember(identity.id) { mutableStateOf(identity.country) }
    var socialLinks by remember(identity.id) { mutableStateOf(identity.socialLinks) }
    // Holds minutes. The dropdown label is looked up in expirationChoices.
    var autoDelete by remember(identity.id) { mutableStateOf(identity.globalAutoDeleteMinutes) }
    var notifications by remember(identity.id) { mutableStateOf(identity.globalNotificationsEnabled) }
    // Kept as a MutableState holder so the export and import helpers read, and may change, the
    // same value the text field edits. It is saved back into backupPasswordHash exactly as typed.
    val backupPassword = remember(identity.id) { mutableStateOf(identity.backupPasswordHash) }
    // These three are shared with the import helpers. They hold the file waiting for a retry, the
    // typed old password and whether that dialog is shown.
    val pendingImportZipUri = remember { mutableStateOf<Uri?>(null) }
    val oldPasswordPrompt = remember { mutableStateOf("") }
    val showOldPasswordDialog = remember { mutableStateOf(false) }
    var autoDeleteMenu by remember { mutableStateOf(false) }
    var showDeleteAccountDialog by remember { mutableStateOf(false) }

    // The external-action flag is cleared even when the picker is cancelled and uri is null.
    // Export then runs only for a chosen file.
    val exportZipLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        chatViewModel.setExternalActionInProgress(false)
        if (uri != null) scope.launch(Dispatchers.Main) { exportZipBackup(context, uri, chatViewModel, backupPassword) }
    }
    val importZipLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        chatViewModel.setExternalActionInProgress(false)
        if (uri != null) scope.launch(Dispatchers.Main) {
            try {
                // The stream is opened on IO. A null stream silently does nothing, and use closes
                // the stream once the import helper returns.
                val input = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri) }
                input?.use { importZipBackupWithPassword(chatViewModel, it, context, uri, backupPassword, pendingImportZipUri, showOldPasswordDialog) }
            } catch (e: Exception) {
                // Any exception while opening or importing ends here with a generic read-error
                // toast.
                Toast.makeText(context, "Chyba při čtení ZIP souboru", Toast.LENGTH_SHORT).show()
            }
        }
    }
    // The whole identity is serialized with appJson and written as bytes to the chosen file.
    val exportIdentityLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        chatViewModel.setExternalActionInProgress(false)
        if (uri != null) scope.launch(Dispatchers.Main) {
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    // !! throws when no stream is returned, and runCatching turns that into a
                    // failed result and the failure toast.
                    context.contentResolver.openOutputStream(uri)!!.use { it.write(appJson.encodeToString(UserIdentity.serializer(), identity).toByteArray()) }
                }.isSuccess
            }
            Toast.makeText(context, if (ok) "Identita byla exportována" else "Export identity selhal", Toast.LENGTH_SHORT).show()
        }
    }
    val importIdentityLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        chatViewModel.setExternalActionInProgress(false)
        if (uri != null) scope.launch(Dispatchers.Main) {
            // The whole file is read into a String. A missing stream and any read error both give
            // null.
            val json = withContext(Dispatchers.IO) { runCatching { context.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) } }.getOrNull() }
            // The raw JSON is passed on unchecked. Any success feedback is up to importIdentity.
            if (json != null) chatViewModel.importIdentity(json)
            else Toast.makeText(context, "Chyba při čtení souboru identity", Toast.LENGTH_SHORT).show()
        }
    }
    // Pickers are in front of the app, so the app lock must not cover them.
    fun <I> launchPicker(launcher: androidx.activity.result.ActivityResultLauncher<I>, input: I) {
        // The flag is set before the picker starts, so the result callbacks above have a matching
        // set to clear.
        chatViewModel.setExternalActionInProgress(true)
        chatViewModel.unlockApp()
        // The launch comes last, after the flag and the unlock are already in place.
        launcher.launch(input)
    }

    Surface(color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Můj profil", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            // The avatar and the text button below it share the same click handler.
            Box(Modifier.clickable(onClick = onChangeAvatarClick)) { ProfileAvatar(identity.avatarPath, 110.dp) }
            TextButton(onClick = onChangeAvatarClick) { Text("Změnit profilovou fotku") }
            Text(identity.displayName, fontWeight = FontWeight.Bold)
            Text(identity.role, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)

            OutlinedTextField(bio, { bio = it }, label = { Text("O mně") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(country, { country = it }, label = { Text("Země") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(socialLinks, { socialLinks = it }, label = { Text("Odkazy na sociální sítě") }, modifier = Modifier.fillMaxWidth())

            HorizontalDivider()
            Text("Nastavení", fontWeight = FontWeight.Bold)
            Box {
                OutlinedButton(onClick = { autoDeleteMenu = true }, modifier = Modifier.fillMaxWidth()) {
                    // Shows the matching label from expirationChoices, or plain minutes otherwise.
                    // For example, 90 with no matching choice shows "90 min".
                    Text("Automatické mazání zpráv: " + (expirationChoices.firstOrNull { it.first == autoDelete }?.second ?: "$autoDelete min"))
                }
                DropdownMenu(expanded = autoDeleteMenu, onDismissRequest = { autoDeleteMenu = false }) {
                    // Picking an item changes only local state. Nothing is stored until the save
                    // button is pressed.
                    expirationChoices.forEach { (minutes, label) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = { autoDelete = minutes; autoDeleteMenu = false })
                    }
                }
            }
            // Also local only until the profile is saved.
            SettingSwitch("Oznámení", notifications) { notifications = it }
            OutlinedTextField(
                backupPassword.value, { backupPassword.value = it }, label = { Text("Heslo pro zálohy") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
            )
            // Saves the trimmed text fields and the current settings in a copy of the identity.
            // The toast is shown right away and does not wait for the update.
            Button(onClick = {
                chatViewModel.updateProfile(
                    identity.copy(
                        bio = bio.trim(), country = country.trim(), socialLinks = socialLinks.trim(),
                        globalAutoDeleteMinutes = autoDelete, globalNotificationsEnabled = notifications,
                        backupPasswordHash = backupPassword.value
                    )
                )
                Toast.makeText(context, "Profil byl uložen", Toast.LENGTH_SHORT).show()
            }, modifier = Modifier.fillMaxWidth()) { Text("Uložit profil") }

            // App lock settings (PIN, failed attempts, lockout, prank video, biometrics) and the manual
            // update check.
            AppLockSettingsSection(chatViewModel = chatViewModel)

            HorizontalDivider()
            Text("Zálohy a identita", fontWeight = FontWeight.Bold)
            // The suggested file name includes the identity id, so exports from different
            // identities get different names.
            OutlinedButton(onClick = { launchPicker(exportZipLauncher, "zaloha_${identity.id}.zip") }, modifier = Modifier.fillMaxWidth()) {
                Text("Exportovat zaheslovanou zálohu ZIP")
            }
            // The MIME filters include application/octet-stream, so ZIP files stored without a
            // specific type can still be picked.
            OutlinedButton(onClick = { launchPicker(importZipLauncher, arrayOf("application/zip", "application/octet-stream")) }, modifier = Modifier.fillMaxWidth()) {
                Text("Obnovit ze zálohy ZIP")
            }
            OutlinedButton(onClick = { launchPicker(exportIdentityLauncher, "identita_${identity.id}.json") }, modifier = Modifier.fillMaxWidth()) {
                Text("Exportovat identitu (JSON)")
            }
            OutlinedButton(onClick = { launchPicker(importIdentityLauncher, arrayOf("application/json", "text/plain", "application/octet-stream")) }, modifier = Modifier.fillMaxWidth()) {
                Text("Importovat identitu (JSON)")
            }

            HorizontalDivider()
            Text("Můj seznam", fontWeight = FontWeight.Bold)
            // Rows come from the same undeleted and deleted peers alike. This list is filtered
            // only by isInMyList, and its remove button takes the peer off my list.
            peers.filter { it.isInMyList }.forEach { peer -> PeerListRow(peer, onOpenPrivateChatByPeer, RemoveFromMyListClick(chatViewModel, peer)) }
            Text("Přátelé", fontWeight = FontWeight.Bold)
            // A peer that is both a friend and on my list shows in both lists, each with its own
            // remove action.
            peers.filter { it.isFriend }.forEach { peer -> PeerListRow(peer, onOpenPrivateChatByPeer, removeFriendAction(chatViewModel, peer)) }

            HorizontalDivider()
            // This only opens the confirmation dialog. The account is deleted only when that
            // dialog is confirmed.
            Button(
                onClick = { showDeleteAccountDialog = true },
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Smazat účet") }
            TextButton(onClick = onNavigateBack) { Text("Zpět") }
        }
    }

    // Dismissing or cancelling clears the pending URI, which abandons the import. The typed old
    // password is kept, so it shows again if the dialog reopens.
    if (showOldPasswordDialog.value) {
        AlertDialog(
            onDismissRequest = { showOldPasswordDialog.value = false; pendingImportZipUri.value = null },
            title = { Text("Záloha má jiné heslo") },
            text = {
                OutlinedTextField(
                    oldPasswordPrompt.value, { oldPasswordPrompt.value = it }, label = { Text("Staré heslo zálohy") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation()
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch(Dispatchers.Main) { importZipBackupWithOldPassword(context, chatViewModel, pendingImportZipUri, oldPasswordPrompt, showOldPasswordDialog) }
                }) { Text("Obnovit") }
            },
            dismissButton = { TextButton(onClick = { showOldPasswordDialog.value = false; pendingImportZipUri.value = null }) { Text("Zrušit") } }
        )
    }
    // deleteAccount is called only from the confirm button, after the dialog has been closed.
    if (showDeleteAccountDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteAccountDialog = false },
            title = { Text("Smazat účet?") },
            text = { Text("Účet bude odstraněn a kontakty dostanou oznámení.") },
            confirmButton = {
                TextButton(onClick = { showDeleteAccountDialog = false; chatViewModel.deleteAccount() }) { Text("Smazat") }
            },
            dismissButton = { TextButton(onClick = { showDeleteAccountDialog = false }) { Text("Zrušit") } }
        )
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun PeerListRow(peer: PeerProfile, onOpenChat: (PeerProfile) -> Unit, onRemove: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(peer.name, modifier = Modifier.weight(1f).clickable { onOpenChat(peer) })
        TextButton(onClick = { onOpenChat(peer) }) { Text("Chat") }
        TextButton(onClick = onRemove) { Text("Odebrat") }
    }
}
