/*
 * Stores and reads peer profiles in the peer_profiles table through Room's SQLite layer. Writes go
 * through one insert-or-replace adapter and a set of single-purpose UPDATE and DELETE statements.
 * Each statement is built once in the constructor, bound on every call and run inside its own
 * transaction. Reads turn each row into a PeerProfile: they look up column indices once, then turn
 * stored 0/1 integers back into booleans. The list queries drop rows whose peerId starts with
 * P2PChat plus at least one more character, and they put pinned chats first; the list can be read
 * once or observed as a Flow that queries again after each change to the table.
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
 * Each instance is tied to the database passed to its constructor, and every statement it holds
 * runs only against that database.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PeerProfileDao_Impl implements PeerProfileDao {
  // Shared by every method: it opens and ends the transactions, runs the queries, and is the
  // source of the table invalidations the Flow reacts to.
  private final RoomDatabase __db;

  // Writes a whole PeerProfile row; the positions filled in bind must follow the column list in
  // createQuery one to one.
  private final EntityInsertionAdapter<PeerProfile> __insertionAdapterOfPeerProfile;

  // Sets status and lastSeen in one statement, so the two values change together.
  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePeerRole;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePeerFriend;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePeerBlocked;

  // Writes the blockedByPeer and lastMessageSentToBlocker columns together; isBlocked is set
  // separately, through __preparedStmtOfUpdatePeerBlocked.
  private final SharedSQLiteStatement __preparedStmtOfUpdateBlockedByPeer;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePeerBlockNotice;

  // Writes only lastMessageSentToBlocker and leaves blockedByPeer unchanged, unlike the statement
  // above.
  private final SharedSQLiteStatement __preparedStmtOfUpdatePeerLastMsgSent;

  // Sets isDeleted and deletedAt together while the row stays in the table, unlike
  // __preparedStmtOfDeletePeerProfile.
  private final SharedSQLiteStatement __preparedStmtOfUpdatePeerDeleted;

  private final SharedSQLiteStatement __preparedStmtOfUpdateChatExpiration;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePeerMyList;

  private final SharedSQLiteStatement __preparedStmtOfDeletePeerProfile;

  // Takes no parameters: it removes every row matching the same P2PChat pattern that the list
  // queries filter out.
  private final SharedSQLiteStatement __preparedStmtOfDeleteP2PChatDummyProfiles;

  // Bulk status change driven by a cutoff that the caller supplies and that is compared against
  // lastSeen.
  private final SharedSQLiteStatement __preparedStmtOfMarkStalePeersAsOffline;

  // Builds the insert adapter and every shared statement up front. At this point each one holds
  // only its SQL text. It is compiled against __db the first time it is acquired and then reused
  // by later calls.
  public PeerProfileDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPeerProfile = new EntityInsertionAdapter<PeerProfile>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes insert an upsert. A row that clashes on a unique key is deleted and the
        // new row is inserted, which in SQLite can give it a new rowid and so move it within the
        // rowid ordering the list queries use.
        return "INSERT OR REPLACE INTO `peer_profiles` (`peerId`,`name`,`publicKeyBase64`,`status`,`role`,`avatarPath`,`bio`,`country`,`socialLinks`,`isFriend`,`isBlocked`,`blockedByPeer`,`hasReceivedBlockNotice`,`lastMessageSentToBlocker`,`isDeleted`,`deletedAt`,`chatExpirationMinutes`,`lastSeen`,`lastKnownIp`,`lastKnownPort`,`isPinnedChat`,`isInMyList`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills positions 1 to 22 in the column order above. SQLite has no boolean type, so each
      // boolean is stored as 1 or 0; for example, isFriend true binds 1 at position 10.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PeerProfile entity) {
        statement.bindString(1, entity.getPeerId());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getPublicKeyBase64());
        statement.bindString(4, entity.getStatus());
        statement.bindString(5, entity.getRole());
        // avatarPath is the only column bound here as possibly NULL; bindString does not accept
        // null, so a missing path has to go through bindNull.
        if (entity.getAvatarPath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getAvatarPath());
        }
        statement.bindString(7, entity.getBio());
        statement.bindString(8, entity.getCountry());
        statement.bindString(9, entity.getSocialLinks());
        final int _tmp = entity.isFriend() ? 1 : 0;
        statement.bindLong(10, _tmp);
        final int _tmp_1 = entity.isBlocked() ? 1 : 0;
        statement.bindLong(11, _tmp_1);
        final int _tmp_2 = entity.getBlockedByPeer() ? 1 : 0;
        statement.bindLong(12, _tmp_2);
        final int _tmp_3 = entity.getHasReceivedBlockNotice() ? 1 : 0;
        statement.bindLong(13, _tmp_3);
        final int _tmp_4 = entity.getLastMessageSentToBlocker() ? 1 : 0;
        statement.bindLong(14, _tmp_4);
        final int _tmp_5 = entity.isDeleted() ? 1 : 0;
        statement.bindLong(15, _tmp_5);
        // deletedAt, chatExpirationMinutes and lastSeen are bound as plain numbers, with no unit
        // conversion; lastSeen is the value markStalePeersAsOffline compares against its
        // threshold.
        statement.bindLong(16, entity.getDeletedAt());
        statement.bindLong(17, entity.getChatExpirationMinutes());
        statement.bindLong(18, entity.getLastSeen());
        statement.bindString(19, entity.getLastKnownIp());
        statement.bindLong(20, entity.getLastKnownPort());
        final int _tmp_6 = entity.isPinnedChat() ? 1 : 0;
        statement.bindLong(21, _tmp_6);
        final int _tmp_7 = entity.isInMyList() ? 1 : 0;
        statement.bindLong(22, _tmp_7);
      }
    };
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE peer_profiles SET status = ?, lastSeen = ? WHERE peerId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePeerRole = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE peer_profiles SET role = ? WHERE peerId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePeerFriend = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE peer_profiles SET isFriend = ? WHERE peerId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePeerBlocked = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE peer_profiles SET isBlocked = ? WHERE peerId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateBlockedByPeer = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE peer_profiles SET blockedByPeer = ?, lastMessageSentToBlocker = ? WHERE peerId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePeerBlockNotice = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE peer_profiles SET hasReceivedBlockNotice = ? WHERE peerId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePeerLastMsgSent = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE peer_profiles SET lastMessageSentToBlocker = ? WHERE peerId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePeerDeleted = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE peer_profiles SET isDeleted = ?, deletedAt = ? WHERE peerId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateChatExpiration = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE peer_profiles SET chatExpirationMinutes = ? WHERE peerId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePeerMyList = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE peer_profiles SET isInMyList = ? WHERE peerId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeletePeerProfile = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM peer_profiles WHERE peerId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteP2PChatDummyProfiles = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // In LIKE, _ matches any single character and % matches any run of characters, so
        // P2PChat_1 and P2PChatX both match while P2PChat alone does not. SQLite's LIKE also
        // ignores ASCII case by default.
        final String _query = "DELETE FROM peer_profiles WHERE peerId LIKE 'P2PChat_%'";
        return _query;
      }
    };
    this.__preparedStmtOfMarkStalePeersAsOffline = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Worked example with ? = 1000: a row with lastSeen 900 and any status other than OFFLINE
        // becomes OFFLINE. A row with lastSeen 1000 is left alone because the comparison is
        // strict, and rows already OFFLINE are skipped rather than rewritten.
        final String _query = "UPDATE peer_profiles SET status = 'OFFLINE' WHERE lastSeen < ? AND status != 'OFFLINE'";
        return _query;
      }
    };
  }

  // Runs the adapter inside a transaction, so the row is committed only if
  // setTransactionSuccessful is reached. If the insert throws, endTransaction in the finally block
  // rolls the transaction back. The assertion first makes Room reject this blocking call when it
  // is made from inside a suspending transaction.
  @Override
  public void insert(final PeerProfile peer) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPeerProfile.insert(peer);
      // Without this line, endTransaction would roll back even an insert that succeeded.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Binds status, lastSeen and peerId to positions 1 to 3 in the order the SQL lists them, then
  // runs the update in its own transaction. An unknown peerId simply updates zero rows, because
  // the count from executeUpdateDelete is discarded. The outer finally releases the shared
  // statement even if the update or the commit throws.
  @Override
  public void updateStatus(final String peerId, final String status, final long lastSeen) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, status);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, lastSeen);
    _argIndex = 3;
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
      __preparedStmtOfUpdateStatus.release(_stmt);
    }
  }

  // Follows the same acquire, bind, transact and release sequence as updateStatus; here newRole
  // fills position 1 and peerId position 2.
  @Override
  public void updatePeerRole(final String peerId, final String newRole) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePeerRole.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, newRole);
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
      __preparedStmtOfUpdatePeerRole.release(_stmt);
    }
  }

  // isFriend is written as 1 or 0, which matches how the read paths decode it with != 0.
  @Override
  public void updatePeerFriend(final String peerId, final boolean isFriend) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePeerFriend.acquire();
    int _argIndex = 1;
    final int _tmp = isFriend ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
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
      __preparedStmtOfUpdatePeerFriend.release(_stmt);
    }
  }

  // Changes only isBlocked; blockedByPeer and the notice flags have their own methods. A caller
  // changing several block-related flags therefore makes several calls, and each one is committed
  // on its own.
  @Override
  public void updatePeerBlocked(final String peerId, final boolean isBlocked) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePeerBlocked.acquire();
    int _argIndex = 1;
    final int _tmp = isBlocked ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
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
      __preparedStmtOfUpdatePeerBlocked.release(_stmt);
    }
  }

  // Writes blockedByPeer at position 1 and lastMessageSentToBlocker at position 2 in one
  // transaction, so both flags change together. For example, (peerId, true, false) leaves the row
  // holding 1 and 0.
  @Override
  public void updateBlockedByPeer(final String peerId, final boolean blockedByPeer,
      final boolean lastMessageSentToBlocker) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBlockedByPeer.acquire();
    int _argIndex = 1;
    final int _tmp = blockedByPeer ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    final int _tmp_1 = lastMessageSentToBlocker ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_1);
    _argIndex = 3;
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
      __preparedStmtOfUpdateBlockedByPeer.release(_stmt);
    }
  }

  // Sets hasReceivedBlockNotice only; the row must already exist, because an UPDATE never creates
  // one.
  @Override
  public void updatePeerBlockNotice(final String peerId, final boolean hasReceivedBlockNotice) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePeerBlockNotice.acquire();
    int _argIndex = 1;
    final int _tmp = hasReceivedBlockNotice ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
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
      __preparedStmtOfUpdatePeerBlockNotice.release(_stmt);
    }
  }

  // Writes lastMessageSentToBlocker alone; use updateBlockedByPeer when blockedByPeer must
  // change in the same commit.
  @Override
  public void updatePeerLastMsgSent(final String peerId, final boolean lastMessageSentToBlocker) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePeerLastMsgSent.acquire();
    int _argIndex = 1;
    final int _tmp = lastMessageSentToBlocker ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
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
      __preparedStmtOfUpdatePeerLastMsgSent.release(_stmt);
    }
  }

  // Marks the profile deleted at the given deletedAt but keeps the row. It therefore still appears
  // in getAllPeersFlow, getAllPeersSync and getPeer, none of which filters on isDeleted. Passing
  // false still stores the deletedAt value given.
  @Override
  public void updatePeerDeleted(final String peerId, final boolean isDeleted,
      final long deletedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePeerDeleted.acquire();
    int _argIndex = 1;
    final int _tmp = isDeleted ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, deletedAt);
    _argIndex = 3;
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
      __preparedStmtOfUpdatePeerDeleted.release(_stmt);
    }
  }

  // minutes is stored exactly as given; nothing here checks its range, so zero or negative values
  // are written unchanged.
  @Override
  public void updateChatExpiration(final String peerId, final int minutes) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateChatExpiration.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, minutes);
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
      __preparedStmtOfUpdateChatExpiration.release(_stmt);
    }
  }

  // isInMyList becomes 1 or 0; this column plays no part in the list ordering, which uses only
  // isPinnedChat and rowid.
  @Override
  public void updatePeerMyList(final String peerId, final boolean isInMyList) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePeerMyList.acquire();
    int _argIndex = 1;
    final int _tmp = isInMyList ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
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
      __preparedStmtOfUpdatePeerMyList.release(_stmt);
    }
  }

  // Removes the row entirely, unlike updatePeerDeleted; a later getPeer for the same id returns
  // null.
  @Override
  public void deletePeerProfile(final String peerId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePeerProfile.acquire();
    int _argIndex = 1;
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
      __preparedStmtOfDeletePeerProfile.release(_stmt);
    }
  }

  // Nothing is bound because the pattern is fixed in the SQL. The call still goes through the
  // shared statement, so repeated calls reuse one compiled statement.
  @Override
  public void deleteP2PChatDummyProfiles() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteP2PChatDummyProfiles.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteP2PChatDummyProfiles.release(_stmt);
    }
  }

  // thresholdMs is the absolute cutoff compared against lastSeen, because the SQL does no
  // arithmetic with the current time. With 0 or a negative value, a row changes only if its stored
  // lastSeen is below that value.
  @Override
  public void markStalePeersAsOffline(final long thresholdMs) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkStalePeersAsOffline.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, thresholdMs);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfMarkStalePeersAsOffline.release(_stmt);
    }
  }

  // Returns a cold Flow. Room runs the Callable when the Flow is collected, and runs it again
  // whenever a write through __db invalidates peer_profiles, emitting a fresh list each time. The
  // same RoomSQLiteQuery is reused on every run, so it cannot be released after one query.
  @Override
  public Flow<List<PeerProfile>> getAllPeersFlow() {
    // Pinned chats (isPinnedChat 1) come first, and within each group rows follow rowid. For
    // example, rows A (rowid 1, unpinned), B (2, pinned) and C (3, unpinned) come out as B, A, C.
    final String _sql = "SELECT * FROM peer_profiles WHERE peerId NOT LIKE 'P2PChat_%' ORDER BY isPinnedChat DESC, rowid ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the query runs outside a transaction; the array of table names is what Room's
    // invalidation tracker watches to decide when to run the query again.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"peer_profiles"}, new Callable<List<PeerProfile>>() {
      @Override
      @NonNull
      public List<PeerProfile> call() throws Exception {
        // false skips copying the cursor into memory, and null passes no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indices are looked up once per run, before the loop, so a missing column throws here
          // instead of partway through the rows.
          final int _cursorIndexOfPeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "peerId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPublicKeyBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKeyBase64");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
          final int _cursorIndexOfAvatarPath = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarPath");
          final int _cursorIndexOfBio = CursorUtil.getColumnIndexOrThrow(_cursor, "bio");
          final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
          final int _cursorIndexOfSocialLinks = CursorUtil.getColumnIndexOrThrow(_cursor, "socialLinks");
          final int _cursorIndexOfIsFriend = CursorUtil.getColumnIndexOrThrow(_cursor, "isFriend");
          final int _cursorIndexOfIsBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
          final int _cursorIndexOfBlockedByPeer = CursorUtil.getColumnIndexOrThrow(_cursor, "blockedByPeer");
          final int _cursorIndexOfHasReceivedBlockNotice = CursorUtil.getColumnIndexOrThrow(_cursor, "hasReceivedBlockNotice");
          final int _cursorIndexOfLastMessageSentToBlocker = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageSentToBlocker");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
          final int _cursorIndexOfChatExpirationMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "chatExpirationMinutes");
          final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen");
          final int _cursorIndexOfLastKnownIp = CursorUtil.getColumnIndexOrThrow(_cursor, "lastKnownIp");
          final int _cursorIndexOfLastKnownPort = CursorUtil.getColumnIndexOrThrow(_cursor, "lastKnownPort");
          final int _cursorIndexOfIsPinnedChat = CursorUtil.getColumnIndexOrThrow(_cursor, "isPinnedChat");
          final int _cursorIndexOfIsInMyList = CursorUtil.getColumnIndexOrThrow(_cursor, "isInMyList");
          // The list is presized to the row count; an empty table yields an empty list, never
          // null.
          final List<PeerProfile> _result = new ArrayList<PeerProfile>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PeerProfile _item;
            final String _tmpPeerId;
            _tmpPeerId = _cursor.getString(_cursorIndexOfPeerId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPublicKeyBase64;
            _tmpPublicKeyBase64 = _cursor.getString(_cursorIndexOfPublicKeyBase64);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpRole;
            _tmpRole = _cursor.getString(_cursorIndexOfRole);
            final String _tmpAvatarPath;
            // A NULL avatarPath becomes a null string; the other text columns are read with
            // getString directly.
            if (_cursor.isNull(_cursorIndexOfAvatarPath)) {
              _tmpAvatarPath = null;
            } else {
              _tmpAvatarPath = _cursor.getString(_cursorIndexOfAvatarPath);
            }
            final String _tmpBio;
            _tmpBio = _cursor.getString(_cursorIndexOfBio);
            final String _tmpCountry;
            _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
            final String _tmpSocialLinks;
            _tmpSocialLinks = _cursor.getString(_cursorIndexOfSocialLinks);
            final boolean _tmpIsFriend;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFriend);
            // Any non-zero integer counts as true, so only 0 reads back as false.
            _tmpIsFriend = _tmp != 0;
            final boolean _tmpIsBlocked;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsBlocked);
            _tmpIsBlocked = _tmp_1 != 0;
            final boolean _tmpBlockedByPeer;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfBlockedByPeer);
            _tmpBlockedByPeer = _tmp_2 != 0;
            final boolean _tmpHasReceivedBlockNotice;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfHasReceivedBlockNotice);
            _tmpHasReceivedBlockNotice = _tmp_3 != 0;
            final boolean _tmpLastMessageSentToBlocker;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfLastMessageSentToBlocker);
            _tmpLastMessageSentToBlocker = _tmp_4 != 0;
            final boolean _tmpIsDeleted;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp_5 != 0;
            final long _tmpDeletedAt;
            _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
            final int _tmpChatExpirationMinutes;
            _tmpChatExpirationMinutes = _cursor.getInt(_cursorIndexOfChatExpirationMinutes);
            final long _tmpLastSeen;
            _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
            final String _tmpLastKnownIp;
            _tmpLastKnownIp = _cursor.getString(_cursorIndexOfLastKnownIp);
            final int _tmpLastKnownPort;
            _tmpLastKnownPort = _cursor.getInt(_cursorIndexOfLastKnownPort);
            final boolean _tmpIsPinnedChat;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfIsPinnedChat);
            _tmpIsPinnedChat = _tmp_6 != 0;
            final boolean _tmpIsInMyList;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfIsInMyList);
            _tmpIsInMyList = _tmp_7 != 0;
            // Values are passed by position, in the same order as the columns of the insert
            // statement. Reordering either side would silently swap fields whose types match.
            _item = new PeerProfile(_tmpPeerId,_tmpName,_tmpPublicKeyBase64,_tmpStatus,_tmpRole,_tmpAvatarPath,_tmpBio,_tmpCountry,_tmpSocialLinks,_tmpIsFriend,_tmpIsBlocked,_tmpBlockedByPeer,_tmpHasReceivedBlockNotice,_tmpLastMessageSentToBlocker,_tmpIsDeleted,_tmpDeletedAt,_tmpChatExpirationMinutes,_tmpLastSeen,_tmpLastKnownIp,_tmpLastKnownPort,_tmpIsPinnedChat,_tmpIsInMyList);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor in finally frees it even if mapping throws; the query object stays
          // alive for the next run.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // finalize runs when the garbage collector reclaims the Callable, and only then does the
        // query object go back to Room's pool.
        _statement.release();
      }
    });
  }

  // Uses the same query and mapping as getAllPeersFlow but runs once on the calling thread. Unlike
  // the Flow, it releases its query in finally as soon as the list is built.
  @Override
  public List<PeerProfile> getAllPeersSync() {
    final String _sql = "SELECT * FROM peer_profiles WHERE peerId NOT LIKE 'P2PChat_%' ORDER BY isPinnedChat DESC, rowid ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "peerId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPublicKeyBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKeyBase64");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
      final int _cursorIndexOfAvatarPath = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarPath");
      final int _cursorIndexOfBio = CursorUtil.getColumnIndexOrThrow(_cursor, "bio");
      final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
      final int _cursorIndexOfSocialLinks = CursorUtil.getColumnIndexOrThrow(_cursor, "socialLinks");
      final int _cursorIndexOfIsFriend = CursorUtil.getColumnIndexOrThrow(_cursor, "isFriend");
      final int _cursorIndexOfIsBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
      final int _cursorIndexOfBlockedByPeer = CursorUtil.getColumnIndexOrThrow(_cursor, "blockedByPeer");
      final int _cursorIndexOfHasReceivedBlockNotice = CursorUtil.getColumnIndexOrThrow(_cursor, "hasReceivedBlockNotice");
      final int _cursorIndexOfLastMessageSentToBlocker = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageSentToBlocker");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
      final int _cursorIndexOfChatExpirationMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "chatExpirationMinutes");
      final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen");
      final int _cursorIndexOfLastKnownIp = CursorUtil.getColumnIndexOrThrow(_cursor, "lastKnownIp");
      final int _cursorIndexOfLastKnownPort = CursorUtil.getColumnIndexOrThrow(_cursor, "lastKnownPort");
      final int _cursorIndexOfIsPinnedChat = CursorUtil.getColumnIndexOrThrow(_cursor, "isPinnedChat");
      final int _cursorIndexOfIsInMyList = CursorUtil.getColumnIndexOrThrow(_cursor, "isInMyList");
      final List<PeerProfile> _result = new ArrayList<PeerProfile>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PeerProfile _item;
        final String _tmpPeerId;
        _tmpPeerId = _cursor.getString(_cursorIndexOfPeerId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpPublicKeyBase64;
        _tmpPublicKeyBase64 = _cursor.getString(_cursorIndexOfPublicKeyBase64);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final String _tmpRole;
        _tmpRole = _cursor.getString(_cursorIndexOfRole);
        final String _tmpAvatarPath;
        if (_cursor.isNull(_cursorIndexOfAvatarPath)) {
          _tmpAvatarPath = null;
        } else {
          _tmpAvatarPath = _cursor.getString(_cursorIndexOfAvatarPath);
        }
        final String _tmpBio;
        _tmpBio = _cursor.getString(_cursorIndexOfBio);
        final String _tmpCountry;
        _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
        final String _tmpSocialLinks;
        _tmpSocialLinks = _cursor.getString(_cursorIndexOfSocialLinks);
        final boolean _tmpIsFriend;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsFriend);
        _tmpIsFriend = _tmp != 0;
        final boolean _tmpIsBlocked;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsBlocked);
        _tmpIsBlocked = _tmp_1 != 0;
        final boolean _tmpBlockedByPeer;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfBlockedByPeer);
        _tmpBlockedByPeer = _tmp_2 != 0;
        final boolean _tmpHasReceivedBlockNotice;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHasReceivedBlockNotice);
        _tmpHasReceivedBlockNotice = _tmp_3 != 0;
        final boolean _tmpLastMessageSentToBlocker;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfLastMessageSentToBlocker);
        _tmpLastMessageSentToBlocker = _tmp_4 != 0;
        final boolean _tmpIsDeleted;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_5 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        final int _tmpChatExpirationMinutes;
        _tmpChatExpirationMinutes = _cursor.getInt(_cursorIndexOfChatExpirationMinutes);
        final long _tmpLastSeen;
        _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
        final String _tmpLastKnownIp;
        _tmpLastKnownIp = _cursor.getString(_cursorIndexOfLastKnownIp);
        final int _tmpLastKnownPort;
        _tmpLastKnownPort = _cursor.getInt(_cursorIndexOfLastKnownPort);
        final boolean _tmpIsPinnedChat;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsPinnedChat);
        _tmpIsPinnedChat = _tmp_6 != 0;
        final boolean _tmpIsInMyList;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfIsInMyList);
        _tmpIsInMyList = _tmp_7 != 0;
        _item = new PeerProfile(_tmpPeerId,_tmpName,_tmpPublicKeyBase64,_tmpStatus,_tmpRole,_tmpAvatarPath,_tmpBio,_tmpCountry,_tmpSocialLinks,_tmpIsFriend,_tmpIsBlocked,_tmpBlockedByPeer,_tmpHasReceivedBlockNotice,_tmpLastMessageSentToBlocker,_tmpIsDeleted,_tmpDeletedAt,_tmpChatExpirationMinutes,_tmpLastSeen,_tmpLastKnownIp,_tmpLastKnownPort,_tmpIsPinnedChat,_tmpIsInMyList);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The query is released after the cursor is closed because the query object is pooled and
      // may be handed to another caller.
      _statement.release();
    }
  }

  // Looks up one profile by exact peerId and returns null when no row matches. Unlike the list
  // queries, it does not exclude P2PChat ids, so it can also return those rows.
  @Override
  public PeerProfile getPeer(final String peerId) {
    // LIMIT 1 together with moveToFirst means at most one row is read.
    final String _sql = "SELECT * FROM peer_profiles WHERE peerId = ? LIMIT 1";
    // The 1 reserves one argument slot for the peerId bound below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, peerId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "peerId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPublicKeyBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKeyBase64");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
      final int _cursorIndexOfAvatarPath = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarPath");
      final int _cursorIndexOfBio = CursorUtil.getColumnIndexOrThrow(_cursor, "bio");
      final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
      final int _cursorIndexOfSocialLinks = CursorUtil.getColumnIndexOrThrow(_cursor, "socialLinks");
      final int _cursorIndexOfIsFriend = CursorUtil.getColumnIndexOrThrow(_cursor, "isFriend");
      final int _cursorIndexOfIsBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
      final int _cursorIndexOfBlockedByPeer = CursorUtil.getColumnIndexOrThrow(_cursor, "blockedByPeer");
      final int _cursorIndexOfHasReceivedBlockNotice = CursorUtil.getColumnIndexOrThrow(_cursor, "hasReceivedBlockNotice");
      final int _cursorIndexOfLastMessageSentToBlocker = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageSentToBlocker");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
      final int _cursorIndexOfChatExpirationMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "chatExpirationMinutes");
      final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen");
      final int _cursorIndexOfLastKnownIp = CursorUtil.getColumnIndexOrThrow(_cursor, "lastKnownIp");
      final int _cursorIndexOfLastKnownPort = CursorUtil.getColumnIndexOrThrow(_cursor, "lastKnownPort");
      final int _cursorIndexOfIsPinnedChat = CursorUtil.getColumnIndexOrThrow(_cursor, "isPinnedChat");
      final int _cursorIndexOfIsInMyList = CursorUtil.getColumnIndexOrThrow(_cursor, "isInMyList");
      final PeerProfile _result;
      // moveToFirst returns false on an empty result, which leads to the null return.
      if (_cursor.moveToFirst()) {
        final String _tmpPeerId;
        _tmpPeerId = _cursor.getString(_cursorIndexOfPeerId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpPublicKeyBase64;
        _tmpPublicKeyBase64 = _cursor.getString(_cursorIndexOfPublicKeyBase64);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final String _tmpRole;
        _tmpRole = _cursor.getString(_cursorIndexOfRole);
        final String _tmpAvatarPath;
        if (_cursor.isNull(_cursorIndexOfAvatarPath)) {
          _tmpAvatarPath = null;
        } else {
          _tmpAvatarPath = _cursor.getString(_cursorIndexOfAvatarPath);
        }
        final String _tmpBio;
        _tmpBio = _cursor.getString(_cursorIndexOfBio);
        final String _tmpCountry;
        _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
        final String _tmpSocialLinks;
        _tmpSocialLinks = _cursor.getString(_cursorIndexOfSocialLinks);
        final boolean _tmpIsFriend;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsFriend);
        _tmpIsFriend = _tmp != 0;
        final boolean _tmpIsBlocked;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsBlocked);
        _tmpIsBlocked = _tmp_1 != 0;
        final boolean _tmpBlockedByPeer;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfBlockedByPeer);
        _tmpBlockedByPeer = _tmp_2 != 0;
        final boolean _tmpHasReceivedBlockNotice;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHasReceivedBlockNotice);
        _tmpHasReceivedBlockNotice = _tmp_3 != 0;
        final boolean _tmpLastMessageSentToBlocker;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfLastMessageSentToBlocker);
        _tmpLastMessageSentToBlocker = _tmp_4 != 0;
        final boolean _tmpIsDeleted;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_5 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        final int _tmpChatExpirationMinutes;
        _tmpChatExpirationMinutes = _cursor.getInt(_cursorIndexOfChatExpirationMinutes);
        final long _tmpLastSeen;
        _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
        final String _tmpLastKnownIp;
        _tmpLastKnownIp = _cursor.getString(_cursorIndexOfLastKnownIp);
        final int _tmpLastKnownPort;
        _tmpLastKnownPort = _cursor.getInt(_cursorIndexOfLastKnownPort);
        final boolean _tmpIsPinnedChat;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsPinnedChat);
        _tmpIsPinnedChat = _tmp_6 != 0;
        final boolean _tmpIsInMyList;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfIsInMyList);
        _tmpIsInMyList = _tmp_7 != 0;
        _result = new PeerProfile(_tmpPeerId,_tmpName,_tmpPublicKeyBase64,_tmpStatus,_tmpRole,_tmpAvatarPath,_tmpBio,_tmpCountry,_tmpSocialLinks,_tmpIsFriend,_tmpIsBlocked,_tmpBlockedByPeer,_tmpHasReceivedBlockNotice,_tmpLastMessageSentToBlocker,_tmpIsDeleted,_tmpDeletedAt,_tmpChatExpirationMinutes,_tmpLastSeen,_tmpLastKnownIp,_tmpLastKnownPort,_tmpIsPinnedChat,_tmpIsInMyList);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list: every column maps to a String, long, int or boolean that binds
  // directly, so no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
