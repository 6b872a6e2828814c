/*
 * Stores and reads reading positions in the reading_progress table, looked up by publicationId:
 * page index, offset, zoom and the time of the last read. save writes through an insert adapter
 * built once in the constructor, replacing a clashing row, while get, all and delete each prepare
 * their own statement on a connection supplied by DBUtil.performSuspending. get yields the first
 * matching row or null, and all maps every row with the same column-to-field conversions.
 */
package com.solredor.app.data;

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
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReadingProgressDao_Impl implements ReadingProgressDao {
  // Database handed to each performSuspending call.
  private final RoomDatabase __db;

  // Built once and reused by every save.
  private final EntityInsertAdapter<ReadingProgressEntity> __insertAdapterOfReadingProgressEntity;

  public ReadingProgressDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfReadingProgressEntity = new EntityInsertAdapter<ReadingProgressEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE makes save act as an upsert: when the new row clashes with an existing
        // one on a unique or primary key, the old row is replaced instead of the insert failing,
        // so repeated saves while reading overwrite it.
        return "INSERT OR REPLACE INTO `reading_progress` (`publicationId`,`pageIndex`,`offset`,`zoom`,`lastReadAt`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ReadingProgressEntity entity) {
        if (entity.getPublicationId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getPublicationId());
        }
        // Parameters follow the column list: pageIndex and lastReadAt as integers, offset and zoom
        // as floats widened to double. Widening a float to double is exact, so narrowing back to
        // float in get and all returns the same value, for example 1.25f.
        statement.bindLong(2, entity.getPageIndex());
        statement.bindDouble(3, entity.getOffset());
        statement.bindDouble(4, entity.getZoom());
        statement.bindLong(5, entity.getLastReadAt());
      }
    };
  }

  @Override
  public Object save(final ReadingProgressEntity item, final Continuation<? super Unit> $completion) {
    // A null item is rejected with NullPointerException before any database work.
    if (item == null) throw new NullPointerException();
    // false, true means a write inside a transaction.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfReadingProgressEntity.insert(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object get(final String publicationId,
      final Continuation<? super ReadingProgressEntity> $completion) {
    // LIMIT 1 stops after the first match; a null publicationId binds NULL, which matches no row,
    // so the result is null.
    final String _sql = "SELECT * FROM reading_progress WHERE publicationId = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (publicationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, publicationId);
        }
        final int _columnIndexOfPublicationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "publicationId");
        final int _columnIndexOfPageIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pageIndex");
        final int _columnIndexOfOffset = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "offset");
        final int _columnIndexOfZoom = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "zoom");
        final int _columnIndexOfLastReadAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastReadAt");
        final ReadingProgressEntity _result;
        // A single step reads at most one row; when none matches, the result is null and callers
        // must handle a missing record.
        if (_stmt.step()) {
          final String _tmpPublicationId;
          if (_stmt.isNull(_columnIndexOfPublicationId)) {
            _tmpPublicationId = null;
          } else {
            _tmpPublicationId = _stmt.getText(_columnIndexOfPublicationId);
          }
          final int _tmpPageIndex;
          // pageIndex is narrowed from a 64-bit integer to int, so a stored value outside int
          // range would wrap.
          _tmpPageIndex = (int) (_stmt.getLong(_columnIndexOfPageIndex));
          final float _tmpOffset;
          _tmpOffset = (float) (_stmt.getDouble(_columnIndexOfOffset));
          final float _tmpZoom;
          _tmpZoom = (float) (_stmt.getDouble(_columnIndexOfZoom));
          final long _tmpLastReadAt;
          _tmpLastReadAt = _stmt.getLong(_columnIndexOfLastReadAt);
          _result = new ReadingProgressEntity(_tmpPublicationId,_tmpPageIndex,_tmpOffset,_tmpZoom,_tmpLastReadAt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // Closed in finally so the statement is released even when a column lookup or step throws.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object all(final Continuation<? super List<ReadingProgressEntity>> $completion) {
    // Every row with no ORDER BY, so list order is whatever SQLite yields; an empty table gives an
    // empty list.
    final String _sql = "SELECT * FROM reading_progress";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfPublicationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "publicationId");
        final int _columnIndexOfPageIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pageIndex");
        final int _columnIndexOfOffset = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "offset");
        final int _columnIndexOfZoom = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "zoom");
        final int _columnIndexOfLastReadAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastReadAt");
        final List<ReadingProgressEntity> _result = new ArrayList<ReadingProgressEntity>();
        while (_stmt.step()) {
          final String _tmpPublicationId;
          if (_stmt.isNull(_columnIndexOfPublicationId)) {
            _tmpPublicationId = null;
          } else {
            _tmpPublicationId = _stmt.getText(_columnIndexOfPublicationId);
          }
          final int _tmpPageIndex;
          _tmpPageIndex = (int) (_stmt.getLong(_columnIndexOfPageIndex));
          final float _tmpOffset;
          _tmpOffset = (float) (_stmt.getDouble(_columnIndexOfOffset));
          final float _tmpZoom;
          _tmpZoom = (float) (_stmt.getDouble(_columnIndexOfZoom));
          final long _tmpLastReadAt;
          _tmpLastReadAt = _stmt.getLong(_columnIndexOfLastReadAt);
          _result.add(new ReadingProgressEntity(_tmpPublicationId,_tmpPageIndex,_tmpOffset,_tmpZoom,_tmpLastReadAt));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object delete(final String publicationId, final Continuation<? super Unit> $completion) {
    // Deletes the progress of one publication; a null publicationId matches nothing and deletes no
    // row.
    final String _sql = "DELETE FROM reading_progress WHERE publicationId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (publicationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, publicationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed: each column maps directly to text, an integer or a real.
    return Collections.emptyList();
  }
}
