/*
 * Small pieces of the group chat: a member's role chip and a sender's round avatar.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.runtime.Composable
import com.p2p.komunikacep2p.data.GroupMember

@Composable
fun GroupMemberBadge(member: GroupMember) {
    GroupMemberRoleText(member)()
}

@Composable
fun SenderAvatarThumb(avatarPath: String?, displayName: String) {
    TODO("pending #8")
}
