/*
 * Stores and reads UserIdentity rows in the user_identities table of a Room database. The
 * constructor builds one insertion adapter and four reusable update and delete statements, all
 * tied to the same RoomDatabase. Each write method runs its statement inside its own transaction
 * and then hands the statement back. Reads run SELECT queries and turn each cursor row into a
 * UserIdentity by finding all eighteen columns by name and turning stored 0/1 integers back into
 * booleans. One read returns a Flow that queries again whenever the table changes; the others
 * block and return a list, one row or null, with the active identity marked by the isActive
 * column.
 */
package com.p2p.komunikacep2p.data;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements UserIdentityDao directly on Room's low-level APIs. Each field below is created once
 * in the constructor and shared by every call on this instance, so all methods work through the
 * same RoomDatabase.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UserIdentityDao_Impl implements UserIdentityDao {
  // Database that every statement and query runs on; it also supplies the transactions and the
  // change tracking that the Flow in getAllIdentities listens to.
  private final RoomDatabase __db;

  // Writes one UserIdentity with INSERT OR REPLACE; only insert uses it.
  private final EntityInsertionAdapter<UserIdentity> __insertionAdapterOfUserIdentity;

  // Reusable statement that clears isActive on every row; a SharedSQLiteStatement hands out one
  // compiled statement and must get it back through release before it can hand that same statement
  // out again.
  private final SharedSQLiteStatement __preparedStmtOfDeactivateAll;

  // Reusable statement that sets isActive to 1 for one id without touching any other row.
  private final SharedSQLiteStatement __preparedStmtOfSetActive;

  // Reusable statement that deletes the rows whose id equals its single parameter.
  private final SharedSQLiteStatement __preparedStmtOfDeleteIdentityById;

  // Reusable statement that empties user_identities, as it has no WHERE clause.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllIdentities;

  // Only stores the database and builds the statement objects; each createQuery is called later,
  // when its statement is first acquired, so no SQL is compiled or run here.
  public UserIdentityDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserIdentity = new EntityInsertionAdapter<UserIdentity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The eighteen placeholders are filled by position in bind, so this column list and the
        // bind indexes must change together; OR REPLACE means a row that clashes on a unique or
        // primary key is deleted and the new one written in its place, instead of the insert
        // failing.
        return "INSERT OR REPLACE INTO `user_identities` (`id`,`displayName`,`country`,`dateOfBirth`,`avatarPath`,`role`,`privateKeyBase64`,`publicKeyBase64`,`isActive`,`isRegistered`,`bio`,`socialLinks`,`backupPasswordHash`,`hideIconLabels`,`globalAutoDeleteMinutes`,`globalAutoTranslate`,`globalNotificationsEnabled`,`targetLanguage`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final UserIdentity entity) {
        // Indexes start at 1 and follow the column order of the INSERT above, e.g. index 5 is
        // avatarPath and index 18 is targetLanguage.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getDisplayName());
        statement.bindString(3, entity.getCountry());
        statement.bindString(4, entity.getDateOfBirth());
        // avatarPath is the only column given a null branch; every other string value is bound
        // directly with bindString.
        if (entity.getAvatarPath() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getAvatarPath());
        }
        statement.bindString(6, entity.getRole());
        statement.bindString(7, entity.getPrivateKeyBase64());
        statement.bindString(8, entity.getPublicKeyBase64());
        final int _tmp;
        // SQLite has no boolean type, so each flag is stored as an integer: true becomes 1 and
        // false becomes 0, and the read methods turn any nonzero value back into true.
        _tmp = entity.isActive() ? 1 : 0;
        statement.bindLong(9, _tmp);
        final int _tmp_1;
        _tmp_1 = entity.isRegistered() ? 1 : 0;
        statement.bindLong(10, _tmp_1);
        statement.bindString(11, entity.getBio());
        statement.bindString(12, entity.getSocialLinks());
        statement.bindString(13, entity.getBackupPasswordHash());
        final int _tmp_2;
        _tmp_2 = entity.getHideIconLabels() ? 1 : 0;
        statement.bindLong(14, _tmp_2);
        // The int minute count is widened to long for bindLong, so its value is kept exactly, e.g.
        // 30 is stored as 30.
        statement.bindLong(15, entity.getGlobalAutoDeleteMinutes());
        final int _tmp_3;
        _tmp_3 = entity.getGlobalAutoTranslate() ? 1 : 0;
        statement.bindLong(16, _tmp_3);
        final int _tmp_4;
        _tmp_4 = entity.getGlobalNotificationsEnabled() ? 1 : 0;
        statement.bindLong(17, _tmp_4);
        statement.bindString(18, entity.getTargetLanguage());
      }
    };
    this.__preparedStmtOfDeactivateAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Touches every row, so after it runs no identity is active until setActive is called.
        final String _query = "UPDATE user_identities SET isActive = 0";
        return _query;
      }
    };
    this.__preparedStmtOfSetActive = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets one row active but leaves other rows as they are, so to end with exactly one active
        // row a caller runs deactivateAll first.
        final String _query = "UPDATE user_identities SET isActive = 1 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteIdentityById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM user_identities WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllIdentities = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM user_identities";
        return _query;
      }
    };
  }

  // Runs the insertion adapter inside a transaction. If the insert throws,
  // setTransactionSuccessful is skipped, endTransaction rolls the write back, and the exception
  // reaches the caller.
  @Override
  public void insert(final UserIdentity identity) {
    // Throws IllegalStateException when called from a coroutine context that carries a suspending
    // Room transaction this thread is not part of; the same check opens every blocking method in
    // this class.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserIdentity.insert(identity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Acquires the shared statement before the transaction and releases it in the outer finally, so
  // the statement goes back even when beginTransaction or the update throws.
  @Override
  public void deactivateAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeactivateAll.acquire();
    try {
      __db.beginTransaction();
      try {
        // executeUpdateDelete returns the number of changed rows, which is dropped here, so the
        // caller gets no sign of how many rows were cleared.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeactivateAll.release(_stmt);
    }
  }

  // Binds id to the single placeholder before the transaction opens; an id that matches no row
  // changes nothing and raises no error.
  @Override
  public void setActive(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetActive.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Hands the statement back for reuse; the next setActive call binds its own id over the one
      // left at index 1.
      __preparedStmtOfSetActive.release(_stmt);
    }
  }

  // Deletes, in its own transaction, the rows whose id equals the argument; a missing id deletes
  // nothing and returns normally. Other rows keep their isActive value, so deleting the only
  // active row leaves getActiveIdentity returning null until another row is set active.
  @Override
  public void deleteIdentityById(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteIdentityById.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteIdentityById.release(_stmt);
    }
  }

  // Removes every row with one statement inside a transaction; afterward getAllIdentitiesList
  // returns an empty list and getActiveIdentity returns null.
  @Override
  public void deleteAllIdentities() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllIdentities.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Released in finally, as in the other write methods, so a failed delete does not keep the
      // shared statement held.
      __preparedStmtOfDeleteAllIdentities.release(_stmt);
    }
  }

  // Returns a cold Flow: nothing is queried until it is collected, and then the Callable runs once
  // and again each time Room reports a change to user_identities, emitting a new list each time.
  @Override
  public Flow<List<UserIdentity>> getAllIdentities() {
    final String _sql = "SELECT * FROM user_identities";
    // The query has no parameters, hence the argument count 0; this one query object is reused by
    // every run of the Callable below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the query is not wrapped in a transaction; the table name array is what Room
    // watches, and every write method in this class changes user_identities, so each of them
    // triggers a new emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"user_identities"}, new Callable<List<UserIdentity>>() {
      @Override
      @NonNull
      public List<UserIdentity> call() throws Exception {
        // Each run opens a new cursor and closes it in finally, even if a column lookup or a row
        // conversion throws; false asks DBUtil not to copy the cursor, and null means no
        // cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name rather than by their position in SELECT *, and
          // getColumnIndexOrThrow throws if a column is absent, so a table lacking one of these
          // eighteen columns fails here instead of filling the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
          final int _cursorIndexOfDateOfBirth = CursorUtil.getColumnIndexOrThrow(_cursor, "dateOfBirth");
          final int _cursorIndexOfAvatarPath = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarPath");
          final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
          final int _cursorIndexOfPrivateKeyBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "privateKeyBase64");
          final int _cursorIndexOfPublicKeyBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKeyBase64");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfIsRegistered = CursorUtil.getColumnIndexOrThrow(_cursor, "isRegistered");
          final int _cursorIndexOfBio = CursorUtil.getColumnIndexOrThrow(_cursor, "bio");
          final int _cursorIndexOfSocialLinks = CursorUtil.getColumnIndexOrThrow(_cursor, "socialLinks");
          final int _cursorIndexOfBackupPasswordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "backupPasswordHash");
          final int _cursorIndexOfHideIconLabels = CursorUtil.getColumnIndexOrThrow(_cursor, "hideIconLabels");
          final int _cursorIndexOfGlobalAutoDeleteMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "globalAutoDeleteMinutes");
          final int _cursorIndexOfGlobalAutoTranslate = CursorUtil.getColumnIndexOrThrow(_cursor, "globalAutoTranslate");
          final int _cursorIndexOfGlobalNotificationsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "globalNotificationsEnabled");
          final int _cursorIndexOfTargetLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "targetLanguage");
          // Sized from the row count so the list does not grow while it is filled; an empty table
          // gives an empty list, never null.
          final List<UserIdentity> _result = new ArrayList<UserIdentity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final UserIdentity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpCountry;
            _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
            final String _tmpDateOfBirth;
            _tmpDateOfBirth = _cursor.getString(_cursorIndexOfDateOfBirth);
            final String _tmpAvatarPath;
            // avatarPath is tested with isNull so a NULL column becomes a null field, matching the
            // null branch used when binding.
            if (_cursor.isNull(_cursorIndexOfAvatarPath)) {
              _tmpAvatarPath = null;
            } else {
              _tmpAvatarPath = _cursor.getString(_cursorIndexOfAvatarPath);
            }
            final String _tmpRole;
            _tmpRole = _cursor.getString(_cursorIndexOfRole);
            final String _tmpPrivateKeyBase64;
            _tmpPrivateKeyBase64 = _cursor.getString(_cursorIndexOfPrivateKeyBase64);
            final String _tmpPublicKeyBase64;
            _tmpPublicKeyBase64 = _cursor.getString(_cursorIndexOfPublicKeyBase64);
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            // Any nonzero integer reads as true, e.g. 1 gives true and 0 gives false.
            _tmpIsActive = _tmp != 0;
            final boolean _tmpIsRegistered;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsRegistered);
            _tmpIsRegistered = _tmp_1 != 0;
            final String _tmpBio;
            _tmpBio = _cursor.getString(_cursorIndexOfBio);
            final String _tmpSocialLinks;
            _tmpSocialLinks = _cursor.getString(_cursorIndexOfSocialLinks);
            final String _tmpBackupPasswordHash;
            _tmpBackupPasswordHash = _cursor.getString(_cursorIndexOfBackupPasswordHash);
            final boolean _tmpHideIconLabels;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfHideIconLabels);
            _tmpHideIconLabels = _tmp_2 != 0;
            final int _tmpGlobalAutoDeleteMinutes;
            // Read back with getInt, the same value that was bound on insert, e.g. 30 reads as 30.
            _tmpGlobalAutoDeleteMinutes = _cursor.getInt(_cursorIndexOfGlobalAutoDeleteMinutes);
            final boolean _tmpGlobalAutoTranslate;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfGlobalAutoTranslate);
            _tmpGlobalAutoTranslate = _tmp_3 != 0;
            final boolean _tmpGlobalNotificationsEnabled;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfGlobalNotificationsEnabled);
            _tmpGlobalNotificationsEnabled = _tmp_4 != 0;
            final String _tmpTargetLanguage;
            _tmpTargetLanguage = _cursor.getString(_cursorIndexOfTargetLanguage);
            // The constructor arguments follow the same order as the INSERT column list, eighteen
            // values in all.
            _item = new UserIdentity(_tmpId,_tmpDisplayName,_tmpCountry,_tmpDateOfBirth,_tmpAvatarPath,_tmpRole,_tmpPrivateKeyBase64,_tmpPublicKeyBase64,_tmpIsActive,_tmpIsRegistered,_tmpBio,_tmpSocialLinks,_tmpBackupPasswordHash,_tmpHideIconLabels,_tmpGlobalAutoDeleteMinutes,_tmpGlobalAutoTranslate,_tmpGlobalNotificationsEnabled,_tmpTargetLanguage);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The reused query is released only when the garbage collector finalizes this Callable,
      // since the Flow may run the query many times and no single run can tell it is the last.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Blocking counterpart of getAllIdentities: it queries once on the calling thread and returns a
  // snapshot list with no change tracking.
  @Override
  public List<UserIdentity> getAllIdentitiesList() {
    final String _sql = "SELECT * FROM user_identities";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Unlike the Flow version, this query is used once, so both the cursor and the query are
    // released in the finally below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
      final int _cursorIndexOfDateOfBirth = CursorUtil.getColumnIndexOrThrow(_cursor, "dateOfBirth");
      final int _cursorIndexOfAvatarPath = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarPath");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
      final int _cursorIndexOfPrivateKeyBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "privateKeyBase64");
      final int _cursorIndexOfPublicKeyBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKeyBase64");
      final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
      final int _cursorIndexOfIsRegistered = CursorUtil.getColumnIndexOrThrow(_cursor, "isRegistered");
      final int _cursorIndexOfBio = CursorUtil.getColumnIndexOrThrow(_cursor, "bio");
      final int _cursorIndexOfSocialLinks = CursorUtil.getColumnIndexOrThrow(_cursor, "socialLinks");
      final int _cursorIndexOfBackupPasswordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "backupPasswordHash");
      final int _cursorIndexOfHideIconLabels = CursorUtil.getColumnIndexOrThrow(_cursor, "hideIconLabels");
      final int _cursorIndexOfGlobalAutoDeleteMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "globalAutoDeleteMinutes");
      final int _cursorIndexOfGlobalAutoTranslate = CursorUtil.getColumnIndexOrThrow(_cursor, "globalAutoTranslate");
      final int _cursorIndexOfGlobalNotificationsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "globalNotificationsEnabled");
      final int _cursorIndexOfTargetLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "targetLanguage");
      // An empty table never enters the loop, and the method returns an empty list.
      final List<UserIdentity> _result = new ArrayList<UserIdentity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final UserIdentity _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpDisplayName;
        _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        final String _tmpCountry;
        _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
        final String _tmpDateOfBirth;
        _tmpDateOfBirth = _cursor.getString(_cursorIndexOfDateOfBirth);
        final String _tmpAvatarPath;
        if (_cursor.isNull(_cursorIndexOfAvatarPath)) {
          _tmpAvatarPath = null;
        } else {
          _tmpAvatarPath = _cursor.getString(_cursorIndexOfAvatarPath);
        }
        final String _tmpRole;
        _tmpRole = _cursor.getString(_cursorIndexOfRole);
        final String _tmpPrivateKeyBase64;
        _tmpPrivateKeyBase64 = _cursor.getString(_cursorIndexOfPrivateKeyBase64);
        final String _tmpPublicKeyBase64;
        _tmpPublicKeyBase64 = _cursor.getString(_cursorIndexOfPublicKeyBase64);
        final boolean _tmpIsActive;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsActive);
        _tmpIsActive = _tmp != 0;
        final boolean _tmpIsRegistered;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRegistered);
        _tmpIsRegistered = _tmp_1 != 0;
        final String _tmpBio;
        _tmpBio = _cursor.getString(_cursorIndexOfBio);
        final String _tmpSocialLinks;
        _tmpSocialLinks = _cursor.getString(_cursorIndexOfSocialLinks);
        final String _tmpBackupPasswordHash;
        _tmpBackupPasswordHash = _cursor.getString(_cursorIndexOfBackupPasswordHash);
        final boolean _tmpHideIconLabels;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfHideIconLabels);
        _tmpHideIconLabels = _tmp_2 != 0;
        final int _tmpGlobalAutoDeleteMinutes;
        _tmpGlobalAutoDeleteMinutes = _cursor.getInt(_cursorIndexOfGlobalAutoDeleteMinutes);
        final boolean _tmpGlobalAutoTranslate;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfGlobalAutoTranslate);
        _tmpGlobalAutoTranslate = _tmp_3 != 0;
        final boolean _tmpGlobalNotificationsEnabled;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfGlobalNotificationsEnabled);
        _tmpGlobalNotificationsEnabled = _tmp_4 != 0;
        final String _tmpTargetLanguage;
        _tmpTargetLanguage = _cursor.getString(_cursorIndexOfTargetLanguage);
        _item = new UserIdentity(_tmpId,_tmpDisplayName,_tmpCountry,_tmpDateOfBirth,_tmpAvatarPath,_tmpRole,_tmpPrivateKeyBase64,_tmpPublicKeyBase64,_tmpIsActive,_tmpIsRegistered,_tmpBio,_tmpSocialLinks,_tmpBackupPasswordHash,_tmpHideIconLabels,_tmpGlobalAutoDeleteMinutes,_tmpGlobalAutoTranslate,_tmpGlobalNotificationsEnabled,_tmpTargetLanguage);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally hands the RoomSQLiteQuery back to
      // Room's shared pool even when a conversion throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the first row with isActive = 1, or null when no row is active. There is no ORDER BY,
  // so if several rows are active SQLite may return any one of them, and this query does not fix
  // which.
  @Override
  public UserIdentity getActiveIdentity() {
    final String _sql = "SELECT * FROM user_identities WHERE isActive = 1 LIMIT 1";
    // Fixed SQL with no placeholders, so acquire is told there are 0 arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
      final int _cursorIndexOfDateOfBirth = CursorUtil.getColumnIndexOrThrow(_cursor, "dateOfBirth");
      final int _cursorIndexOfAvatarPath = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarPath");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
      final int _cursorIndexOfPrivateKeyBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "privateKeyBase64");
      final int _cursorIndexOfPublicKeyBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKeyBase64");
      final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
      final int _cursorIndexOfIsRegistered = CursorUtil.getColumnIndexOrThrow(_cursor, "isRegistered");
      final int _cursorIndexOfBio = CursorUtil.getColumnIndexOrThrow(_cursor, "bio");
      final int _cursorIndexOfSocialLinks = CursorUtil.getColumnIndexOrThrow(_cursor, "socialLinks");
      final int _cursorIndexOfBackupPasswordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "backupPasswordHash");
      final int _cursorIndexOfHideIconLabels = CursorUtil.getColumnIndexOrThrow(_cursor, "hideIconLabels");
      final int _cursorIndexOfGlobalAutoDeleteMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "globalAutoDeleteMinutes");
      final int _cursorIndexOfGlobalAutoTranslate = CursorUtil.getColumnIndexOrThrow(_cursor, "globalAutoTranslate");
      final int _cursorIndexOfGlobalNotificationsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "globalNotificationsEnabled");
      final int _cursorIndexOfTargetLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "targetLanguage");
      final UserIdentity _result;
      // moveToFirst is false only for an empty result, which is the single path that yields null.
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpDisplayName;
        _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        final String _tmpCountry;
        _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
        final String _tmpDateOfBirth;
        _tmpDateOfBirth = _cursor.getString(_cursorIndexOfDateOfBirth);
        final String _tmpAvatarPath;
        if (_cursor.isNull(_cursorIndexOfAvatarPath)) {
          _tmpAvatarPath = null;
        } else {
          _tmpAvatarPath = _cursor.getString(_cursorIndexOfAvatarPath);
        }
        final String _tmpRole;
        _tmpRole = _cursor.getString(_cursorIndexOfRole);
        final String _tmpPrivateKeyBase64;
        _tmpPrivateKeyBase64 = _cursor.getString(_cursorIndexOfPrivateKeyBase64);
        final String _tmpPublicKeyBase64;
        _tmpPublicKeyBase64 = _cursor.getString(_cursorIndexOfPublicKeyBase64);
        final boolean _tmpIsActive;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsActive);
        _tmpIsActive = _tmp != 0;
        final boolean _tmpIsRegistered;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRegistered);
        _tmpIsRegistered = _tmp_1 != 0;
        final String _tmpBio;
        _tmpBio = _cursor.getString(_cursorIndexOfBio);
        final String _tmpSocialLinks;
        _tmpSocialLinks = _cursor.getString(_cursorIndexOfSocialLinks);
        final String _tmpBackupPasswordHash;
        _tmpBackupPasswordHash = _cursor.getString(_cursorIndexOfBackupPasswordHash);
        final boolean _tmpHideIconLabels;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfHideIconLabels);
        _tmpHideIconLabels = _tmp_2 != 0;
        final int _tmpGlobalAutoDeleteMinutes;
        _tmpGlobalAutoDeleteMinutes = _cursor.getInt(_cursorIndexOfGlobalAutoDeleteMinutes);
        final boolean _tmpGlobalAutoTranslate;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfGlobalAutoTranslate);
        _tmpGlobalAutoTranslate = _tmp_3 != 0;
        final boolean _tmpGlobalNotificationsEnabled;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfGlobalNotificationsEnabled);
        _tmpGlobalNotificationsEnabled = _tmp_4 != 0;
        final String _tmpTargetLanguage;
        _tmpTargetLanguage = _cursor.getString(_cursorIndexOfTargetLanguage);
        _result = new UserIdentity(_tmpId,_tmpDisplayName,_tmpCountry,_tmpDateOfBirth,_tmpAvatarPath,_tmpRole,_tmpPrivateKeyBase64,_tmpPublicKeyBase64,_tmpIsActive,_tmpIsRegistered,_tmpBio,_tmpSocialLinks,_tmpBackupPasswordHash,_tmpHideIconLabels,_tmpGlobalAutoDeleteMinutes,_tmpGlobalAutoTranslate,_tmpGlobalNotificationsEnabled,_tmpTargetLanguage);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Hands the pooled query back so later lookups can reuse it.
      _statement.release();
    }
  }

  // Looks up one row by exact id match and returns it, or null when no row has that id.
  @Override
  public UserIdentity getIdentityById(final String id) {
    final String _sql = "SELECT * FROM user_identities WHERE id = ? LIMIT 1";
    // The argument count 1 gives the pooled query one slot, which the id fills at index 1 before
    // the query runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is passed as a bound value, not written into the SQL text, so any quotes in it are
    // compared literally.
    _statement.bindString(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
      final int _cursorIndexOfDateOfBirth = CursorUtil.getColumnIndexOrThrow(_cursor, "dateOfBirth");
      final int _cursorIndexOfAvatarPath = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarPath");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
      final int _cursorIndexOfPrivateKeyBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "privateKeyBase64");
      final int _cursorIndexOfPublicKeyBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKeyBase64");
      final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
      final int _cursorIndexOfIsRegistered = CursorUtil.getColumnIndexOrThrow(_cursor, "isRegistered");
      final int _cursorIndexOfBio = CursorUtil.getColumnIndexOrThrow(_cursor, "bio");
      final int _cursorIndexOfSocialLinks = CursorUtil.getColumnIndexOrThrow(_cursor, "socialLinks");
      final int _cursorIndexOfBackupPasswordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "backupPasswordHash");
      final int _cursorIndexOfHideIconLabels = CursorUtil.getColumnIndexOrThrow(_cursor, "hideIconLabels");
      final int _cursorIndexOfGlobalAutoDeleteMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "globalAutoDeleteMinutes");
      final int _cursorIndexOfGlobalAutoTranslate = CursorUtil.getColumnIndexOrThrow(_cursor, "globalAutoTranslate");
      final int _cursorIndexOfGlobalNotificationsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "globalNotificationsEnabled");
      final int _cursorIndexOfTargetLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "targetLanguage");
      final UserIdentity _result;
      // No matching row leaves moveToFirst false, and the method then returns null.
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpDisplayName;
        _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        final String _tmpCountry;
        _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
        final String _tmpDateOfBirth;
        _tmpDateOfBirth = _cursor.getString(_cursorIndexOfDateOfBirth);
        final String _tmpAvatarPath;
        if (_cursor.isNull(_cursorIndexOfAvatarPath)) {
          _tmpAvatarPath = null;
        } else {
          _tmpAvatarPath = _cursor.getString(_cursorIndexOfAvatarPath);
        }
        final String _tmpRole;
        _tmpRole = _cursor.getString(_cursorIndexOfRole);
        final String _tmpPrivateKeyBase64;
        _tmpPrivateKeyBase64 = _cursor.getString(_cursorIndexOfPrivateKeyBase64);
        final String _tmpPublicKeyBase64;
        _tmpPublicKeyBase64 = _cursor.getString(_cursorIndexOfPublicKeyBase64);
        final boolean _tmpIsActive;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsActive);
        _tmpIsActive = _tmp != 0;
        final boolean _tmpIsRegistered;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRegistered);
        _tmpIsRegistered = _tmp_1 != 0;
        final String _tmpBio;
        _tmpBio = _cursor.getString(_cursorIndexOfBio);
        final String _tmpSocialLinks;
        _tmpSocialLinks = _cursor.getString(_cursorIndexOfSocialLinks);
        final String _tmpBackupPasswordHash;
        _tmpBackupPasswordHash = _cursor.getString(_cursorIndexOfBackupPasswordHash);
        final boolean _tmpHideIconLabels;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfHideIconLabels);
        _tmpHideIconLabels = _tmp_2 != 0;
        final int _tmpGlobalAutoDeleteMinutes;
        _tmpGlobalAutoDeleteMinutes = _cursor.getInt(_cursorIndexOfGlobalAutoDeleteMinutes);
        final boolean _tmpGlobalAutoTranslate;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfGlobalAutoTranslate);
        _tmpGlobalAutoTranslate = _tmp_3 != 0;
        final boolean _tmpGlobalNotificationsEnabled;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfGlobalNotificationsEnabled);
        _tmpGlobalNotificationsEnabled = _tmp_4 != 0;
        final String _tmpTargetLanguage;
        _tmpTargetLanguage = _cursor.getString(_cursorIndexOfTargetLanguage);
        _result = new UserIdentity(_tmpId,_tmpDisplayName,_tmpCountry,_tmpDateOfBirth,_tmpAvatarPath,_tmpRole,_tmpPrivateKeyBase64,_tmpPublicKeyBase64,_tmpIsActive,_tmpIsRegistered,_tmpBio,_tmpSocialLinks,_tmpBackupPasswordHash,_tmpHideIconLabels,_tmpGlobalAutoDeleteMinutes,_tmpGlobalAutoTranslate,_tmpGlobalNotificationsEnabled,_tmpTargetLanguage);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reports that this DAO needs no type converters; every column maps to a String, int or boolean
  // and is converted directly in the code above.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
