/*
 * Serializable record of a group or channel, holding its shared AES key as Base64 and optional
 * auto-delete minutes.
 */
package com.p2p.komunikacep2p.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Serializable
@Entity(tableName = "group_profiles")
data class GroupProfile(
    @PrimaryKey
    val groupId: String,
    val name: String,
    val groupAesKeyBase64: String,
    val createdBy: String,
    val createdAt: Long,
    val isChannel: Boolean = false,
    val description: String = "",
    val autoDeleteMinutes: Int = 0
)
