/*
 * Small pieces of the group chat: a member's role chip and a sender's round avatar.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.p2p.komunikacep2p.ProfileAvatar
import com.p2p.komunikacep2p.data.GroupMember

@Composable
fun GroupMemberBadge(member: GroupMember) {
    GroupMemberRoleText(member)()
}

@Composable
fun SenderAvatarThumb(avatarPath: String?, displayName: String) {
    // Without a photo the sender's initial stands in.
    ProfileAvatar(avatarPath, 36.dp, contentDescription = null) {
        Text(displayName.take(1).uppercase(), fontWeight = FontWeight.Bold)
    }
}
