/*
 * The app's single Room database, komunikace_p2p.db, holding peers, local identities, messages,
 * groups and group members. Room loads the hand-written AppDatabase_Impl by name, so no annotation
 * processor is needed.
 */
package com.p2p.komunikacep2p.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [PeerProfile::class, UserIdentity::class, Message::class, GroupProfile::class, GroupMember::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun peerProfileDao(): PeerProfileDao
    abstract fun userIdentityDao(): UserIdentityDao
    abstract fun messageDao(): MessageDao
    abstract fun groupDao(): GroupDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // One instance per process; built on the application context so no Activity leaks.
        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "komunikace_p2p.db"
                ).build().also { INSTANCE = it }
            }
        }
    }
}
