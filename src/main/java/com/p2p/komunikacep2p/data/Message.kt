/*
 * Holds one chat message as an immutable, serializable record; the optional fields for files,
 * expiry, scheduling, groups, translation, pinning, reactions and quoted replies stay null or
 * false unless set.
 */
package com.p2p.komunikacep2p.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding. Type and status are plain strings, so any
 * value is accepted beyond "TEXT" and "SENT".
 */
@Serializable
@Entity(tableName = "messages")
data class Message(
    @PrimaryKey @ColumnInfo(name = "messageId")
    val id: String,
    val senderId: String,
    val receiverId: String,
    @ColumnInfo(name = "text")
    val content: String,
    val timestamp: Long,
    val isFromMe: Boolean,
    val type: String = "TEXT",
    val status: String = "SENT",
    val fileName: String? = null,
    val expiresAt: Long? = null,
    val scheduledAt: Long? = null, // If message was scheduled for future send
    val groupId: String? = null, // If this message belongs to a group
    @ColumnInfo(name = "translatedText")
    val translatedContent: String? = null,
    val isPinned: Boolean = false,
    val reaction: String? = null,
    val replyToText: String? = null, // Quoted text
    val replyToMediaUrl: String? = null // Quoted media
)
