/*
 * Shows a group's members as a horizontally scrolling strip of avatar and name, each one tappable.
 * For each member index it looks up a known peer with the same peerId. If none matches, it builds
 * a profile from the peerId alone, so members absent from knownPeers still render and stay
 * clickable. The name shown is the profile name, or the peerId when that name is blank. Tapping
 * passes the resolved profile to onPeerClick.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.komunikacep2p.data.GroupMember
import com.p2p.komunikacep2p.data.PeerProfile

@Composable
fun GroupMembersHeaderBar(
    members: List<GroupMember>,
    knownPeers: List<PeerProfile>,
    onPeerClick: (PeerProfile) -> Unit
) {
    LazyRow {

        // With no key, items are identified by position, so any remembered state follows the index
        // rather than the member when the list is reordered.
        items(
            count = members.size,
            key = null,
            contentType = GroupMembersHeaderContentType(GroupMembersHeaderNullContentType, members)
        ) { index ->
            val member = members[index]

            // Members not among the known peers get a bare profile
            val peer = knownPeers.find {
                it.peerId == member.peerId
            } ?: PeerProfile(member.peerId, member.peerId, "")

            val displayName = if (peer.name.isBlank()) member.peerId else peer.name

            // Keyed on both the callback and the peer, so a changed profile or a new callback
            // rebuilds the handler.
            val clickHandler = remember(onPeerClick, peer) {
                groupMembersHeaderPeerClick(peer, onPeerClick)
            }

            Column(
                modifier = Modifier
                    .clickable(onClick = clickHandler)
                    .padding(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                SenderAvatarThumb(
                    peer.avatarPath,
                    displayName
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = displayName,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 56.dp)
                )
            }
        }
    }
}
