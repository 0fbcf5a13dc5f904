/*
 * Defines the Room database behind ChatDatabase, holding two cache tables, cached_messages and
 * cached_friends, each keyed by accountId plus a per-row id. When a file is opened, the delegate
 * creates the tables on a fresh file, supplies the identity hash that is stored and compared, and
 * checks each table's columns and indices against the expected shape once migrations have run. The
 * invalidation tracker watches both tables. The two DAO accessors each create one shared DAO
 * instance on first use, passing this database to it.
 */
package com.torvevo.ahu;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatDatabase_Impl extends ChatDatabase {
  // Each DAO instance is created on first use by messages() or friends(); volatile lets the
  // unlocked first read in those methods see an object fully built by another thread.
  private volatile CachedMessageDao _cachedMessageDao;

  private volatile CachedFriendDao _cachedFriendDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Schema version 4. The first hash is the identity written into room_master_table by
    // createAllTables and compared on open, so any change to the tables must change it together
    // with that insert; the second hash is a legacy form of the identity the library may compare
    // against.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(4, "596aa76bc18a67ecfa5c3142a2679a6d", "bec78b1317226336a2659f925ee2b40a") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // accountId and messageKey together form the primary key, so the same messageKey can exist
        // once per account; flag and count columns are NOT NULL integers while every other column
        // except conversationId may be null.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `cached_messages` (`accountId` TEXT NOT NULL, `messageKey` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `serverId` TEXT, `clientId` TEXT, `fromId` TEXT, `toId` TEXT, `sender` TEXT, `messageType` TEXT, `text` TEXT, `mediaUrl` TEXT, `encryptedMediaUrl` TEXT, `mediaKey` TEXT, `mediaNonce` TEXT, `mediaMime` TEXT, `fileName` TEXT, `size` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `time` TEXT, `sortTime` INTEGER NOT NULL, `replyToId` TEXT, `replyPreview` TEXT, `read` INTEGER NOT NULL, `recalled` INTEGER NOT NULL, `encrypted` INTEGER NOT NULL, `encryptionFailed` INTEGER NOT NULL, PRIMARY KEY(`accountId`, `messageKey`))");
        // The column order accountId, conversationId, sortTime lets a lookup within one account's
        // conversation read rows already ordered by sortTime.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_cached_messages_accountId_conversationId_sortTime` ON `cached_messages` (`accountId`, `conversationId`, `sortTime`)");
        // Serves lookups by serverId within a single account.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_cached_messages_accountId_serverId` ON `cached_messages` (`accountId`, `serverId`)");
        // friendId is unique only per account because the key is (accountId, friendId); unread,
        // pinned, muted, disappearingSeconds and hasConversation are NOT NULL integers.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `cached_friends` (`accountId` TEXT NOT NULL, `friendId` TEXT NOT NULL, `username` TEXT, `originalName` TEXT, `remark` TEXT, `avatarUrl` TEXT, `unread` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `muted` INTEGER NOT NULL, `disappearingSeconds` INTEGER NOT NULL, `hasConversation` INTEGER NOT NULL, `lastMessage` TEXT, `lastTime` TEXT, PRIMARY KEY(`accountId`, `friendId`))");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_cached_friends_accountId_lastTime` ON `cached_friends` (`accountId`, `lastTime`)");
        // Row 42 holds the identity hash, and INSERT OR REPLACE keeps a single row even if
        // createAllTables runs again on a file that already has one.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '596aa76bc18a67ecfa5c3142a2679a6d')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only the two data tables are dropped; room_master_table stays, and its row is
        // overwritten if createAllTables runs afterwards.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `cached_messages`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `cached_friends`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Sets up the invalidation tracker on every opened connection so that writes to the
        // watched tables can be observed.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Runs before any migration step and removes full-text-search sync triggers from the
        // connection.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Expected shape of cached_messages. In each Column, the boolean is NOT NULL and the
        // number is the column's position in the primary key, with 0 meaning not part of it, so
        // accountId is 1 and messageKey is 2, matching PRIMARY KEY(accountId, messageKey).
        final Map<String, TableInfo.Column> _columnsCachedMessages = new HashMap<String, TableInfo.Column>(26);
        _columnsCachedMessages.put("accountId", new TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("messageKey", new TableInfo.Column("messageKey", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("conversationId", new TableInfo.Column("conversationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("serverId", new TableInfo.Column("serverId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("clientId", new TableInfo.Column("clientId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("fromId", new TableInfo.Column("fromId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("toId", new TableInfo.Column("toId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("sender", new TableInfo.Column("sender", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("messageType", new TableInfo.Column("messageType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("mediaUrl", new TableInfo.Column("mediaUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("encryptedMediaUrl", new TableInfo.Column("encryptedMediaUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("mediaKey", new TableInfo.Column("mediaKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("mediaNonce", new TableInfo.Column("mediaNonce", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("mediaMime", new TableInfo.Column("mediaMime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("time", new TableInfo.Column("time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("sortTime", new TableInfo.Column("sortTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("replyToId", new TableInfo.Column("replyToId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("replyPreview", new TableInfo.Column("replyPreview", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("read", new TableInfo.Column("read", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("recalled", new TableInfo.Column("recalled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("encrypted", new TableInfo.Column("encrypted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedMessages.put("encryptionFailed", new TableInfo.Column("encryptionFailed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys are expected, so the table on disk must have none either.
        final Set<TableInfo.ForeignKey> _foreignKeysCachedMessages = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesCachedMessages = new HashSet<TableInfo.Index>(2);
        // Indices are compared by name, uniqueness, columns and sort order; both indices here are
        // non-unique and ascending, exactly as createAllTables creates them.
        _indicesCachedMessages.add(new TableInfo.Index("index_cached_messages_accountId_conversationId_sortTime", false, Arrays.asList("accountId", "conversationId", "sortTime"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesCachedMessages.add(new TableInfo.Index("index_cached_messages_accountId_serverId", false, Arrays.asList("accountId", "serverId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoCachedMessages = new TableInfo("cached_messages", _columnsCachedMessages, _foreignKeysCachedMessages, _indicesCachedMessages);
        // Reads the live table's columns, keys and indices from the connection; any difference,
        // such as a missing column or a changed type or nullability, fails the check.
        final TableInfo _existingCachedMessages = TableInfo.read(connection, "cached_messages");
        if (!_infoCachedMessages.equals(_existingCachedMessages)) {
          // The failing result carries both the expected and the found description so the mismatch
          // can be read from the error; cached_friends is not checked once this returns.
          return new RoomOpenDelegate.ValidationResult(false, "cached_messages(com.torvevo.ahu.CachedMessage).\n"
                  + " Expected:\n" + _infoCachedMessages + "\n"
                  + " Found:\n" + _existingCachedMessages);
        }
        // Same scheme for cached_friends: accountId is key position 1 and friendId is position 2.
        final Map<String, TableInfo.Column> _columnsCachedFriends = new HashMap<String, TableInfo.Column>(13);
        _columnsCachedFriends.put("accountId", new TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedFriends.put("friendId", new TableInfo.Column("friendId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedFriends.put("username", new TableInfo.Column("username", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedFriends.put("originalName", new TableInfo.Column("originalName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedFriends.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedFriends.put("avatarUrl", new TableInfo.Column("avatarUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedFriends.put("unread", new TableInfo.Column("unread", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedFriends.put("pinned", new TableInfo.Column("pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedFriends.put("muted", new TableInfo.Column("muted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedFriends.put("disappearingSeconds", new TableInfo.Column("disappearingSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedFriends.put("hasConversation", new TableInfo.Column("hasConversation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedFriends.put("lastMessage", new TableInfo.Column("lastMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedFriends.put("lastTime", new TableInfo.Column("lastTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysCachedFriends = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesCachedFriends = new HashSet<TableInfo.Index>(1);
        _indicesCachedFriends.add(new TableInfo.Index("index_cached_friends_accountId_lastTime", false, Arrays.asList("accountId", "lastTime"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoCachedFriends = new TableInfo("cached_friends", _columnsCachedFriends, _foreignKeysCachedFriends, _indicesCachedFriends);
        final TableInfo _existingCachedFriends = TableInfo.read(connection, "cached_friends");
        if (!_infoCachedFriends.equals(_existingCachedFriends)) {
          return new RoomOpenDelegate.ValidationResult(false, "cached_friends(com.torvevo.ahu.CachedFriend).\n"
                  + " Expected:\n" + _infoCachedFriends + "\n"
                  + " Found:\n" + _existingCachedFriends);
        }
        // Both tables matched, so validation passes with no message.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no full-text-search shadow tables or views, so both maps stay empty and only the
    // two named tables are tracked.
    final Map<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "cached_messages", "cached_friends");
  }

  @Override
  public void clearAllTables() {
    // Deletes rows from both tables; the false flag says no foreign keys are involved, which
    // matches the empty foreign-key sets above.
    super.performClear(false, "cached_messages", "cached_friends");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps each DAO interface to the converter classes that its implementation class reports.
    _typeConvertersMap.put(CachedMessageDao.class, CachedMessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CachedFriendDao.class, CachedFriendDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty, because this schema needs no auto-migration specs.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No auto-migrations exist, so upgrades from earlier versions depend on the migration or
    // fallback settings given when the database is built.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public CachedMessageDao messages() {
    // Fast path with no locking once the DAO exists.
    if (_cachedMessageDao != null) {
      return _cachedMessageDao;
    } else {
      synchronized(this) {
        // Checked again under the lock so that two threads racing past the first check create only
        // one instance.
        if(_cachedMessageDao == null) {
          _cachedMessageDao = new CachedMessageDao_Impl(this);
        }
        return _cachedMessageDao;
      }
    }
  }

  @Override
  public CachedFriendDao friends() {
    // Same double-checked pattern as messages(), guarding _cachedFriendDao.
    if (_cachedFriendDao != null) {
      return _cachedFriendDao;
    } else {
      synchronized(this) {
        if(_cachedFriendDao == null) {
          _cachedFriendDao = new CachedFriendDao_Impl(this);
        }
        return _cachedFriendDao;
      }
    }
  }
}
