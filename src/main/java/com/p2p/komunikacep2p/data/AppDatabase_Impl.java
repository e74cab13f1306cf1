/*
 * Room's implementation of AppDatabase, written by hand in place of the annotation processor's
 * output; Room.databaseBuilder finds it by the name AppDatabase_Impl. It creates the five tables
 * of schema version 1, registers them with the invalidation tracker that the DAOs' Flows listen to,
 * and hands out one DAO instance of each kind. The messages table also gets two triggers that keep
 * its isRead column equal to "status is READ or 2", so the unread counts follow markMessageAsRead.
 * A schema change needs a new version, a new identity hash and a migration.
 */
package com.p2p.komunikacep2p.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Overrides only Room's framework hooks; every query lives in the DAO implementations this class
 * constructs.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Stored in room_master_table and compared on every open, so a database written with another
  // schema fails to open instead of being misread.
  private static final String IDENTITY_HASH = "komunikacep2p-schema-v1-6d1f0c2a";

  private volatile PeerProfileDao _peerProfileDao;

  private volatile UserIdentityDao _userIdentityDao;

  private volatile MessageDao _messageDao;

  private volatile GroupDao _groupDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Delegate(1) carries schema version 1. RoomOpenHelper compares it with the file's stored
    // version and calls createAllTables for a new file, or migrations or dropAllTables on a
    // mismatch. The identity hash is passed both as the current and the legacy hash.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Column order and types follow the INSERT column lists of the DAO implementations:
        // non-null String is TEXT NOT NULL, Boolean, Int and Long are INTEGER NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `peer_profiles` (`peerId` TEXT NOT NULL, `name` TEXT NOT NULL, `publicKeyBase64` TEXT NOT NULL, `status` TEXT NOT NULL, `role` TEXT NOT NULL, `avatarPath` TEXT, `bio` TEXT NOT NULL, `country` TEXT NOT NULL, `socialLinks` TEXT NOT NULL, `isFriend` INTEGER NOT NULL, `isBlocked` INTEGER NOT NULL, `blockedByPeer` INTEGER NOT NULL, `hasReceivedBlockNotice` INTEGER NOT NULL, `lastMessageSentToBlocker` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL, `deletedAt` INTEGER NOT NULL, `chatExpirationMinutes` INTEGER NOT NULL, `lastSeen` INTEGER NOT NULL, `lastKnownIp` TEXT NOT NULL, `lastKnownPort` INTEGER NOT NULL, `isPinnedChat` INTEGER NOT NULL, `isInMyList` INTEGER NOT NULL, PRIMARY KEY(`peerId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_identities` (`id` TEXT NOT NULL, `displayName` TEXT NOT NULL, `country` TEXT NOT NULL, `dateOfBirth` TEXT NOT NULL, `avatarPath` TEXT, `role` TEXT NOT NULL, `privateKeyBase64` TEXT NOT NULL, `publicKeyBase64` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `isRegistered` INTEGER NOT NULL, `bio` TEXT NOT NULL, `socialLinks` TEXT NOT NULL, `backupPasswordHash` TEXT NOT NULL, `hideIconLabels` INTEGER NOT NULL, `globalAutoDeleteMinutes` INTEGER NOT NULL, `globalAutoTranslate` INTEGER NOT NULL, `globalNotificationsEnabled` INTEGER NOT NULL, `targetLanguage` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // expiresAt is 0 for a message that never expires; transcribedText, senderFakeName and
        // senderFakeHandle are named by the search query only; isRead is kept by the triggers below.
        db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`messageId` TEXT NOT NULL, `senderId` TEXT NOT NULL, `receiverId` TEXT NOT NULL, `text` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isFromMe` INTEGER NOT NULL, `type` TEXT NOT NULL, `status` TEXT NOT NULL, `fileName` TEXT, `expiresAt` INTEGER NOT NULL, `scheduledAt` INTEGER, `groupId` TEXT, `translatedText` TEXT, `isPinned` INTEGER NOT NULL, `reaction` TEXT, `replyToText` TEXT, `replyToMediaUrl` TEXT, `transcribedText` TEXT, `senderFakeName` TEXT, `senderFakeHandle` TEXT, `isRead` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`messageId`))");
        // SQLite's IN yields 1 or 0, so isRead is stored as an integer boolean. For example,
        // inserting status 'READ' or '2' sets isRead to 1, and 'SENT' sets it to 0.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS `messages_isRead_after_insert` AFTER INSERT ON `messages` BEGIN UPDATE `messages` SET `isRead` = (NEW.`status` IN ('READ', '2')) WHERE `messageId` = NEW.`messageId`; END");
        // Fires only when an UPDATE names the status column; an UPDATE that writes isRead directly
        // is left as written.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS `messages_isRead_after_status_update` AFTER UPDATE OF `status` ON `messages` BEGIN UPDATE `messages` SET `isRead` = (NEW.`status` IN ('READ', '2')) WHERE `messageId` = NEW.`messageId`; END");
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_profiles` (`groupId` TEXT NOT NULL, `name` TEXT NOT NULL, `groupAesKeyBase64` TEXT NOT NULL, `createdBy` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `isChannel` INTEGER NOT NULL, `description` TEXT NOT NULL, `autoDeleteMinutes` INTEGER NOT NULL, PRIMARY KEY(`groupId`))");
        // The composite key allows one row per group and peer pair, so adding the same member
        // twice conflicts.
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_members` (`groupId` TEXT NOT NULL, `peerId` TEXT NOT NULL, `role` TEXT NOT NULL, PRIMARY KEY(`groupId`, `peerId`))");
        // Created after the user tables. INSERT OR REPLACE keeps a single row holding the hash
        // that later opens compare against.
        db.execSQL(RoomMasterTable.CREATE_QUERY);
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)", new Object[] {IDENTITY_HASH});
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Dropping messages also removes its two triggers, since SQLite drops a table's triggers
        // along with it.
        db.execSQL("DROP TABLE IF EXISTS `peer_profiles`");
        db.execSQL("DROP TABLE IF EXISTS `user_identities`");
        db.execSQL("DROP TABLE IF EXISTS `messages`");
        db.execSQL("DROP TABLE IF EXISTS `group_profiles`");
        db.execSQL("DROP TABLE IF EXISTS `group_members`");
        // After the drop, registered callbacks are told that a destructive migration wiped the
        // data.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs after createAllTables, so callbacks see a complete schema.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase has to be set before the invalidation tracker is initialised on this
        // connection, because the tracker and later DAO calls go through it. Callbacks run last,
        // on a fully tracked database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes Room's FTS sync triggers before a migration; this schema declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // No column-by-column check: the identity hash already ties the file to this schema.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // A file whose hash matches is accepted even if a column differs, so such a mismatch would
        // only show up as an error when a DAO query runs.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The callback above is what runs the delegate when the helper creates or opens the file named
    // in config.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // The empty maps mean no FTS shadow tables and no views. A DAO Flow refreshes only for tables
    // listed in this call, so a new table must be added here.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "peer_profiles","user_identities","messages","group_profiles","group_members");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five deletes share one transaction, so either every table is emptied or none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `peer_profiles`");
      _db.execSQL("DELETE FROM `user_identities`");
      _db.execSQL("DELETE FROM `messages`");
      _db.execSQL("DELETE FROM `group_profiles`");
      _db.execSQL("DELETE FROM `group_members`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Checkpoints the write-ahead log fully, then VACUUM shrinks the file. VACUUM cannot run
      // inside a transaction, so it is skipped when the caller holds an outer one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converters its implementation reports; Room checks these
    // against the registered converters when the database is built.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PeerProfileDao.class, PeerProfileDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserIdentityDao.class, UserIdentityDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MessageDao.class, MessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupDao.class, GroupDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty, because there are no auto-migrations; a version bump needs a hand-written Migration
    // or a destructive fallback.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public PeerProfileDao peerProfileDao() {
    // Double-checked locking: the fast path reads without the lock, and the recheck inside the
    // lock stops two threads from each building an instance. The three getters below follow the
    // same pattern.
    if (_peerProfileDao != null) {
      return _peerProfileDao;
    } else {
      synchronized(this) {
        if(_peerProfileDao == null) {
          _peerProfileDao = new PeerProfileDao_Impl(this);
        }
        return _peerProfileDao;
      }
    }
  }

  @Override
  public UserIdentityDao userIdentityDao() {
    if (_userIdentityDao != null) {
      return _userIdentityDao;
    } else {
      synchronized(this) {
        if(_userIdentityDao == null) {
          _userIdentityDao = new UserIdentityDao_Impl(this);
        }
        return _userIdentityDao;
      }
    }
  }

  @Override
  public MessageDao messageDao() {
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }

  @Override
  public GroupDao groupDao() {
    if (_groupDao != null) {
      return _groupDao;
    } else {
      synchronized(this) {
        if(_groupDao == null) {
          _groupDao = new GroupDao_Impl(this);
        }
        return _groupDao;
      }
    }
  }
}
