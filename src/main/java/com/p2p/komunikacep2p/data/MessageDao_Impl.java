/*
 * Stores and reads chat messages in the messages table through Room's SQLite layer, running the SQL
 * that MessageDao declares. Some columns are named differently from Message's fields: messageId
 * holds id, text holds content and translatedText holds translatedContent. A message without expiry
 * is stored with expiresAt 0, which the queries' "expiresAt = 0" keeps, and is read back as null.
 * markMessageAsRead writes status 2, which reads back as "READ"; the isRead column is kept by
 * triggers (see AppDatabase_Impl) so the unread counts follow status. transcribedText,
 * senderFakeName and senderFakeHandle exist only for the search query and stay null here.
 */
package com.p2p.komunikacep2p.data;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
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
public final class MessageDao_Impl implements MessageDao {
  // Every adapter, shared statement and query below runs against this database.
  private final RoomDatabase __db;

  // SQLite's REPLACE deletes a row that collides on a unique key and then inserts the new one.
  // Columns left out of the 17 listed, such as the search-only ones, therefore fall back to their
  // defaults on a re-insert.
  private final EntityInsertionAdapter<Message> __insertionAdapterOfMessage;

  // Rewrites every Message column of the row with the same messageId; the search-only columns keep
  // their values.
  private final EntityDeletionOrUpdateAdapter<Message> __updateAdapterOfMessage;

  // Has no placeholders and clears the whole table in one statement.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllMessages;

  // Matches both directions of a one-to-one chat. With no groupId condition, group rows that the
  // peer sent are removed as well.
  private final SharedSQLiteStatement __preparedStmtOfClearChatWithPeer;

  private final SharedSQLiteStatement __preparedStmtOfMarkMessageAsRead;

  private final SharedSQLiteStatement __preparedStmtOfDeleteMessageById;

  // Holds the cutoff delete. Its rule and boundary case are spelled out where its SQL is written.
  private final SharedSQLiteStatement __preparedStmtOfDeleteExpiredMessages;

  private final SharedSQLiteStatement __preparedStmtOfUpdateMessagePinned;

  private final SharedSQLiteStatement __preparedStmtOfUpdateTranslation;

  // Both of its slots receive the same id.
  private final SharedSQLiteStatement __preparedStmtOfClearGroupMessages;

