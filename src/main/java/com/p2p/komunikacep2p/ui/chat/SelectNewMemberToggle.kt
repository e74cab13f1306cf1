/*
 * Toggles one peer's id in a shared selection set, removing it if present and adding it otherwise,
 * so each click flips that peer.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.runtime.MutableState
import com.p2p.komunikacep2p.data.PeerProfile

internal class SelectNewMemberToggle(private val peer: PeerProfile, private val selectedNewMemberIds: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        selectedNewMemberIds.value = if (selectedNewMemberIds.value.contains(peer.peerId)) selectedNewMemberIds.value - peer.peerId else selectedNewMemberIds.value + peer.peerId
    }
}
