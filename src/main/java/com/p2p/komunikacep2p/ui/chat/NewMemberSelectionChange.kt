/*
 * Sets one peer's selection from the given Boolean: true adds its id, false removes it, and
 * repeating either leaves the set unchanged.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.runtime.MutableState
import com.p2p.komunikacep2p.data.PeerProfile

internal class NewMemberSelectionChange(private val peer: PeerProfile, private val selectedNewMemberIds: MutableState<Set<String>>) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        selectedNewMemberIds.value = if (selected) selectedNewMemberIds.value + peer.peerId else selectedNewMemberIds.value - peer.peerId
    }
}
