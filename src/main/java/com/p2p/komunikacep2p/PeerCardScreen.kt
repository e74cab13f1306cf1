/*
 * One peer's card: avatar, name, role, bio and status, with the actions on that peer.
 */
package com.p2p.komunikacep2p

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.ui.chat.ADMIN_ROLE
import com.p2p.komunikacep2p.ui.chat.ChatViewModel
import com.p2p.komunikacep2p.ui.chat.loadSenderAvatar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Chat expiration choices in minutes (0 = off)
internal val expirationChoices = listOf(0 to "Vypnuto", 5 to "5 minut", 60 to "1 hodina", 1440 to "1 den", 10080 to "7 dní")

/**
 * Looks up the peer by id in the knownPeers flow and shows one of three states: loading while that
 * flow has not yet emitted, not found when the id is absent, or the full card. Every action button
 * only forwards to ChatViewModel. Labels come from the peer's flags, so a label changes only after
 * the view model's update reaches knownPeers again.
 */
@Composable
fun PeerCardScreen(
    peerId: String,
    chatViewModel: ChatViewModel,
    onOpenPrivateChat: (PeerProfile) -> Unit,
    onOpenMyProfile: () -> Unit,
    onNavigateBack: () -> Unit
) {
    // The own id's card is My profile
    if (peerId == chatViewModel.myUserId) {
        // LaunchedEffect(Unit) runs once, after this branch first composes, so navigation never
        // happens inside the composition pass. It pops this screen first and then opens My
        // profile. The return below keeps the rest of the screen and its state from being created
        // on this path.
        LaunchedEffect(Unit) { onNavigateBack(); onOpenMyProfile() }
        return
    }
    val peers by chatViewModel.knownPeers.collectAsState(initial = null)
    val me by chatViewModel.activeIdentity.collectAsState()
    // The dialog and both menu flags live only while this screen is composed; leaving it resets
    // them to closed.
    var showDeleteDialog by remember { mutableStateOf(false) }
    var expirationMenu by remember { mutableStateOf(false) }
    var roleMenu by remember { mutableStateOf(false) }
    // Null both while loading and when the id is missing from the list, for example after
    // deletePeer removes it while the screen is open.
    val peer = peers?.firstOrNull { it.peerId == peerId }

    Surface(color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (peer == null) {
                Text(if (peers == null) "Načítání…" else "Kontakt nenalezen")
                TextButton(onClick = onNavigateBack) { Text("Zpět") }
                return@Column
            }
            ProfileAvatar(peer.avatarPath, 110.dp)
            Text(peer.name, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            Text(peer.role, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Any status other than ONLINE or BACKGROUND, including an unknown value, shows as
            // Offline. For example, a blocked peer with status BACKGROUND reads "Stav: Na pozadí ·
            // Zablokován".
            Text(
                "Stav: " + when (peer.status) { "ONLINE" -> "Online"; "BACKGROUND" -> "Na pozadí"; else -> "Offline" } +
                    (if (peer.isBlocked) " · Zablokován" else "")
            )
            // Blank bio, country and links are left out entirely rather than shown empty.
            if (peer.bio.isNotBlank()) Text(peer.bio)
            if (peer.country.isNotBlank()) Text("Země: ${peer.country}", fontSize = 13.sp)
            if (peer.socialLinks.isNotBlank()) Text("Odkazy: ${peer.socialLinks}", fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))

            Button(onClick = { onOpenPrivateChat(peer) }, modifier = Modifier.fillMaxWidth()) { Text("Otevřít chat") }
            // The second argument to startVoipCall is false here for a voice call and true on the
            // next line for video.
            OutlinedButton(onClick = { chatViewModel.startVoipCall(peer.peerId, false) }, modifier = Modifier.fillMaxWidth()) { Text("Hovor") }
            OutlinedButton(onClick = { chatViewModel.startVoipCall(peer.peerId, true) }, modifier = Modifier.fillMaxWidth()) { Text("Videohovor") }
            // Passes the negation of the current flag, so one button both adds and removes.
            OutlinedButton(onClick = { chatViewModel.toggleFriendStatus(peer.peerId, !peer.isFriend) }, modifier = Modifier.fillMaxWidth()) {
                Text(if (peer.isFriend) "Odebrat z přátel" else "Přidat do přátel")
            }
            OutlinedButton(onClick = { chatViewModel.toggleMyList(peer.peerId, !peer.isInMyList) }, modifier = Modifier.fillMaxWidth()) {
                Text(if (peer.isInMyList) "Odebrat z mého seznamu" else "Přidat do mého seznamu")
            }
            // Block or unblock is chosen from the current isBlocked value when the button is
            // tapped.
            OutlinedButton(
                onClick = { if (peer.isBlocked) chatViewModel.unblockPeer(peer.peerId) else chatViewModel.blockPeer(peer.peerId) },
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (peer.isBlocked) "Odblokovat" else "Zablokovat") }
            Box {
                OutlinedButton(onClick = { expirationMenu = true }, modifier = Modifier.fillMaxWidth()) {
                    // Uses the matching choice's label; a stored value outside the list, such as
                    // 30, falls back to "30 min".
                    Text("Mizení zpráv: " + (expirationChoices.firstOrNull { it.first == peer.chatExpirationMinutes }?.second ?: "${peer.chatExpirationMinutes} min"))
                }
                DropdownMenu(expanded = expirationMenu, onDismissRequest = { expirationMenu = false }) {
                    // Each item writes its minutes, with 0 turning expiry off, and closes the
                    // menu.
                    expirationChoices.forEach { (minutes, label) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = {
                            chatViewModel.setChatExpiration(peer.peerId, minutes)
                            expirationMenu = false
                        })
                    }
                }
            }
            // Shown only when the active identity's role equals ADMIN_ROLE; the menu offers just
            // the two fixed roles.
            if (me?.role == ADMIN_ROLE) {
                Box {
                    OutlinedButton(onClick = { roleMenu = true }, modifier = Modifier.fillMaxWidth()) { Text("Změnit roli") }
                    DropdownMenu(expanded = roleMenu, onDismissRequest = { roleMenu = false }) {
                        listOf("Běžný Uživatel", ADMIN_ROLE).forEach { role ->
                            DropdownMenuItem(text = { Text(role) }, onClick = {
                                chatViewModel.updatePeerRole(peer.peerId, role)
                                roleMenu = false
                            })
                        }
                    }
                }
            }
            Button(
                onClick = { showDeleteDialog = true },
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Smazat kontakt") }
            TextButton(onClick = onNavigateBack) { Text("Zpět") }
        }
    }

    // Placed outside the Surface so it overlays the whole screen. The peer check is needed because
    // the peer can disappear from the flow while the flag is still set.
    if (showDeleteDialog && peer != null) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("Smazat kontakt?") },
            text = { Text("Kontakt ${peer.name} bude odstraněn ze seznamu.") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    chatViewModel.deletePeer(peer.peerId)
                    onNavigateBack()
                }) { Text("Smazat") }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog = false }) { Text("Zrušit") } }
        )
    }
}

