/*
 * Adds or removes one peer's id in the selected set according to a Boolean flag. Re-adding a
 * present id or removing an absent one changes nothing.
 */
package com.p2p.komunikacep2p

import androidx.compose.runtime.MutableState
import com.p2p.komunikacep2p.data.PeerProfile

class SetMemberSelected(
    private val peer: PeerProfile,
    private val selectedMemberIds: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        selectedMemberIds.value = if (selected) selectedMemberIds.value + peer.peerId else selectedMemberIds.value - peer.peerId
    }
}
