/*
 * Room queries over group_profiles and group_members: inserts that replace an existing row, blocking
 * reads for IO code, Flows for the lists, and single-purpose deletes and updates. Deleting a group
 * removes only its group_profiles row; its members and messages are cleared separately.
 */
package com.p2p.komunikacep2p.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertGroup(group: GroupProfile)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMember(member: GroupMember)

    @Query("SELECT * FROM group_profiles ORDER BY createdAt DESC")
    fun getAllGroupsFlow(): Flow<List<GroupProfile>>

    @Query("SELECT * FROM group_profiles ORDER BY createdAt DESC")
    fun getAllGroupsSync(): List<GroupProfile>

    /**
     * Returns null when no group has that id.
     */
    @Query("SELECT * FROM group_profiles WHERE groupId = :groupId LIMIT 1")
    fun getGroup(groupId: String): GroupProfile?

    @Query("SELECT * FROM group_members WHERE groupId = :groupId")
    fun getGroupMembersFlow(groupId: String): Flow<List<GroupMember>>

    @Query("SELECT * FROM group_members WHERE groupId = :groupId")
    fun getGroupMembersSync(groupId: String): List<GroupMember>

    @Query("DELETE FROM group_profiles WHERE groupId = :groupId")
    fun deleteGroup(groupId: String)

    @Query("DELETE FROM group_members WHERE groupId = :groupId AND peerId = :peerId")
    fun removeMember(groupId: String, peerId: String)

    @Query("UPDATE group_profiles SET autoDeleteMinutes = :minutes WHERE groupId = :groupId")
    fun updateAutoDelete(groupId: String, minutes: Int)
}
