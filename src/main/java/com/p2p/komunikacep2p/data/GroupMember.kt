/*
 * Defines the Room row stored in group_members: one peer's membership in one group or channel,
 * keyed by the pair groupId and peerId.
 */
package com.p2p.komunikacep2p.data

import androidx.room.Entity

/**
 * role is a plain string: "MEMBER" in a group, "FOLLOWER" in a channel, and the creator's role for
 * the owner. Inserting the same groupId and peerId again replaces the row, so a role change is a
 * new insert.
 */
@Entity(tableName = "group_members", primaryKeys = ["groupId", "peerId"])
data class GroupMember(
    val groupId: String,
    val peerId: String,
    val role: String
)
