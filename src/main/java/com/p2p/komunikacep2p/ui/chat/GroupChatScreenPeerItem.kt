/*
 * Draws one selectable peer row for picking new group members, with the selection kept as a set of
 * peer ids in a MutableState the caller owns. Tapping the row toggles the peer's id in or out of
 * that set, while the checkbox adds or removes it according to the checked value it reports. Both
 * write a new set rather than changing the old one, so assigning it to the state makes Compose
 * redraw the checkbox from the same set.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.komunikacep2p.data.PeerProfile

// Selectable row of a peer that can be added to the group
@Composable
internal fun LazyItemScope.NewMemberPickerItem(
    profile: PeerProfile,
    selectedNewMemberIds: MutableState<Set<String>>
) {
    // The handler is remembered per profile, so recomposition reuses the same lambda instead of
    // building a new one each time.
    val rowClick = remember(profile) { peerRowClick(profile, selectedNewMemberIds) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = rowClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = profile.peerId in selectedMemberIds(selectedNewMemberIds),
            onCheckedChange = remember(profile) { peerCheckChange(profile, selectedNewMemberIds) }
        )
        Spacer(Modifier.width(8.dp))
        Text(profile.name, fontSize = 13.sp)
    }
}

private fun peerRowClick(peer: PeerProfile, selectedNewMemberIds: MutableState<Set<String>>): () -> Unit = fun() {
    val current = selectedMemberIds(selectedNewMemberIds)
    // Toggle: with {"a","b"} selected, a click on peer "a" gives {"b"}, and a second click gives
    // {"b","a"} again.
    selectedNewMemberIds.value =
        if (peer.peerId in current) current - peer.peerId else current + peer.peerId
}

private fun peerCheckChange(
    peer: PeerProfile,
    selectedNewMemberIds: MutableState<Set<String>>
): (Boolean) -> Unit = fun(checked: Boolean) {
    val current = selectedMemberIds(selectedNewMemberIds)
    selectedNewMemberIds.value =
        if (checked) current + peer.peerId else current - peer.peerId
}

internal fun selectedMemberIds(state: MutableState<Set<String>>): Set<String> {
    return state.value
}
