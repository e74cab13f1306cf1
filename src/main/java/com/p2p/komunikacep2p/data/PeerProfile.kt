/*
 * Defines the Room row stored in peer_profiles, one per peerId. Each row holds a peer's identity,
 * key, presence, block and deletion flags, and last known address.
 */
package com.p2p.komunikacep2p.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Inserting a profile whose peerId already exists replaces the whole row, so any field left at its
 * default overwrites the stored value.
 */
@Entity(tableName = "peer_profiles")
data class PeerProfile(
    @PrimaryKey val peerId: String,
    val name: String,
    val publicKeyBase64: String,
    val status: String = "OFFLINE",
    val role: String = "Běžný Uživatel",
    val avatarPath: String? = null,
    val bio: String = "",
    val country: String = "",
    val socialLinks: String = "",
    val isFriend: Boolean = false,
    val isBlocked: Boolean = false,
    val blockedByPeer: Boolean = false,
    val hasReceivedBlockNotice: Boolean = false,
    val lastMessageSentToBlocker: Boolean = false,
    val isDeleted: Boolean = false,
    val deletedAt: Long = 0L,
    val chatExpirationMinutes: Int = 0,
    val lastSeen: Long = 0,
    val lastKnownIp: String = "",
    val lastKnownPort: Int = 9000,
    val isPinnedChat: Boolean = false,
    val isInMyList: Boolean = false
)
