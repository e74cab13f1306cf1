/*
 * Serializable GROUP_INVITE body: the group's profile and its AES key encrypted for the invitee.
 */
package com.p2p.komunikacep2p.network

import com.p2p.komunikacep2p.data.GroupProfile
import kotlinx.serialization.Serializable

@Serializable
data class GroupInviteData(
    val groupProfile: GroupProfile,
    val encryptedGroupKey: String
)
