/*
 * Stores local user identities and tracks the active one through isActive. Switching identity
 * needs deactivateAll before setActive, because setActive marks one row and leaves the others
 * unchanged.
 */
package com.p2p.komunikacep2p.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UserIdentityDao {
    /**
     * Lists the active identity first, then the rest by name.
     */
    @Query("SELECT * FROM user_identities ORDER BY isActive DESC, name ASC")
    fun getAllIdentities(): Flow<List<UserIdentity>>

    /**
     * Returns null when no identity is active; if several are, LIMIT 1 returns one of them.
     */
    @Query("SELECT * FROM user_identities WHERE isActive = 1 LIMIT 1")
    fun getActiveIdentity(): UserIdentity?

    @Query("SELECT * FROM user_identities WHERE id = :id")
    fun getIdentityById(id: String): UserIdentity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(identity: UserIdentity)

    @Query("UPDATE user_identities SET isActive = 0")
    fun deactivateAll()

    @Query("UPDATE user_identities SET isActive = 1 WHERE id = :id")
    fun setActive(id: String)

    @Query("SELECT * FROM user_identities")
    fun getAllIdentitiesList(): List<UserIdentity>

    @Query("DELETE FROM user_identities WHERE id = :id")
    fun deleteIdentityById(id: String)

    @Query("DELETE FROM user_identities")
    fun deleteAllIdentities()
}
