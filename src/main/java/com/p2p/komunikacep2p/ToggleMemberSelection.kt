/*
 * Toggles one peer's id in a shared selection set. Each change assigns a new set, so state readers
 * see every update.
 */
package com.p2p.komunikacep2p

import androidx.compose.runtime.MutableState
import com.p2p.komunikacep2p.data.PeerProfile

class ToggleMemberSelection(
    private val peer: PeerProfile,
    private val selectedMemberIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        selectedMemberIds.value =
            if (peer.peerId in selectedMemberIds.value) selectedMemberIds.value - peer.peerId
            else selectedMemberIds.value + peer.peerId
    }
}
