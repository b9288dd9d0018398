/*
 * Implements PlaylistDao with explicit SQL that maps PlaylistDB objects to and from rows of the
 * PlaylistDB table. Writes go through adapters and shared statements that are compiled once in the
 * constructor and then reused. Each write runs inside its own transaction, which commits only if
 * the statement did not throw. Reads bind their arguments into a pooled RoomSQLiteQuery and look
 * up column indices by name. They then copy each row field by field, with NULL kept as null, and
 * close the cursor and release the query in finally. Dates pass through DateTypeConverter, and
 * booleans are stored as 0 or 1.
 */
package de.belvirel.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import de.belvirel.database.model.PlaylistDB;
import de.lorletec.db.converters.DateTypeConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The only instance state is the database and five reusable statement holders, all final and set
 * in the constructor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PlaylistDao_Impl implements PlaylistDao {
  // Every method runs its SQL through this database, which also owns the transactions.
  private final RoomDatabase __db;

  // Compiles the INSERT OR REPLACE once and binds each entity's fields into it on every insert
  // call.
  private final EntityInsertionAdapter<PlaylistDB> __insertionAdapterOfPlaylistDB;

  // Deletes match on id alone, so the other fields of the passed object have no effect.
  private final EntityDeletionOrUpdateAdapter<PlaylistDB> __deletionAdapterOfPlaylistDB;

  private final EntityDeletionOrUpdateAdapter<PlaylistDB> __updateAdapterOfPlaylistDB;

  // A shared statement hands out one compiled statement through acquire and must get it back
  // through release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByParentId;

  public PlaylistDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPlaylistDB = new EntityInsertionAdapter<PlaylistDB>(__db) {
      @Override
      public String createQuery() {
        // The placeholder order fixes the bind indices below: 1 id, 2 parentId, 3 name, 4 updated,
        // 5 isRegular, 6 displayTimer, 7 widgetLogoMediaId, 8 md5.
        return "INSERT OR REPLACE INTO `PlaylistDB` (`id`,`parentId`,`name`,`updated`,`isRegular`,`displayTimer`,`widgetLogoMediaId`,`md5`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PlaylistDB value) {
        // A null field is bound as SQL NULL explicitly, because Android's bindString rejects a
        // null value with IllegalArgumentException.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.parentId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.parentId);
        }
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        // The date goes through the converter's toSource to a nullable Long, and a null result is
        // stored as NULL.
        final Long _tmp = DateTypeConverter.toSource(value.updated);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        // Booleans become integers: true binds 1 and false binds 0. The read methods turn any
        // nonzero value back into true.
        final int _tmp_1 = value.isRegular ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        final int _tmp_2 = value.displayTimer ? 1 : 0;
        stmt.bindLong(6, _tmp_2);
        if (value.widgetLogoMediaId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.widgetLogoMediaId);
        }
        if (value.md5 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.md5);
        }
      }
    };
    this.__deletionAdapterOfPlaylistDB = new EntityDeletionOrUpdateAdapter<PlaylistDB>(__db) {
      @Override
      public String createQuery() {
        // Only the id is bound, so the row whose id equals the object's id is removed. With a null
        // id, id = NULL matches no row.
        return "DELETE FROM `PlaylistDB` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PlaylistDB value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
      }
    };
    this.__updateAdapterOfPlaylistDB = new EntityDeletionOrUpdateAdapter<PlaylistDB>(__db) {
      @Override
      public String createQuery() {
        // SET rewrites every column of the row whose id matches, id included, so the id appears
        // twice, as parameter 1 and parameter 9. Under OR REPLACE, a unique-constraint conflict
        // deletes the other row instead of failing.
        return "UPDATE OR REPLACE `PlaylistDB` SET `id` = ?,`parentId` = ?,`name` = ?,`updated` = ?,`isRegular` = ?,`displayTimer` = ?,`widgetLogoMediaId` = ?,`md5` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PlaylistDB value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.parentId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.parentId);
        }
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        final Long _tmp = DateTypeConverter.toSource(value.updated);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        final int _tmp_1 = value.isRegular ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        final int _tmp_2 = value.displayTimer ? 1 : 0;
        stmt.bindLong(6, _tmp_2);
        if (value.widgetLogoMediaId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.widgetLogoMediaId);
        }
        if (value.md5 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.md5);
        }
        // Parameter 9 is the WHERE id. It is bound from the same field as parameter 1, so the row
        // keeps its id.
        if (value.id == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.id);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no parameters, so one compiled statement serves every call unchanged.
        final String _query = "DELETE from PlaylistDB";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByParentId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The single placeholder is bound afresh on each deleteByParentId call.
        final String _query = "DELETE FROM PlaylistDB WHERE parentId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final PlaylistDB playlist) {
    // Room's check that this blocking call is not made while a suspending transaction is active.
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful is reached only if the adapter did not throw. endTransaction in
    // finally therefore commits on success and rolls back otherwise.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPlaylistDB.insert(playlist);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final PlaylistDB playlist) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of affected rows, which this method discards, so a missing row
      // is not an error.
      __deletionAdapterOfPlaylistDB.handle(playlist);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final PlaylistDB playlist) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Follows the same transaction pattern as insert. Updating an id that does not exist changes
      // no rows and inserts nothing.
      __updateAdapterOfPlaylistDB.handle(playlist);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released after endTransaction in
    // finally, so it returns to its holder even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteByParentId(final String parentId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByParentId.acquire();
    // A null parentId binds NULL, and parentId = NULL is never true in SQL. So
    // deleteByParentId(null) deletes no rows, not even rows whose parentId is NULL.
    if (parentId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, parentId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByParentId.release(_stmt);
    }
  }

  @Override
  public List<PlaylistDB> getAll() {
    final String _sql = "SELECT * from PlaylistDB";
    // Borrowed from Room's query pool with zero arguments; the release in finally hands it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory, and null means there is no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indices are looked up once by name before the loop, and each lookup throws if the result
      // set lacks that column.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
      final int _cursorIndexOfIsRegular = CursorUtil.getColumnIndexOrThrow(_cursor, "isRegular");
      final int _cursorIndexOfDisplayTimer = CursorUtil.getColumnIndexOrThrow(_cursor, "displayTimer");
      final int _cursorIndexOfWidgetLogoMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetLogoMediaId");
      final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
      // getCount presizes the list. An empty table returns an empty list, never null.
      final List<PlaylistDB> _result = new ArrayList<PlaylistDB>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PlaylistDB _item;
        _item = new PlaylistDB();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getString(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _item.parentId = null;
        } else {
          _item.parentId = _cursor.getString(_cursorIndexOfParentId);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        // updated is read as a nullable Long first, so a NULL column reaches the converter as null
        // rather than 0.
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfUpdated)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfUpdated);
        }
        _item.updated = DateTypeConverter.toType(_tmp);
        final int _tmp_1;
        // Any nonzero integer reads as true.
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRegular);
        _item.isRegular = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfDisplayTimer);
        _item.displayTimer = _tmp_2 != 0;
        if (_cursor.isNull(_cursorIndexOfWidgetLogoMediaId)) {
          _item.widgetLogoMediaId = null;
        } else {
          _item.widgetLogoMediaId = _cursor.getString(_cursorIndexOfWidgetLogoMediaId);
        }
        if (_cursor.isNull(_cursorIndexOfMd5)) {
          _item.md5 = null;
        } else {
          _item.md5 = _cursor.getString(_cursorIndexOfMd5);
        }
        _result.add(_item);
      }
      // The rows come back in whatever order SQLite scans them, since the query has no ORDER BY.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PlaylistDB getById(final String id) {
    // id is matched with =, so a null id binds NULL, the query finds nothing and the method
    // returns null.
    final String _sql = "SELECT * FROM PlaylistDB WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
      final int _cursorIndexOfIsRegular = CursorUtil.getColumnIndexOrThrow(_cursor, "isRegular");
      final int _cursorIndexOfDisplayTimer = CursorUtil.getColumnIndexOrThrow(_cursor, "displayTimer");
      final int _cursorIndexOfWidgetLogoMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetLogoMediaId");
      final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
      final PlaylistDB _result;
      // When no row matches, moveToFirst fails and the method returns null instead of an empty
      // object.
      if(_cursor.moveToFirst()) {
        _result = new PlaylistDB();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _result.id = null;
        } else {
          _result.id = _cursor.getString(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _result.parentId = null;
        } else {
          _result.parentId = _cursor.getString(_cursorIndexOfParentId);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfUpdated)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfUpdated);
        }
        _result.updated = DateTypeConverter.toType(_tmp);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRegular);
        _result.isRegular = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfDisplayTimer);
        _result.displayTimer = _tmp_2 != 0;
        if (_cursor.isNull(_cursorIndexOfWidgetLogoMediaId)) {
          _result.widgetLogoMediaId = null;
        } else {
          _result.widgetLogoMediaId = _cursor.getString(_cursorIndexOfWidgetLogoMediaId);
        }
        if (_cursor.isNull(_cursorIndexOfMd5)) {
          _result.md5 = null;
        } else {
          _result.md5 = _cursor.getString(_cursorIndexOfMd5);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PlaylistDB getByParentId(final String parentId) {
    // LIMIT 1 has no ORDER BY here, so when several rows share parentId, which one is returned is
    // unspecified. A null parentId matches nothing.
    final String _sql = "SELECT * FROM PlaylistDB WHERE parentId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (parentId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, parentId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
      final int _cursorIndexOfIsRegular = CursorUtil.getColumnIndexOrThrow(_cursor, "isRegular");
      final int _cursorIndexOfDisplayTimer = CursorUtil.getColumnIndexOrThrow(_cursor, "displayTimer");
      final int _cursorIndexOfWidgetLogoMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetLogoMediaId");
      final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
      final PlaylistDB _result;
      if(_cursor.moveToFirst()) {
        _result = new PlaylistDB();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _result.id = null;
        } else {
          _result.id = _cursor.getString(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _result.parentId = null;
        } else {
          _result.parentId = _cursor.getString(_cursorIndexOfParentId);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfUpdated)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfUpdated);
        }
        _result.updated = DateTypeConverter.toType(_tmp);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRegular);
        _result.isRegular = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfDisplayTimer);
        _result.displayTimer = _tmp_2 != 0;
        if (_cursor.isNull(_cursorIndexOfWidgetLogoMediaId)) {
          _result.widgetLogoMediaId = null;
        } else {
          _result.widgetLogoMediaId = _cursor.getString(_cursorIndexOfWidgetLogoMediaId);
        }
        if (_cursor.isNull(_cursorIndexOfMd5)) {
          _result.md5 = null;
        } else {
          _result.md5 = _cursor.getString(_cursorIndexOfMd5);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean hasAltPlaylist(final String playlistId) {
    // EXISTS yields exactly one row holding 0 or 1, and the inner LIMIT 1 only stops the search at
    // the first match.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM PlaylistDB WHERE parentId=? LIMIT 1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (playlistId == null) {
      // A null playlistId binds NULL, which equals nothing in SQL, so the result is false.
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, playlistId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        // Reached only if the cursor has no row, which EXISTS does not produce. The answer is then
        // false.
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Empty because DateTypeConverter is called here only through static methods, so no converter
  // instance has to be supplied.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
