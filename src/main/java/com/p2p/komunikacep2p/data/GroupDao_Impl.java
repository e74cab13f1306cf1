/*
 * Stores and reads groups and their members in the group_profiles and group_members tables through
 * Room's SQLite layer. Each table has one insert-or-replace adapter; deletes and the auto-delete
 * update are shared statements built once in the constructor, bound on every call and run inside
 * their own transaction. Reads turn each row back into a GroupProfile or GroupMember, turning the
 * stored 0/1 isChannel back into a boolean; the two lists can be read once or observed as a Flow.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupDao_Impl implements GroupDao {
  // Every adapter, shared statement and query below runs against this database; the constructor
  // hands it to each of them.
  private final RoomDatabase __db;

  // Writes all eight GroupProfile columns with INSERT OR REPLACE, so a row that collides on a
  // unique key is replaced instead of raising a conflict.
  private final EntityInsertionAdapter<GroupProfile> __insertionAdapterOfGroupProfile;

  // The primary key is the pair (groupId, peerId), so inserting an existing pair replaces its role.
  private final EntityInsertionAdapter<GroupMember> __insertionAdapterOfGroupMember;

  // One DELETE reused across calls: acquire hands out the cached compiled statement, or a fresh
  // one while the cached one is in use, and release gives it back.
  private final SharedSQLiteStatement __preparedStmtOfDeleteGroup;

  // Deletes at most one row, because group_members is keyed on the (groupId, peerId) pair that
  // both conditions match.
  private final SharedSQLiteStatement __preparedStmtOfRemoveMember;

  // Changes a single column, unlike insertGroup, which rewrites all eight.
  private final SharedSQLiteStatement __preparedStmtOfUpdateAutoDelete;

  // Nothing is compiled here. Each SQL text is compiled from its createQuery the first time its
  // statement is acquired, and the compiled statement is then reused.
  public GroupDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupProfile = new EntityInsertionAdapter<GroupProfile>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The placeholder order must match the bind positions below, from 1 groupId to 8
        // autoDeleteMinutes. Adding a column means changing both.
        return "INSERT OR REPLACE INTO `group_profiles` (`groupId`,`name`,`groupAesKeyBase64`,`createdBy`,`createdAt`,`isChannel`,`description`,`autoDeleteMinutes`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GroupProfile entity) {
        // Every text field is bound with bindString, which throws on null, so none of these
        // columns can be written as NULL through this adapter.
        statement.bindString(1, entity.getGroupId());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getGroupAesKeyBase64());
        statement.bindString(4, entity.getCreatedBy());
        statement.bindLong(5, entity.getCreatedAt());
        // SQLite has no boolean type, so true is stored as 1 and false as 0. __readGroupProfiles
        // turns any non-zero value back into true.
        final int _tmp = entity.isChannel() ? 1 : 0;
        statement.bindLong(6, _tmp);
        statement.bindString(7, entity.getDescription());
        // The int is widened to long for bindLong; for example, 60 is stored as the integer 60.
        statement.bindLong(8, entity.getAutoDeleteMinutes());
      }
    };
    this.__insertionAdapterOfGroupMember = new EntityInsertionAdapter<GroupMember>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Three placeholders, bound in this order: groupId, peerId, role.
        return "INSERT OR REPLACE INTO `group_members` (`groupId`,`peerId`,`role`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GroupMember entity) {
        statement.bindString(1, entity.getGroupId());
        statement.bindString(2, entity.getPeerId());
        statement.bindString(3, entity.getRole());
      }
    };
    this.__preparedStmtOfDeleteGroup = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only the profile row goes. The group's rows in group_members are not touched by this
        // statement.
        final String _query = "DELETE FROM group_profiles WHERE groupId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveMember = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // If the pair is absent, the delete matches nothing and no error is raised.
        final String _query = "DELETE FROM group_members WHERE groupId = ? AND peerId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAutoDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // minutes is bound first because it comes first in the SQL, ahead of the WHERE key.
        final String _query = "UPDATE group_profiles SET autoDeleteMinutes = ? WHERE groupId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertGroup(final GroupProfile group) {
    // Fails fast when this blocking call comes from coroutine code inside a suspending Room
    // transaction whose connection this thread does not hold.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the
      // finally block rolls the write back.
      __insertionAdapterOfGroupProfile.insert(group);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertMember(final GroupMember member) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same begin, succeed and end pattern as insertGroup, so a failed insert leaves
      // group_members unchanged.
      __insertionAdapterOfGroupMember.insert(member);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteGroup(final String groupId) {
    __db.assertNotSuspendingTransaction();
    // The id is bound before the transaction starts. The outer try/finally returns the statement
    // to its shared slot even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteGroup.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, groupId);
    try {
      __db.beginTransaction();
      try {
        // The affected-row count is discarded, so deleting an unknown groupId succeeds quietly
        // with zero rows.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteGroup.release(_stmt);
    }
  }

  @Override
  public void removeMember(final String groupId, final String peerId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveMember.acquire();
    int _argIndex = 1;
    // Positions follow the SQL text, with 1 as groupId and 2 as peerId. Swapping them would look
    // the peer id up as a group id.
    _stmt.bindString(_argIndex, groupId);
    _argIndex = 2;
    _stmt.bindString(_argIndex, peerId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfRemoveMember.release(_stmt);
    }
  }

  // minutes fills position 1 and groupId position 2, in the order the SQL names them.
  @Override
  public void updateAutoDelete(final String groupId, final int minutes) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAutoDelete.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, minutes);
    _argIndex = 2;
    _stmt.bindString(_argIndex, groupId);
    try {
      __db.beginTransaction();
      try {
        // A groupId with no row updates nothing and raises no error.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateAutoDelete.release(_stmt);
    }
  }

  // Cold Flow: runs the query when collected and again after each write to group_profiles. The
  // query object is reused on every run and released only when the Callable is reclaimed.
  @Override
  public Flow<List<GroupProfile>> getAllGroupsFlow() {
    final String _sql = "SELECT * FROM group_profiles ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the query runs outside a transaction. Only writes to group_profiles re-trigger
    // it, so a change that touches group_members alone does not re-emit this list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"group_profiles"}, new Callable<List<GroupProfile>>() {
      @Override
      @NonNull
      public List<GroupProfile> call() throws Exception {
        // Each run opens a fresh cursor and closes it in the finally block, while the shared query
        // object stays bound for the next run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return __readGroupProfiles(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<GroupProfile> getAllGroupsSync() {
    final String _sql = "SELECT * FROM group_profiles ORDER BY createdAt DESC";
    // Unlike the Flow version, the pooled query is taken and released within this one call, in the
    // finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Rows come back with the newest createdAt first. Rows with equal createdAt come back in
      // whatever order SQLite yields them.
      return __readGroupProfiles(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns null when no row has that groupId.
  @Override
  public GroupProfile getGroup(final String groupId) {
    final String _sql = "SELECT * FROM group_profiles WHERE groupId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // groupId fills the single slot reserved by acquire(_sql, 1).
    _statement.bindString(_argIndex, groupId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The shared reader always builds a list. LIMIT 1 keeps it at zero or one element, so
      // element 0 is the only candidate.
      final List<GroupProfile> _rows = __readGroupProfiles(_cursor);
      final GroupProfile _result;
      if (_rows.isEmpty()) {
        _result = null;
      } else {
        _result = _rows.get(0);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Flow<List<GroupMember>> getGroupMembersFlow(final String groupId) {
    final String _sql = "SELECT * FROM group_members WHERE groupId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // groupId is bound once, when the Flow is created, so the Flow stays tied to this group.
    // Observing another group needs a new call.
    _statement.bindString(_argIndex, groupId);
    // A write to group_members for any group re-runs the query, so collectors may receive the same
    // list again.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"group_members"}, new Callable<List<GroupMember>>() {
      @Override
      @NonNull
      public List<GroupMember> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return __readGroupMembers(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Gives the pooled query back only when the Callable is garbage-collected, because the
        // Flow may run the query many times before that.
        _statement.release();
      }
    });
  }

  @Override
  public List<GroupMember> getGroupMembersSync(final String groupId) {
    final String _sql = "SELECT * FROM group_members WHERE groupId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The group id is bound before the query runs, and the finally block below releases the query
    // after one read.
    _statement.bindString(_argIndex, groupId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return __readGroupMembers(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks the column indices up once, then maps every remaining row; a missing column throws
  // before any row is read.
  private List<GroupProfile> __readGroupProfiles(@NonNull final Cursor _cursor) {
    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfGroupAesKeyBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "groupAesKeyBase64");
    final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
    final int _cursorIndexOfIsChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "isChannel");
    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
    final int _cursorIndexOfAutoDeleteMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "autoDeleteMinutes");
    // getCount sizes the list up front. The cursor starts before the first row, so moveToNext
    // visits every row exactly once.
    final List<GroupProfile> _result = new ArrayList<GroupProfile>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final GroupProfile _item;
      final String _tmpGroupId;
      _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
      final String _tmpName;
      _tmpName = _cursor.getString(_cursorIndexOfName);
      final String _tmpGroupAesKeyBase64;
      _tmpGroupAesKeyBase64 = _cursor.getString(_cursorIndexOfGroupAesKeyBase64);
      final String _tmpCreatedBy;
      _tmpCreatedBy = _cursor.getString(_cursorIndexOfCreatedBy);
      final long _tmpCreatedAt;
      _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
      final boolean _tmpIsChannel;
      final int _tmp;
      _tmp = _cursor.getInt(_cursorIndexOfIsChannel);
      _tmpIsChannel = _tmp != 0;
      final String _tmpDescription;
      _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
      final int _tmpAutoDeleteMinutes;
      _tmpAutoDeleteMinutes = _cursor.getInt(_cursorIndexOfAutoDeleteMinutes);
      // The arguments follow GroupProfile's constructor order, which has to stay in step with the
      // eight columns read above.
      _item = new GroupProfile(_tmpGroupId,_tmpName,_tmpGroupAesKeyBase64,_tmpCreatedBy,_tmpCreatedAt,_tmpIsChannel,_tmpDescription,_tmpAutoDeleteMinutes);
      _result.add(_item);
    }
    return _result;
  }

  // Same shape as __readGroupProfiles: it resolves the groupId, peerId and role columns once,
  // throwing if any is missing, then builds one GroupMember per row.
  private List<GroupMember> __readGroupMembers(@NonNull final Cursor _cursor) {
    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
    final int _cursorIndexOfPeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "peerId");
    final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
    // The list is sized from the row count. An empty cursor gives an empty list, never null.
    final List<GroupMember> _result = new ArrayList<GroupMember>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final GroupMember _item;
      final String _tmpGroupId;
      _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
      final String _tmpPeerId;
      _tmpPeerId = _cursor.getString(_cursorIndexOfPeerId);
      final String _tmpRole;
      _tmpRole = _cursor.getString(_cursorIndexOfRole);
      _item = new GroupMember(_tmpGroupId,_tmpPeerId,_tmpRole);
      _result.add(_item);
    }
    return _result;
  }

  // Every column maps to a String, long, int or boolean, so no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
