/*
 * Draws one row of a lazy peer picker, made of a checkbox and the peer's name. Tapping either the
 * row or the checkbox adds or removes the peer's id in the shared selectedMemberIds state. The
 * list is always replaced with a new one rather than changed in place, so each tap assigns new
 * state and recomposes whatever reads it.
 */
package com.p2p.komunikacep2p

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.p2p.komunikacep2p.data.PeerProfile

/** Item content of the member picker: a checkable row per peer. */
class PeerCheckItem(
    private val items: List<Any?>,
    private val selectedMemberIds: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The cast throws if the entry at index is not a PeerProfile.
        val peer = items[index] as PeerProfile
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(peer) {
                    {
                        // The handlers are remembered per peer and read the state's current value
                        // when they fire. For example, with [a, b], tapping b gives [a] and
                        // tapping c gives [a, b, c].
                        var selected = selectedMemberIds.value
                        selected = if (selected.contains(peer.peerId)) {
                            // Set minus removes the id.
                            selected - peer.peerId
                        } else {
                            selected + peer.peerId
                        }
                        selectedMemberIds.value = selected
                    }
                }),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This is read inside the Row, so the checkbox follows the state on every
            // recomposition.
            val isSelected = selectedMemberIds.value.contains(peer.peerId)
            Checkbox(
                checked = isSelected,
                onCheckedChange = remember(peer) {
                    { checked: Boolean ->
                        selectedMemberIds.value = if (checked) {
                            // The contains check stops the id from being added twice when the box
                            // reports checked for a peer that is already selected.
                            if (peer.peerId !in selectedMemberIds.value) selectedMemberIds.value + peer.peerId else selectedMemberIds.value
                        } else {
                            selectedMemberIds.value - peer.peerId
                        }
                    }
                }
            )
            // The peer's name is shown at 12 sp.
            Text(
                text = peer.name,
                fontSize = 12.sp
            )
        }
    }
}
