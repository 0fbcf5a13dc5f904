/*
 * Stores and reads cached friend rows in the cached_friends table through a RoomDatabase,
 * implementing CachedFriendDao. Writes go through one insert adapter whose INSERT OR REPLACE
 * statement is bound column by column from a CachedFriend. Reads map each result row back by
 * column name. Every public operation runs through DBUtil.performBlocking, which blocks the
 * calling thread: upsert, replace and clear ask for a writable connection inside a transaction,
 * while all asks for a read-only one without. Booleans are stored as 0/1 integers and absent
 * strings as SQL NULL.
 */
package com.torvevo.ahu;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

public final class CachedFriendDao_Impl implements CachedFriendDao {
  /**
   * The database every operation borrows a connection from; the adapter below holds no connection
   * and is handed one on each call.
   */
  private final RoomDatabase __db;

  private final EntityInsertAdapter<CachedFriend> __insertAdapterOfCachedFriend;

  public CachedFriendDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Built once and reused by every upsert; the SQL is fixed, so only the binding changes per
    // entity.
    this.__insertAdapterOfCachedFriend = new EntityInsertAdapter<CachedFriend>() {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE deletes any existing row that conflicts on a key or unique constraint
        // and then inserts the new one, so caching a friend again overwrites the old row instead
        // of failing. The thirteen placeholders are positional and must stay in the same order as
        // the column list and the bind indices below.
        return "INSERT OR REPLACE INTO `cached_friends` (`accountId`,`friendId`,`username`,`originalName`,`remark`,`avatarUrl`,`unread`,`pinned`,`muted`,`disappearingSeconds`,`hasConversation`,`lastMessage`,`lastTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CachedFriend entity) {
        // Bind indices are 1-based and follow the column list; each nullable string binds SQL NULL
        // when absent, never an empty text.
        if (entity.accountId == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.accountId);
        }
        if (entity.friendId == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.friendId);
        }
        if (entity.username == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.username);
        }
        if (entity.originalName == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.originalName);
        }
        if (entity.remark == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.remark);
        }
        if (entity.avatarUrl == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.avatarUrl);
        }
        statement.bindLong(7, entity.unread);
        // SQLite has no boolean type, so pinned, muted and hasConversation are written as 1 or 0,
        // and reading treats any nonzero value as true.
        final int _tmp = entity.pinned ? 1 : 0;
        statement.bindLong(8, _tmp);
        final int _tmp_1 = entity.muted ? 1 : 0;
        statement.bindLong(9, _tmp_1);
        statement.bindLong(10, entity.disappearingSeconds);
        final int _tmp_2 = entity.hasConversation ? 1 : 0;
        statement.bindLong(11, _tmp_2);
        if (entity.lastMessage == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.lastMessage);
        }
        if (entity.lastTime == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.lastTime);
        }
      }
    };
  }

  @Override
  public void upsert(final List<CachedFriend> friends) {
    // isReadOnly=false and inTransaction=true, so the whole list commits together and an exception
    // rolls all of it back. The adapter runs its statement once per element, and an empty list
    // writes nothing.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfCachedFriend.insert(_connection, friends);
      return null;
    });
  }

  @Override
  public void replace(final String accountId, final List<CachedFriend> friends) {
    // Runs the interface's default replace inside one write transaction, so its steps commit or
    // roll back as a unit.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      CachedFriendDao.super.replace(accountId, friends);
      return Unit.INSTANCE;
    });
  }

  @Override
  public List<CachedFriend> all(final String accountId) {
    // Pinned rows come first, then lastTime descending. lastTime is text, so this is string order,
    // which matches time order only when every value has the same fixed format. SQLite sorts NULL
    // below any value, so rows without lastTime end each group.
    final String _sql = "SELECT * FROM cached_friends WHERE accountId = ? ORDER BY pinned DESC, lastTime DESC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null accountId binds NULL, and accountId = NULL is never true in SQL, so the result is
        // then an empty list.
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        // Columns are found by name because SELECT * gives no fixed order; a missing column throws
        // here, before any row is read.
        final int _columnIndexOfAccountId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accountId");
        final int _columnIndexOfFriendId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "friendId");
        final int _columnIndexOfUsername = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "username");
        final int _columnIndexOfOriginalName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalName");
        final int _columnIndexOfRemark = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remark");
        final int _columnIndexOfAvatarUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "avatarUrl");
        final int _columnIndexOfUnread = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unread");
        final int _columnIndexOfPinned = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pinned");
        final int _columnIndexOfMuted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "muted");
        final int _columnIndexOfDisappearingSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "disappearingSeconds");
        final int _columnIndexOfHasConversation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "hasConversation");
        final int _columnIndexOfLastMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessage");
        final int _columnIndexOfLastTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastTime");
        final List<CachedFriend> _result = new ArrayList<CachedFriend>();
        // step() moves to the next row and returns false after the last one, so the loop builds
        // one CachedFriend per row in query order; with no matches the list stays empty, not null.
        while (_stmt.step()) {
          final CachedFriend _item = new CachedFriend();
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _item.accountId = null;
          } else {
            _item.accountId = _stmt.getText(_columnIndexOfAccountId);
          }
          if (_stmt.isNull(_columnIndexOfFriendId)) {
            _item.friendId = null;
          } else {
            _item.friendId = _stmt.getText(_columnIndexOfFriendId);
          }
          if (_stmt.isNull(_columnIndexOfUsername)) {
            _item.username = null;
          } else {
            _item.username = _stmt.getText(_columnIndexOfUsername);
          }
          if (_stmt.isNull(_columnIndexOfOriginalName)) {
            _item.originalName = null;
          } else {
            _item.originalName = _stmt.getText(_columnIndexOfOriginalName);
          }
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _item.remark = null;
          } else {
            _item.remark = _stmt.getText(_columnIndexOfRemark);
          }
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _item.avatarUrl = null;
          } else {
            _item.avatarUrl = _stmt.getText(_columnIndexOfAvatarUrl);
          }
          final int _tmp;
          // The integer is read as a long and narrowed to int; a stored 2147483648 would come back
          // as -2147483648.
          _tmp = (int) (_stmt.getLong(_columnIndexOfUnread));
          _item.unread = _tmp;
          final boolean _tmp_1;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfPinned));
          _tmp_1 = _tmp_2 != 0;
          _item.pinned = _tmp_1;
          final boolean _tmp_3;
          final int _tmp_4;
          _tmp_4 = (int) (_stmt.getLong(_columnIndexOfMuted));
          _tmp_3 = _tmp_4 != 0;
          _item.muted = _tmp_3;
          final int _tmp_5;
          _tmp_5 = (int) (_stmt.getLong(_columnIndexOfDisappearingSeconds));
          _item.disappearingSeconds = _tmp_5;
          final boolean _tmp_6;
          final int _tmp_7;
          _tmp_7 = (int) (_stmt.getLong(_columnIndexOfHasConversation));
          _tmp_6 = _tmp_7 != 0;
          _item.hasConversation = _tmp_6;
          if (_stmt.isNull(_columnIndexOfLastMessage)) {
            _item.lastMessage = null;
          } else {
            _item.lastMessage = _stmt.getText(_columnIndexOfLastMessage);
          }
          if (_stmt.isNull(_columnIndexOfLastTime)) {
            _item.lastTime = null;
          } else {
            _item.lastTime = _stmt.getText(_columnIndexOfLastTime);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void clear(final String accountId) {
    final String _sql = "DELETE FROM cached_friends WHERE accountId = ?";
    // Write transaction. A single DELETE removes every cached friend of the account; a null
    // accountId matches nothing, as in all.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
