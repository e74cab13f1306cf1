/*
 * Room data-access interface for the messages table, serving both one-to-one chats looked up by
 * peer id and group chats looked up by groupId. Most reads hide expired rows by keeping only those
 * whose expiresAt is 0 or later than a caller-supplied now, so callers must pass the current time.
 * deleteExpiredMessages later removes those same rows from storage. Flow-returning queries re-emit
 * whenever the table changes, while the Sync and List variants run once on the calling thread.
 */
package com.p2p.komunikacep2p.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /**
     * A peer matches as sender or receiver, so both directions of the conversation come back
     * oldest first; with now = 1000, a row with expiresAt 900 is hidden and rows with 0 or 1500
     * are kept.
     */
    @Query("SELECT * FROM messages WHERE (senderId = :peerId OR receiverId = :peerId) AND (expiresAt = 0 OR expiresAt > :now) ORDER BY timestamp ASC")
    fun getMessagesWithPeer(peerId: String, now: Long): Flow<List<Message>>

    /**
     * Substring search over four text columns; the query is concatenated into LIKE patterns
     * unescaped, so % or _ typed by the user act as wildcards.
     */
    @Query("""
        SELECT * FROM messages 
        WHERE (senderId = :peerId OR receiverId = :peerId)
        AND (text LIKE '%' || :query || '%' 
             OR transcribedText LIKE '%' || :query || '%' 
             OR senderFakeName LIKE '%' || :query || '%'
             OR senderFakeHandle LIKE '%' || :query || '%')
        AND (expiresAt = 0 OR expiresAt > :now) 
        ORDER BY timestamp ASC
    """)
    fun searchMessagesWithPeer(peerId: String, query: String, now: Long): Flow<List<Message>>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM messages WHERE messageId = :messageId LIMIT 1")
    fun getMessageById(messageId: String): Message?

    @Query("SELECT * FROM messages WHERE (senderId = :peerId OR receiverId = :peerId) ORDER BY timestamp ASC")
    fun getMessagesWithPeerFlow(peerId: String): Flow<List<Message>>

    /**
     * REPLACE overwrites an existing row with the same primary key, so storing a message twice
     * replaces it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMessage(message: Message)

    @Update
    fun updateMessage(message: Message)

    @Query("DELETE FROM messages")
    fun deleteAllMessages()

    @Query("DELETE FROM messages WHERE (senderId = :peerId OR receiverId = :peerId)")
    fun clearChatWithPeer(peerId: String)

    /**
     * Rows addressed to the peer whose status is anything but 3 and not yet expired, oldest first,
     * returned once as a plain list.
     */
    @Query("SELECT * FROM messages WHERE receiverId = :peerId AND status != 3 AND (expiresAt = 0 OR expiresAt > :now) ORDER BY timestamp ASC")
    fun getPendingMessagesForPeer(peerId: String, now: Long): List<Message>

    @Query("UPDATE messages SET status = 2 WHERE messageId = :messageId")
    fun markMessageAsRead(messageId: String)

    @Query("DELETE FROM messages WHERE messageId = :messageId")
    fun deleteMessageById(messageId: String)

    @Query("SELECT * FROM messages WHERE (senderId = :peerId OR receiverId = :peerId) AND (expiresAt = 0 OR expiresAt > :now) ORDER BY timestamp DESC LIMIT 1")
    fun getLastMessageForPeerSync(peerId: String, now: Long): Message?

    @Query("SELECT COUNT(*) FROM messages WHERE (senderId = :peerId OR receiverId = :peerId)")
    fun getMessageCountForPeer(peerId: String): Int

    /**
     * expiresAt > 0 spares non-expiring rows; at now = 1000 a row with expiresAt 1000 is deleted,
     * matching the reads, which keep only expiresAt > now.
     */
    @Query("DELETE FROM messages WHERE expiresAt > 0 AND expiresAt <= :now")
    fun deleteExpiredMessages(now: Long)

    @Query("UPDATE messages SET isPinned = :isPinned WHERE messageId = :messageId")
    fun updateMessagePinned(messageId: String, isPinned: Boolean)

    @Query("SELECT * FROM messages WHERE groupId = :groupId AND (expiresAt = 0 OR expiresAt > :now) ORDER BY timestamp ASC")
    fun getMessagesForGroup(groupId: String, now: Long): Flow<List<Message>>

    @Query("SELECT * FROM messages WHERE groupId = :groupId AND (expiresAt = 0 OR expiresAt > :now) ORDER BY timestamp DESC LIMIT 1")
    fun getLastMessageForGroupSync(groupId: String, now: Long): Message?

    @Query("SELECT COUNT(*) FROM messages WHERE isRead = 0 AND senderId = :peerId")
    fun getUnreadCountForPeerSync(peerId: String): Int

    /**
     * Unlike the list queries this count ignores expiresAt, so expired unread rows still count
     * until deleteExpiredMessages runs.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE isRead = 0 AND groupId = :groupId")
    fun getUnreadCountForGroupSync(groupId: String): Int

    @Query("UPDATE messages SET translatedText = :translation WHERE messageId = :messageId")
    fun updateTranslation(messageId: String, translation: String?)

    @Query("SELECT * FROM messages WHERE groupId = :groupId AND (expiresAt = 0 OR expiresAt > :now) ORDER BY timestamp ASC")
    fun getMessagesForGroupSync(groupId: String, now: Long): List<Message>

    /**
     * Also removes rows whose senderId equals the group id, not just rows tagged with that
     * groupId.
     */
    @Query("DELETE FROM messages WHERE groupId = :groupId OR senderId = :groupId")
    fun clearGroupMessages(groupId: String)
}
