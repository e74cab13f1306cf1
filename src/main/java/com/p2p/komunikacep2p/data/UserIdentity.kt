/*
 * Holds one user's profile, key pair as Base64 strings and app-wide preferences in a single
 * serializable record.
 */
package com.p2p.komunikacep2p.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Only id, displayName and the two key strings lack defaults, so decoding fails when any of them
 * is absent; every other missing field takes its default.
 */
@Serializable
@Entity(tableName = "user_identities")
data class UserIdentity(
    @PrimaryKey
    val id: String,
    val displayName: String,
    val country: String = "Česká republika",
    val dateOfBirth: String = "",
    val avatarPath: String? = null,
    val role: String = "Běžný Uživatel",
    val privateKeyBase64: String,
    val publicKeyBase64: String,
    val isActive: Boolean = false,
    val isRegistered: Boolean = true,
    val bio: String = "",
    val socialLinks: String = "",
    val backupPasswordHash: String = "",
    val hideIconLabels: Boolean = false,
    val globalAutoDeleteMinutes: Int = 0,
    val globalAutoTranslate: Boolean = false,
    val globalNotificationsEnabled: Boolean = true,
    val targetLanguage: String = "cs" // language code
)
