/*
 * Stores and reads chat messages in the cached_messages table of a Room database, with each
 * CachedMessage field mapped to one column. Writes go through an insert adapter that replaces
 * conflicting rows, or through fixed UPDATE and DELETE statements keyed by accountId plus serverId
 * or conversationId. Reads return either a window of the newest messages of a conversation or a
 * text search over it. Every method runs its work through DBUtil.performBlocking on the shared
 * RoomDatabase, with writes inside a transaction and reads outside one. Rows come back as new
 * CachedMessage objects, with 0/1 integer columns turned back into booleans.
 */
package com.torvevo.ahu;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CachedMessageDao_Impl implements CachedMessageDao {
  // Shared database handle. Each method passes it to performBlocking, which supplies the
  // connection that the statements are prepared on.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every upsert call, so the insert SQL and the
  // binding logic are defined in one place.
  private final EntityInsertAdapter<CachedMessage> __insertAdapterOfCachedMessage;

  // Only stores the database and builds the adapter. No database work happens until a DAO method
  // is called.
  public CachedMessageDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfCachedMessage = new EntityInsertAdapter<CachedMessage>() {
      @Override
      protected @NonNull String createQuery() {
        // INSERT OR REPLACE makes this an upsert: a row that clashes with a key the table declares
        // is removed and the new row is written in its place. The 26 column names fix the
        // placeholder positions, so the bind indices below must follow this exact order.
        return "INSERT OR REPLACE INTO `cached_messages` (`accountId`,`messageKey`,`conversationId`,`serverId`,`clientId`,`fromId`,`toId`,`sender`,`messageType`,`text`,`mediaUrl`,`encryptedMediaUrl`,`mediaKey`,`mediaNonce`,`mediaMime`,`fileName`,`size`,`duration`,`time`,`sortTime`,`replyToId`,`replyPreview`,`read`,`recalled`,`encrypted`,`encryptionFailed`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds one entity to positions 1 through 26 in column order. Each String field is bound as
      // SQL NULL when it is null and as text otherwise.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CachedMessage entity) {
        if (entity.accountId == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.accountId);
        }
        if (entity.messageKey == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.messageKey);
        }
        if (entity.conversationId == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.conversationId);
        }
        if (entity.serverId == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.serverId);
        }
        if (entity.clientId == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.clientId);
        }
        if (entity.fromId == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.fromId);
        }
        if (entity.toId == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.toId);
        }
        if (entity.sender == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.sender);
        }
        if (entity.messageType == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.messageType);
        }
        if (entity.text == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.text);
        }
        if (entity.mediaUrl == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.mediaUrl);
        }
        if (entity.encryptedMediaUrl == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.encryptedMediaUrl);
        }
        if (entity.mediaKey == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.mediaKey);
        }
        if (entity.mediaNonce == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.mediaNonce);
        }
        if (entity.mediaMime == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.mediaMime);
        }
        if (entity.fileName == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.fileName);
        }
        // size, duration and sortTime are bound as integers with no null check. duration is later
        // read back through an int cast.
        statement.bindLong(17, entity.size);
        statement.bindLong(18, entity.duration);
        // time is stored as text, separate from the numeric sortTime. Only sortTime is used for
        // ordering in recent and search.
        if (entity.time == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, entity.time);
        }
        statement.bindLong(20, entity.sortTime);
        if (entity.replyToId == null) {
          statement.bindNull(21);
        } else {
          statement.bindText(21, entity.replyToId);
        }
        if (entity.replyPreview == null) {
          statement.bindNull(22);
        } else {
          statement.bindText(22, entity.replyPreview);
        }
        // Booleans are stored as integers, true as 1 and false as 0. On the way back, any nonzero
        // value becomes true.
        final int _tmp = entity.read ? 1 : 0;
        statement.bindLong(23, _tmp);
        final int _tmp_1 = entity.recalled ? 1 : 0;
        statement.bindLong(24, _tmp_1);
        final int _tmp_2 = entity.encrypted ? 1 : 0;
        statement.bindLong(25, _tmp_2);
        final int _tmp_3 = entity.encryptionFailed ? 1 : 0;
        statement.bindLong(26, _tmp_3);
      }
    };
  }

  // Inserts every message in the list on a writable connection inside one transaction. The adapter
  // reuses the insert statement for each element.
  @Override
  public void upsert(final List<CachedMessage> messages) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfCachedMessage.insert(_connection, messages);
      return null;
    });
  }

  @Override
  @NonNull
  public List<CachedMessage> recent(@NonNull final String accountId,
      @NonNull final String conversationId, final int limit) {
    // The inner query takes the newest `limit` rows by sortTime, and the outer query flips them to
    // oldest first. For example, sortTimes 10, 20, 30, 40 with limit 2 give an inner result of 40,
    // 30 and a returned list of 30, 40. Rows with equal sortTime have no defined relative order.
    final String _sql = "SELECT * FROM (SELECT * FROM cached_messages WHERE accountId = ? AND conversationId = ? ORDER BY sortTime DESC LIMIT ?) ORDER BY sortTime ASC";
    // The true/false flags request a read-only connection with no transaction, which fits a plain
    // SELECT.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // If a null is bound here, the comparison accountId = NULL is never true in SQL, so the
        // query returns no rows.
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _argIndex = 2;
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversationId);
        }
        _argIndex = 3;
        // limit is bound as an integer, so it controls how many of the newest rows the inner query
        // keeps.
        _stmt.bindLong(_argIndex, limit);
        // Column positions are looked up by name once, before the rows are stepped.
        // getColumnIndexOrThrow fails if a name is absent, so the SELECT * must still expose every
        // mapped column.
        final int _columnIndexOfAccountId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accountId");
        final int _columnIndexOfMessageKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "messageKey");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverId");
        final int _columnIndexOfClientId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientId");
        final int _columnIndexOfFromId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fromId");
        final int _columnIndexOfToId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "toId");
        final int _columnIndexOfSender = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender");
        final int _columnIndexOfMessageType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "messageType");
        final int _columnIndexOfText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "text");
        final int _columnIndexOfMediaUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mediaUrl");
        final int _columnIndexOfEncryptedMediaUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedMediaUrl");
        final int _columnIndexOfMediaKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mediaKey");
        final int _columnIndexOfMediaNonce = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mediaNonce");
        final int _columnIndexOfMediaMime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mediaMime");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "size");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfSortTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sortTime");
        final int _columnIndexOfReplyToId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "replyToId");
        final int _columnIndexOfReplyPreview = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "replyPreview");
        final int _columnIndexOfRead = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "read");
        final int _columnIndexOfRecalled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recalled");
        final int _columnIndexOfEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encrypted");
        final int _columnIndexOfEncryptionFailed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptionFailed");
        // The list starts empty and is returned even when no row matches, so callers get an empty
        // list and never null.
        final List<CachedMessage> _result = new ArrayList<CachedMessage>();
        // Each step advances to the next result row. The loop ends once the rows run out, and each
        // row becomes a fresh CachedMessage.
        while (_stmt.step()) {
          final CachedMessage _item;
          _item = new CachedMessage();
          // A column is checked with isNull before getText so that SQL NULL stays a Java null
          // rather than being read as text.
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _item.accountId = null;
          } else {
            _item.accountId = _stmt.getText(_columnIndexOfAccountId);
          }
          if (_stmt.isNull(_columnIndexOfMessageKey)) {
            _item.messageKey = null;
          } else {
            _item.messageKey = _stmt.getText(_columnIndexOfMessageKey);
          }
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _item.conversationId = null;
          } else {
            _item.conversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _item.serverId = null;
          } else {
            _item.serverId = _stmt.getText(_columnIndexOfServerId);
          }
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _item.clientId = null;
          } else {
            _item.clientId = _stmt.getText(_columnIndexOfClientId);
          }
          if (_stmt.isNull(_columnIndexOfFromId)) {
            _item.fromId = null;
          } else {
            _item.fromId = _stmt.getText(_columnIndexOfFromId);
          }
          if (_stmt.isNull(_columnIndexOfToId)) {
            _item.toId = null;
          } else {
            _item.toId = _stmt.getText(_columnIndexOfToId);
          }
          if (_stmt.isNull(_columnIndexOfSender)) {
            _item.sender = null;
          } else {
            _item.sender = _stmt.getText(_columnIndexOfSender);
          }
          if (_stmt.isNull(_columnIndexOfMessageType)) {
            _item.messageType = null;
          } else {
            _item.messageType = _stmt.getText(_columnIndexOfMessageType);
          }
          if (_stmt.isNull(_columnIndexOfText)) {
            _item.text = null;
          } else {
            _item.text = _stmt.getText(_columnIndexOfText);
          }
          if (_stmt.isNull(_columnIndexOfMediaUrl)) {
            _item.mediaUrl = null;
          } else {
            _item.mediaUrl = _stmt.getText(_columnIndexOfMediaUrl);
          }
          if (_stmt.isNull(_columnIndexOfEncryptedMediaUrl)) {
            _item.encryptedMediaUrl = null;
          } else {
            _item.encryptedMediaUrl = _stmt.getText(_columnIndexOfEncryptedMediaUrl);
          }
          if (_stmt.isNull(_columnIndexOfMediaKey)) {
            _item.mediaKey = null;
          } else {
            _item.mediaKey = _stmt.getText(_columnIndexOfMediaKey);
          }
          if (_stmt.isNull(_columnIndexOfMediaNonce)) {
            _item.mediaNonce = null;
          } else {
            _item.mediaNonce = _stmt.getText(_columnIndexOfMediaNonce);
          }
          if (_stmt.isNull(_columnIndexOfMediaMime)) {
            _item.mediaMime = null;
          } else {
            _item.mediaMime = _stmt.getText(_columnIndexOfMediaMime);
          }
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _item.fileName = null;
          } else {
            _item.fileName = _stmt.getText(_columnIndexOfFileName);
          }
          _item.size = _stmt.getLong(_columnIndexOfSize);
          // duration is read as a 64-bit value and narrowed to int, keeping only its low 32 bits.
          _item.duration = (int) (_stmt.getLong(_columnIndexOfDuration));
          if (_stmt.isNull(_columnIndexOfTime)) {
            _item.time = null;
          } else {
            _item.time = _stmt.getText(_columnIndexOfTime);
          }
          _item.sortTime = _stmt.getLong(_columnIndexOfSortTime);
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _item.replyToId = null;
          } else {
            _item.replyToId = _stmt.getText(_columnIndexOfReplyToId);
          }
          if (_stmt.isNull(_columnIndexOfReplyPreview)) {
            _item.replyPreview = null;
          } else {
            _item.replyPreview = _stmt.getText(_columnIndexOfReplyPreview);
          }
          final int _tmp;
          // The read flag is rebuilt from its integer column: 0 gives false and any other stored
          // value gives true.
          _tmp = (int) (_stmt.getLong(_columnIndexOfRead));
          _item.read = _tmp != 0;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfRecalled));
          _item.recalled = _tmp_1 != 0;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfEncrypted));
          _item.encrypted = _tmp_2 != 0;
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfEncryptionFailed));
          _item.encryptionFailed = _tmp_3 != 0;
          // Rows are added in the order the outer ORDER BY returns them, which is ascending
          // sortTime.
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  @NonNull
  public List<CachedMessage> search(@NonNull final String accountId,
      @NonNull final String conversationId, @NonNull final String query) {
    // Returns up to 50 messages, newest first, that are not recalled, have messageType 'text', and
    // whose text contains the query. The pattern is built in SQL as '%' + query + '%': query "ab"
    // becomes "%ab%" and matches "grab it". The query is not escaped, so % or _ inside it act as
    // LIKE wildcards. Rows whose text is NULL never match.
    final String _sql = "SELECT * FROM cached_messages WHERE accountId = ? AND conversationId = ? AND recalled = 0 AND messageType = 'text' AND text LIKE '%' || ? || '%' ORDER BY sortTime DESC LIMIT 50";
    // Read-only connection with no transaction, the same as recent.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _argIndex = 2;
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversationId);
        }
        _argIndex = 3;
        // Concatenating '%' with a NULL query gives NULL, and LIKE NULL matches nothing, so a null
        // query returns an empty list.
        if (query == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, query);
        }
        // The column lookup and row mapping match recent exactly, so changing a column means
        // updating both methods and the insert adapter together.
        final int _columnIndexOfAccountId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accountId");
        final int _columnIndexOfMessageKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "messageKey");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverId");
        final int _columnIndexOfClientId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientId");
        final int _columnIndexOfFromId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fromId");
        final int _columnIndexOfToId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "toId");
        final int _columnIndexOfSender = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender");
        final int _columnIndexOfMessageType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "messageType");
        final int _columnIndexOfText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "text");
        final int _columnIndexOfMediaUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mediaUrl");
        final int _columnIndexOfEncryptedMediaUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedMediaUrl");
        final int _columnIndexOfMediaKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mediaKey");
        final int _columnIndexOfMediaNonce = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mediaNonce");
        final int _columnIndexOfMediaMime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mediaMime");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "size");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfSortTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sortTime");
        final int _columnIndexOfReplyToId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "replyToId");
        final int _columnIndexOfReplyPreview = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "replyPreview");
        final int _columnIndexOfRead = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "read");
        final int _columnIndexOfRecalled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recalled");
        final int _columnIndexOfEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encrypted");
        final int _columnIndexOfEncryptionFailed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptionFailed");
        final List<CachedMessage> _result = new ArrayList<CachedMessage>();
        // Results keep the descending sortTime order of the query, capped at 50 rows by the SQL
        // itself.
        while (_stmt.step()) {
          final CachedMessage _item;
          _item = new CachedMessage();
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _item.accountId = null;
          } else {
            _item.accountId = _stmt.getText(_columnIndexOfAccountId);
          }
          if (_stmt.isNull(_columnIndexOfMessageKey)) {
            _item.messageKey = null;
          } else {
            _item.messageKey = _stmt.getText(_columnIndexOfMessageKey);
          }
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _item.conversationId = null;
          } else {
            _item.conversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _item.serverId = null;
          } else {
            _item.serverId = _stmt.getText(_columnIndexOfServerId);
          }
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _item.clientId = null;
          } else {
            _item.clientId = _stmt.getText(_columnIndexOfClientId);
          }
          if (_stmt.isNull(_columnIndexOfFromId)) {
            _item.fromId = null;
          } else {
            _item.fromId = _stmt.getText(_columnIndexOfFromId);
          }
          if (_stmt.isNull(_columnIndexOfToId)) {
            _item.toId = null;
          } else {
            _item.toId = _stmt.getText(_columnIndexOfToId);
          }
          if (_stmt.isNull(_columnIndexOfSender)) {
            _item.sender = null;
          } else {
            _item.sender = _stmt.getText(_columnIndexOfSender);
          }
          if (_stmt.isNull(_columnIndexOfMessageType)) {
            _item.messageType = null;
          } else {
            _item.messageType = _stmt.getText(_columnIndexOfMessageType);
          }
          if (_stmt.isNull(_columnIndexOfText)) {
            _item.text = null;
          } else {
            _item.text = _stmt.getText(_columnIndexOfText);
          }
          if (_stmt.isNull(_columnIndexOfMediaUrl)) {
            _item.mediaUrl = null;
          } else {
            _item.mediaUrl = _stmt.getText(_columnIndexOfMediaUrl);
          }
          if (_stmt.isNull(_columnIndexOfEncryptedMediaUrl)) {
            _item.encryptedMediaUrl = null;
          } else {
            _item.encryptedMediaUrl = _stmt.getText(_columnIndexOfEncryptedMediaUrl);
          }
          if (_stmt.isNull(_columnIndexOfMediaKey)) {
            _item.mediaKey = null;
          } else {
            _item.mediaKey = _stmt.getText(_columnIndexOfMediaKey);
          }
          if (_stmt.isNull(_columnIndexOfMediaNonce)) {
            _item.mediaNonce = null;
          } else {
            _item.mediaNonce = _stmt.getText(_columnIndexOfMediaNonce);
          }
          if (_stmt.isNull(_columnIndexOfMediaMime)) {
            _item.mediaMime = null;
          } else {
            _item.mediaMime = _stmt.getText(_columnIndexOfMediaMime);
          }
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _item.fileName = null;
          } else {
            _item.fileName = _stmt.getText(_columnIndexOfFileName);
          }
          _item.size = _stmt.getLong(_columnIndexOfSize);
          // As in recent, duration is narrowed from long to int.
          _item.duration = (int) (_stmt.getLong(_columnIndexOfDuration));
          if (_stmt.isNull(_columnIndexOfTime)) {
            _item.time = null;
          } else {
            _item.time = _stmt.getText(_columnIndexOfTime);
          }
          _item.sortTime = _stmt.getLong(_columnIndexOfSortTime);
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _item.replyToId = null;
          } else {
            _item.replyToId = _stmt.getText(_columnIndexOfReplyToId);
          }
          if (_stmt.isNull(_columnIndexOfReplyPreview)) {
            _item.replyPreview = null;
          } else {
            _item.replyPreview = _stmt.getText(_columnIndexOfReplyPreview);
          }
          final int _tmp;
          // Boolean columns are decoded the same way as in recent: nonzero means true.
          _tmp = (int) (_stmt.getLong(_columnIndexOfRead));
          _item.read = _tmp != 0;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfRecalled));
          _item.recalled = _tmp_1 != 0;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfEncrypted));
          _item.encrypted = _tmp_2 != 0;
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfEncryptionFailed));
          _item.encryptionFailed = _tmp_3 != 0;
          _result.add(_item);
        }
        // Returns an empty list when nothing matches, never null.
        return _result;
      } finally {
        // The statement is closed in every case, including when mapping a row throws.
        _stmt.close();
      }
    });
  }

  // Sets read = 1 on the account's rows whose serverId appears in messageIds, as one UPDATE inside
  // a transaction. Rows are matched on serverId only, so a row whose serverId is NULL is never
  // marked.
  @Override
  public void markRead(@NonNull final String accountId, @NonNull final List<String> messageIds) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("UPDATE cached_messages SET read = 1 WHERE accountId = ? AND serverId IN (");
    // One placeholder is created per id. A null list still gets one placeholder, which is later
    // bound to NULL and so matches nothing. For example, three ids produce "IN (?,?,?)", which
    // fill positions 2, 3 and 4.
    final int _inputSize = messageIds == null ? 1 : messageIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    // The SQL text depends only on the list size, so it is built once, outside the connection
    // callback.
    final String _sql = _stringBuilder.toString();
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        // Position 1 holds accountId, so ids start at position 2.
        _argIndex = 2;
        if (messageIds == null) {
          _stmt.bindNull(_argIndex);
        } else {
          // _argIndex rises by one per id, so the number of bound values equals the number of
          // placeholders built above. A null element is bound as NULL and matches no row.
          for (String _item : messageIds) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindText(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        // One step runs the UPDATE. It returns no rows, so the result of step is not used.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Sets recalled = 1 on the account's row or rows with that serverId. After this, search excludes
  // those rows, but recent still returns them with recalled true.
  @Override
  public void markRecalled(@NonNull final String accountId, @NonNull final String messageId) {
    final String _sql = "UPDATE cached_messages SET recalled = 1 WHERE accountId = ? AND serverId = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _argIndex = 2;
        if (messageId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, messageId);
        }
        // A single step runs the update. If nothing matches, no row changes and no error is
        // raised.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Deletes every row of the account whose serverId equals messageId. Rows with the same
  // messageKey or clientId but a different or NULL serverId are left alone.
  @Override
  public void deleteMessage(@NonNull final String accountId, @NonNull final String messageId) {
    final String _sql = "DELETE FROM cached_messages WHERE accountId = ? AND serverId = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _argIndex = 2;
        if (messageId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, messageId);
        }
        // Runs the DELETE. Rows that are already gone cause no error.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Removes every cached message of one conversation under the account, in one transaction. Other
  // conversations and other accounts are left alone.
  @Override
  public void clearConversation(@NonNull final String accountId,
      @NonNull final String conversationId) {
    final String _sql = "DELETE FROM cached_messages WHERE accountId = ? AND conversationId = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _argIndex = 2;
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversationId);
        }
        // A single step deletes all matching rows, however many there are.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Removes every cached message of the account across all of its conversations, so it covers what
  // clearConversation does for each conversation at once.
  @Override
  public void clearAccount(@NonNull final String accountId) {
    final String _sql = "DELETE FROM cached_messages WHERE accountId = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        // A NULL accountId matches no row, because accountId = NULL is never true.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Returns an empty list: these mappings need no type converter classes, since every field is
  // bound and read directly as text or as an integer.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
