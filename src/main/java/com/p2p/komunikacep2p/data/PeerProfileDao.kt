/*
 * Room queries over peer_profiles: a live Flow of visible peers, blocking reads, single-column
 * updates and bulk cleanup by status. Updates match by peerId and touch only the named columns, so
 * an unknown peerId changes nothing.
 */
package com.p2p.komunikacep2p.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PeerProfileDao {
    /**
     * Soft-deleted rows are hidden here but still returned by getAllPeersSync and getPeer. Room
     * emits a new list whenever the table changes.
     */
    @Query("SELECT * FROM peer_profiles WHERE isDeleted = 0 ORDER BY name ASC")
    fun getAllPeersFlow(): Flow<List<PeerProfile>>

    @Query("SELECT * FROM peer_profiles")
    fun getAllPeersSync(): List<PeerProfile>

    @Query("SELECT * FROM peer_profiles WHERE peerId = :peerId LIMIT 1")
    fun getPeer(peerId: String): PeerProfile?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(profile: PeerProfile)

    @Query("UPDATE peer_profiles SET isBlocked = :isBlocked WHERE peerId = :peerId")
    fun updatePeerBlocked(peerId: String, isBlocked: Boolean)

    /**
     * Writes blockedByPeer and lastMessageSentToBlocker in one statement, so both flags change
     * together.
     */
    @Query("UPDATE peer_profiles SET blockedByPeer = :blockedBy, lastMessageSentToBlocker = :lastMsgSent WHERE peerId = :peerId")
    fun updateBlockedByPeer(peerId: String, blockedBy: Boolean, lastMsgSent: Boolean)

    @Query("UPDATE peer_profiles SET hasReceivedBlockNotice = :hasNotice WHERE peerId = :peerId")
    fun updatePeerBlockNotice(peerId: String, hasNotice: Boolean)

    @Query("UPDATE peer_profiles SET lastMessageSentToBlocker = :sent WHERE peerId = :peerId")
    fun updatePeerLastMsgSent(peerId: String, sent: Boolean)

    /**
     * Clearing isDeleted does not reset deletedAt unless the caller passes 0.
     */
    @Query("UPDATE peer_profiles SET isDeleted = :isDeleted, deletedAt = :deletedAt WHERE peerId = :peerId")
    fun updatePeerDeleted(peerId: String, isDeleted: Boolean, deletedAt: Long)

    @Query("UPDATE peer_profiles SET isFriend = :isFriend WHERE peerId = :peerId")
    fun updatePeerFriend(peerId: String, isFriend: Boolean)

    @Query("UPDATE peer_profiles SET role = :newRole WHERE peerId = :peerId")
    fun updatePeerRole(peerId: String, newRole: String)

    @Query("UPDATE peer_profiles SET isInMyList = :isInMyList WHERE peerId = :peerId")
    fun updatePeerMyList(peerId: String, isInMyList: Boolean)

    @Query("UPDATE peer_profiles SET chatExpirationMinutes = :minutes WHERE peerId = :peerId")
    fun updateChatExpiration(peerId: String, minutes: Int)

    /**
     * Rows given status P2P_CHAT here are the ones the stale sweep and deleteP2PChatDummyProfiles
     * act on.
     */
    @Query("UPDATE peer_profiles SET status = :status, lastSeen = :lastSeen WHERE peerId = :peerId")
    fun updateStatus(peerId: String, status: String, lastSeen: Long)

    // Hromadně označí peery, kteří se dlouho neozvali, jako offline
    @Query("UPDATE peer_profiles SET status = 'OFFLINE' WHERE status = 'P2P_CHAT' AND lastSeen < :threshold")
    fun markStalePeersAsOffline(threshold: Long)

    /**
     * Rows already swept to OFFLINE survive this delete.
     */
    @Query("DELETE FROM peer_profiles WHERE status = 'P2P_CHAT'")
    fun deleteP2PChatDummyProfiles()

    /**
     * Hard delete, unlike updatePeerDeleted, which keeps the row.
     */
    @Query("DELETE FROM peer_profiles WHERE peerId = :peerId")
    fun deletePeerProfile(peerId: String)
}
