/*
 * Draws one peer-list row, chosen by index, as a full-width card. The profile at that index drives
 * three tap targets: the card calls onOpenChat, the name and role column calls onPeerClick, and
 * the chat icon button calls viewModel.openChat. Each handler is remembered and keyed on its
 * callback and the profile, so recomposition reuses it until either changes.
 */
package com.p2p.komunikacep2p

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.ui.chat.ChatViewModel

/**
 * Item content of the peer list: the card opens the chat, the name and role column opens the
 * details, and the icon button forwards to the view model.
 */
internal class PeerListItem(
    private val items: List<PeerProfile>,
    private val onOpenChat: (PeerProfile) -> Unit,
    private val onPeerClick: (PeerProfile) -> Unit,
    private val viewModel: ChatViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index falls outside items, so the list's item count
        // must match this list.
        val profile = items[index]
        // Keying on profile means a different profile at this index gets a fresh lambda, not one
        // bound to the old profile.
        val open = remember(onOpenChat, profile) { { onOpenChat(profile) } }
        Card(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable(onClick = open),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val detail = remember(onPeerClick, profile) { { onPeerClick(profile) } }
                // weight(1f) gives the column the width the icon button leaves. Its own clickable
                // takes taps on the name and role, so they open details rather than the card's
                // chat.
                Column(modifier = Modifier.weight(1f).clickable(onClick = detail)) {
                    Text(profile.name, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(profile.role, fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
                }
                val chat = remember(viewModel, profile) { { viewModel.openChat(profile) } }
                // The button consumes its tap, so the card's onOpenChat does not also run.
                IconButton(onClick = chat) { Text("💬") }
            }
        }
    }
}