/** Round avatar loaded from a file path or content URI; the placeholder shows until it loads. */
@Composable
internal fun ProfileAvatar(
    avatarPath: String?,
    size: Dp,
    contentDescription: String? = "Profilová fotka",
    placeholder: @Composable () -> Unit = {
        Icon(Icons.Default.Person, contentDescription = "Profilová fotka", tint = MaterialTheme.colorScheme.onPrimaryContainer)
    }
) {
    val context = LocalContext.current
    // Keyed on avatarPath, so a new path starts from null and the placeholder shows instead of the
    // previous peer's image.
    val bitmap = remember(avatarPath) { mutableStateOf<Bitmap?>(null) }
    // Restarts when the path changes, cancelling the previous load. The loader runs on IO and
    // fills the state itself. A null path loads nothing, so the placeholder stays.
    LaunchedEffect(avatarPath) {
        if (avatarPath != null) withContext(Dispatchers.IO) { loadSenderAvatar(avatarPath, context, bitmap) }
    }
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center
    ) {
        // Reading the state here makes the Box recompose once the loader sets the bitmap.
        val bmp = bitmap.value
        if (bmp != null) {
            // Crop fills the circle, trimming whatever of the image falls outside it.
            Image(bmp.asImageBitmap(), contentDescription = contentDescription, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            placeholder()
        }
    }
}