  public MessageDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessage = new EntityInsertionAdapter<Message>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `messages` (`messageId`,`senderId`,`receiverId`,`text`,`timestamp`,`isFromMe`,`type`,`status`,`fileName`,`expiresAt`,`scheduledAt`,`groupId`,`translatedText`,`isPinned`,`reaction`,`replyToText`,`replyToMediaUrl`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Message entity) {
        // The update adapter uses the same helper, so both write positions 1 to 17 identically.
        __bindMessage(statement, entity);
      }
    };
    this.__updateAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint failure undo just this statement. The WHERE slot is bound to
        // the same id as position 1, so an update never changes a row's key.
        return "UPDATE OR ABORT `messages` SET `messageId` = ?,`senderId` = ?,`receiverId` = ?,`text` = ?,`timestamp` = ?,`isFromMe` = ?,`type` = ?,`status` = ?,`fileName` = ?,`expiresAt` = ?,`scheduledAt` = ?,`groupId` = ?,`translatedText` = ?,`isPinned` = ?,`reaction` = ?,`replyToText` = ?,`replyToMediaUrl` = ? WHERE `messageId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Message entity) {
        __bindMessage(statement, entity);
        // Position 18 is the WHERE key and repeats the id written at position 1.
        statement.bindString(18, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAllMessages = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM messages";
        return _query;
      }
    };
    this.__preparedStmtOfClearChatWithPeer = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM messages WHERE (senderId = ? OR receiverId = ?)";
        return _query;
      }
    };
    this.__preparedStmtOfMarkMessageAsRead = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The column has TEXT affinity, so the 2 is stored as the text '2'.
        final String _query = "UPDATE messages SET status = 2 WHERE messageId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteMessageById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM messages WHERE messageId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteExpiredMessages = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // expiresAt > 0 keeps never-expiring rows out, and a row whose expiresAt equals now is
        // deleted. For example, with expiresAt 1000 and now 1000 the row goes, and the reads with
        // now 1000 already hide it because 1000 > 1000 is false.
        final String _query = "DELETE FROM messages WHERE expiresAt > 0 AND expiresAt <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateMessagePinned = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Receives 1 or 0 from updateMessagePinned, the same encoding __bindMessage uses.
        final String _query = "UPDATE messages SET isPinned = ? WHERE messageId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateTranslation = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE messages SET translatedText = ? WHERE messageId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearGroupMessages = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Matches rows of the group and also any row whose senderId equals the bound id, because
        // clearGroupMessages binds the groupId into both slots.
        final String _query = "DELETE FROM messages WHERE groupId = ? OR senderId = ?";
        return _query;
      }
    };
  }

  // Fills positions 1 to 17 in the column order of the INSERT. Booleans are stored as 1 or 0, and
  // a null expiresAt as 0, the value the queries treat as "never expires".
  private static void __bindMessage(@NonNull final SupportSQLiteStatement statement,
      @NonNull final Message entity) {
    // id, sender, receiver, content, type and status go through bindString, which rejects null, so
    // these fields must be present. Every nullable field uses __bindNullableString or an explicit
    // bindNull.
    statement.bindString(1, entity.getId());
    statement.bindString(2, entity.getSenderId());
    statement.bindString(3, entity.getReceiverId());
    statement.bindString(4, entity.getContent());
    statement.bindLong(5, entity.getTimestamp());
    final int _tmp = entity.isFromMe() ? 1 : 0;
    statement.bindLong(6, _tmp);
    statement.bindString(7, entity.getType());
    statement.bindString(8, entity.getStatus());
    __bindNullableString(statement, 9, entity.getFileName());
    final Long _tmpExpiresAt = entity.getExpiresAt();
    // An explicit expiresAt of 0 is stored the same way as null, so after a round trip both read
    // back as null.
    statement.bindLong(10, _tmpExpiresAt == null ? 0L : _tmpExpiresAt);
    // scheduledAt keeps a real NULL, unlike expiresAt, so the reader can tell an unscheduled
    // message apart by isNull.
    if (entity.getScheduledAt() == null) {
      statement.bindNull(11);
    } else {
      statement.bindLong(11, entity.getScheduledAt());
    }
    __bindNullableString(statement, 12, entity.getGroupId());
    __bindNullableString(statement, 13, entity.getTranslatedContent());
    final int _tmp_1 = entity.isPinned() ? 1 : 0;
    statement.bindLong(14, _tmp_1);
    __bindNullableString(statement, 15, entity.getReaction());
    __bindNullableString(statement, 16, entity.getReplyToText());
    __bindNullableString(statement, 17, entity.getReplyToMediaUrl());
  }

  // bindString does not accept null, so this helper sends a null value to bindNull instead.
  private static void __bindNullableString(@NonNull final SupportSQLiteStatement statement,
      final int index, final String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }

  @Override
  public void insertMessage(final Message message) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An existing messageId is replaced as a whole row, which resets the search-only columns.
      // updateMessage keeps them.
      __insertionAdapterOfMessage.insert(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // A message whose id is not stored changes nothing.
  @Override
  public void updateMessage(final Message message) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity and runs the UPDATE once. The affected-row count it returns is
      // ignored here.
      __updateAdapterOfMessage.handle(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllMessages() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllMessages.acquire();
    try {
      // Each single-statement write goes through __execute, so each one commits or rolls back on
      // its own.
      __execute(_stmt);
    } finally {
      __preparedStmtOfDeleteAllMessages.release(_stmt);
    }
  }

  @Override
  public void clearChatWithPeer(final String peerId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearChatWithPeer.acquire();
    // peerId fills both slots, so the OR matches messages in either direction.
    _stmt.bindString(1, peerId);
    _stmt.bindString(2, peerId);
    try {
      __execute(_stmt);
    } finally {
      __preparedStmtOfClearChatWithPeer.release(_stmt);
    }
  }

  @Override
  public void markMessageAsRead(final String messageId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkMessageAsRead.acquire();
    _stmt.bindString(1, messageId);
    try {
      // A messageId with no row changes nothing and raises no error.
      __execute(_stmt);
    } finally {
      __preparedStmtOfMarkMessageAsRead.release(_stmt);
    }
  }

  @Override
  public void deleteMessageById(final String messageId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMessageById.acquire();
    _stmt.bindString(1, messageId);
    try {
      __execute(_stmt);
    } finally {
      __preparedStmtOfDeleteMessageById.release(_stmt);
    }
  }

  @Override
  public void deleteExpiredMessages(final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteExpiredMessages.acquire();
    // now is compared directly with the stored expiresAt values, so it has to be in the same unit
    // as they are.
    _stmt.bindLong(1, now);
    try {
      __execute(_stmt);
    } finally {
      __preparedStmtOfDeleteExpiredMessages.release(_stmt);
    }
  }

  @Override
  public void updateMessagePinned(final String messageId, final boolean isPinned) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMessagePinned.acquire();
    // Converted to 1 or 0 to match how __bindMessage stores isPinned.
    final int _tmp = isPinned ? 1 : 0;
    _stmt.bindLong(1, _tmp);
    _stmt.bindString(2, messageId);
    try {
      __execute(_stmt);
    } finally {
      __preparedStmtOfUpdateMessagePinned.release(_stmt);
    }
  }

  // A null translation clears the stored one.
  @Override
  public void updateTranslation(final String messageId, final String translation) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTranslation.acquire();
    __bindNullableString(_stmt, 1, translation);
    _stmt.bindString(2, messageId);
    try {
      __execute(_stmt);
    } finally {
      __preparedStmtOfUpdateTranslation.release(_stmt);
    }
  }

  @Override
  public void clearGroupMessages(final String groupId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearGroupMessages.acquire();
    // The same id goes into both slots; the statement's second condition therefore also matches
    // senderId.
    _stmt.bindString(1, groupId);
    _stmt.bindString(2, groupId);
    try {
      __execute(_stmt);
    } finally {
      __preparedStmtOfClearGroupMessages.release(_stmt);
    }
  }

  // Runs one bound write in its own transaction; endTransaction rolls it back if it throws.
  private void __execute(@NonNull final SupportSQLiteStatement _stmt) {
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Flow<List<Message>> getMessagesWithPeer(final String peerId, final long now) {
    // Rows with expiresAt 0 never expire, and the others show only while expiresAt is later than
    // the now bound here. Because now is bound once, a collected Flow keeps filtering against that
    // instant as time passes.
    final String _sql = "SELECT * FROM messages WHERE (senderId = ? OR receiverId = ?) AND (expiresAt = 0 OR expiresAt > ?) ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    _statement.bindString(1, peerId);
    _statement.bindString(2, peerId);
    _statement.bindLong(3, now);
    // __observe takes over the bound query and releases it itself, so it is not released here.
    return __observe(_statement);
  }

  // The query text is concatenated into LIKE patterns, so % and _ in it act as wildcards.
  @Override
  public Flow<List<Message>> searchMessagesWithPeer(final String peerId, final String query,
      final long now) {
    final String _sql = "\n"
        + "        SELECT * FROM messages \n"
        + "        WHERE (senderId = ? OR receiverId = ?)\n"
        + "        AND (text LIKE '%' || ? || '%' \n"
        + "             OR transcribedText LIKE '%' || ? || '%' \n"
        + "             OR senderFakeName LIKE '%' || ? || '%'\n"
        + "             OR senderFakeHandle LIKE '%' || ? || '%')\n"
        + "        AND (expiresAt = 0 OR expiresAt > ?) \n"
        + "        ORDER BY timestamp ASC\n"
        + "    ";
    // Seven slots: peerId twice, the query text four times, then now. SQLite LIKE ignores case for
    // ASCII letters, so 'hello' matches 'Hello'. A NULL column fails its own LIKE, but the row can
    // still match through another column.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 7);
    _statement.bindString(1, peerId);
    _statement.bindString(2, peerId);
    _statement.bindString(3, query);
    _statement.bindString(4, query);
    _statement.bindString(5, query);
    _statement.bindString(6, query);
    _statement.bindLong(7, now);
    return __observe(_statement);
  }

  @Override
  public Message getMessageById(final String messageId) {
    final String _sql = "SELECT * FROM messages WHERE messageId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, messageId);
    // __queryList releases the statement, and __first yields null when no row has that id.
    return __first(__queryList(_statement));
  }

  // Unlike getMessagesWithPeer, expired rows are included.
  @Override
  public Flow<List<Message>> getMessagesWithPeerFlow(final String peerId) {
    final String _sql = "SELECT * FROM messages WHERE (senderId = ? OR receiverId = ?) ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, peerId);
    _statement.bindString(2, peerId);
    return __observe(_statement);
  }

  // status is TEXT, so "!= 3" compares with '3' and every status passes: this returns all
  // unexpired rows addressed to the peer, and callers pick the PENDING ones.
  @Override
  public List<Message> getPendingMessagesForPeer(final String peerId, final long now) {
    final String _sql = "SELECT * FROM messages WHERE receiverId = ? AND status != 3 AND (expiresAt = 0 OR expiresAt > ?) ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, peerId);
    _statement.bindLong(2, now);
    return __queryList(_statement);
  }

  @Override
  public Message getLastMessageForPeerSync(final String peerId, final long now) {
    // DESC with LIMIT 1 picks the newest unexpired message in either direction. With equal
    // timestamps, the row picked is whichever SQLite yields first.
    final String _sql = "SELECT * FROM messages WHERE (senderId = ? OR receiverId = ?) AND (expiresAt = 0 OR expiresAt > ?) ORDER BY timestamp DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    _statement.bindString(1, peerId);
    _statement.bindString(2, peerId);
    _statement.bindLong(3, now);
    return __first(__queryList(_statement));
  }

  @Override
  public int getMessageCountForPeer(final String peerId) {
    // Counts both directions with no expiry filter, so expired rows that have not yet been deleted
    // are included.
    final String _sql = "SELECT COUNT(*) FROM messages WHERE (senderId = ? OR receiverId = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, peerId);
    _statement.bindString(2, peerId);
    return __queryCount(_statement);
  }

  @Override
  public Flow<List<Message>> getMessagesForGroup(final String groupId, final long now) {
    // Membership of a group is decided by the groupId column alone.
    final String _sql = "SELECT * FROM messages WHERE groupId = ? AND (expiresAt = 0 OR expiresAt > ?) ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, groupId);
    _statement.bindLong(2, now);
    return __observe(_statement);
  }

  @Override
  public Message getLastMessageForGroupSync(final String groupId, final long now) {
    final String _sql = "SELECT * FROM messages WHERE groupId = ? AND (expiresAt = 0 OR expiresAt > ?) ORDER BY timestamp DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, groupId);
    _statement.bindLong(2, now);
    return __first(__queryList(_statement));
  }

  @Override
  public int getUnreadCountForPeerSync(final String peerId) {
    // Filters on senderId only, with no groupId condition, so the peer's group messages also count
    // toward this total.
    final String _sql = "SELECT COUNT(*) FROM messages WHERE isRead = 0 AND senderId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, peerId);
    return __queryCount(_statement);
  }

  @Override
  public int getUnreadCountForGroupSync(final String groupId) {
    // isRead is read only by these counts. Message has no such field, and this class never writes
    // the column.
    final String _sql = "SELECT COUNT(*) FROM messages WHERE isRead = 0 AND groupId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, groupId);
    return __queryCount(_statement);
  }

  @Override
  public List<Message> getMessagesForGroupSync(final String groupId, final long now) {
    // Same SQL as getMessagesForGroup, run once on the calling thread instead of observed.
    final String _sql = "SELECT * FROM messages WHERE groupId = ? AND (expiresAt = 0 OR expiresAt > ?) ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, groupId);
    _statement.bindLong(2, now);
    return __queryList(_statement);
  }

  // Cold Flow over the messages table: the bound query runs when collected and again after each
  // write to the table. The query object is released only when the Callable is reclaimed.
  private Flow<List<Message>> __observe(@NonNull final RoomSQLiteQuery _statement) {
    // Any write to messages re-runs the query, including writes to other chats' rows, so
    // collectors may receive identical lists.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"messages"}, new Callable<List<Message>>() {
      @Override
      @NonNull
      public List<Message> call() throws Exception {
        // The cursor is closed after every run, while the bound query stays held for the next run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return __readMessages(_cursor);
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

  // Runs a bound query once on the calling thread and releases it.
  private List<Message> __queryList(@NonNull final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return __readMessages(_cursor);
    } finally {
      _cursor.close();
      // Releasing the query in the finally block returns it to Room's pool even when reading a row
      // throws.
      _statement.release();
    }
  }

  private int __queryCount(@NonNull final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields one row. The 0 fallback covers only a cursor that has no row at all.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private static Message __first(@NonNull final List<Message> _rows) {
    // The single-row queries use LIMIT 1, so taking the first element loses nothing.
    return _rows.isEmpty() ? null : _rows.get(0);
  }

  // Looks the column indices up once, then maps every row: 0/1 back to booleans, expiresAt 0 back
  // to null and the status '2' written by markMessageAsRead back to "READ".
  private List<Message> __readMessages(@NonNull final Cursor _cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
    final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "senderId");
    final int _cursorIndexOfReceiverId = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverId");
    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
    final int _cursorIndexOfIsFromMe = CursorUtil.getColumnIndexOrThrow(_cursor, "isFromMe");
    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
    final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
    final int _cursorIndexOfScheduledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledAt");
    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
    final int _cursorIndexOfTranslatedContent = CursorUtil.getColumnIndexOrThrow(_cursor, "translatedText");
    final int _cursorIndexOfIsPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "isPinned");
    final int _cursorIndexOfReaction = CursorUtil.getColumnIndexOrThrow(_cursor, "reaction");
    final int _cursorIndexOfReplyToText = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToText");
    final int _cursorIndexOfReplyToMediaUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToMediaUrl");
    // getCount sizes the list. moveToNext, starting before the first row, visits each row once.
    final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final Message _item;
      final String _tmpId;
      _tmpId = _cursor.getString(_cursorIndexOfId);
      final String _tmpSenderId;
      _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
      final String _tmpReceiverId;
      _tmpReceiverId = _cursor.getString(_cursorIndexOfReceiverId);
      final String _tmpContent;
      _tmpContent = _cursor.getString(_cursorIndexOfContent);
      final long _tmpTimestamp;
      _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
      final boolean _tmpIsFromMe;
      final int _tmp;
      _tmp = _cursor.getInt(_cursorIndexOfIsFromMe);
      _tmpIsFromMe = _tmp != 0;
      final String _tmpType;
      _tmpType = _cursor.getString(_cursorIndexOfType);
      final String _tmpStatus;
      final String _tmpStoredStatus = _cursor.getString(_cursorIndexOfStatus);
      // Only the exact text '2' maps to READ. Every other stored status, such as PENDING, passes
      // through unchanged.
      _tmpStatus = "2".equals(_tmpStoredStatus) ? "READ" : _tmpStoredStatus;
      final String _tmpFileName;
      _tmpFileName = _cursor.isNull(_cursorIndexOfFileName) ? null : _cursor.getString(_cursorIndexOfFileName);
      final Long _tmpExpiresAt;
      final long _tmpStoredExpiresAt = _cursor.getLong(_cursorIndexOfExpiresAt);
      // A stored 0 becomes null and any other value is kept; for example, 0 gives null and 5000
      // gives 5000.
      _tmpExpiresAt = _tmpStoredExpiresAt == 0L ? null : _tmpStoredExpiresAt;
      final Long _tmpScheduledAt;
      // isNull is checked first, so a NULL scheduledAt stays null instead of becoming a number.
      _tmpScheduledAt = _cursor.isNull(_cursorIndexOfScheduledAt) ? null : _cursor.getLong(_cursorIndexOfScheduledAt);
      final String _tmpGroupId;
      _tmpGroupId = _cursor.isNull(_cursorIndexOfGroupId) ? null : _cursor.getString(_cursorIndexOfGroupId);
      final String _tmpTranslatedContent;
      _tmpTranslatedContent = _cursor.isNull(_cursorIndexOfTranslatedContent) ? null : _cursor.getString(_cursorIndexOfTranslatedContent);
      final boolean _tmpIsPinned;
      final int _tmp_1;
      _tmp_1 = _cursor.getInt(_cursorIndexOfIsPinned);
      _tmpIsPinned = _tmp_1 != 0;
      final String _tmpReaction;
      _tmpReaction = _cursor.isNull(_cursorIndexOfReaction) ? null : _cursor.getString(_cursorIndexOfReaction);
      final String _tmpReplyToText;
      _tmpReplyToText = _cursor.isNull(_cursorIndexOfReplyToText) ? null : _cursor.getString(_cursorIndexOfReplyToText);
      final String _tmpReplyToMediaUrl;
      _tmpReplyToMediaUrl = _cursor.isNull(_cursorIndexOfReplyToMediaUrl) ? null : _cursor.getString(_cursorIndexOfReplyToMediaUrl);
      // The arguments follow Message's constructor order and must stay in step with the positions
      // __bindMessage writes.
      _item = new Message(_tmpId,_tmpSenderId,_tmpReceiverId,_tmpContent,_tmpTimestamp,_tmpIsFromMe,_tmpType,_tmpStatus,_tmpFileName,_tmpExpiresAt,_tmpScheduledAt,_tmpGroupId,_tmpTranslatedContent,_tmpIsPinned,_tmpReaction,_tmpReplyToText,_tmpReplyToMediaUrl);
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
