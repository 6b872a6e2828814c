/*
 * Reads and writes folder rows in the collections table through Room, turning each row into a
 * CollectionEntity and back. The constructor builds one insert adapter that every insert call
 * reuses. insert and childCount run as suspending calls on the shared RoomDatabase: insert as a
 * write inside a transaction, and childCount as a read-only query. observeAll instead returns a
 * Flow that re-runs its query whenever Room reports a change to collections.
 */
package com.solredor.app.data;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO for the collections table (folders). parentId is NULL for a root folder.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CollectionDao_Impl implements CollectionDao {
  private final RoomDatabase __db;

  // INSERT OR ABORT: a second insert with an existing id throws instead of replacing the row.
  private final EntityInsertAdapter<CollectionEntity> __insertAdapterOfCollectionEntity;

  // The adapter's bind fills placeholders 1 to 6 in the order id, parentId, name, sortOrder,
  // createdAt, updatedAt, so adding a column means changing the column list, the placeholders and
  // this binding together.
  public CollectionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfCollectionEntity = new EntityInsertAdapter<CollectionEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `collections` (`id`,`parentId`,`name`,`sortOrder`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CollectionEntity entity) {
        // Each text column binds SQL NULL when its getter returns null, so a root folder is stored
        // with parentId NULL rather than an empty string.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getParentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getParentId());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getName());
        }
        statement.bindLong(4, entity.getSortOrder());
        statement.bindLong(5, entity.getCreatedAt());
        statement.bindLong(6, entity.getUpdatedAt());
      }
    };
  }

  @Override
  public Object insert(final CollectionEntity item, final Continuation<? super Unit> $completion) {
    // The false and true flags ask for a write connection and a transaction, and the lambda's Unit
    // result completes the suspended call. An abort caused by a duplicate id comes back as an
    // exception from this call.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfCollectionEntity.insert(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Emits every folder by sortOrder, then by name ignoring case, again after any write to
  // `collections`.
  @Override
  public Flow<List<CollectionEntity>> observeAll() {
    final String _sql = "SELECT * FROM collections ORDER BY sortOrder ASC, name COLLATE NOCASE ASC";
    // Passing collections as the only observed table means writes to other tables do not re-emit
    // this list.
    return FlowUtil.createFlow(__db, false, new String[] {"collections"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up by name once per query, before stepping, so the mapping
        // does not depend on the column order of SELECT *; a missing column throws.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfParentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "parentId");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfSortOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sortOrder");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final List<CollectionEntity> _result = new ArrayList<CollectionEntity>();
        // An empty table yields an empty list, never null.
        while (_stmt.step()) {
          final CollectionEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpParentId;
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null;
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final int _tmpSortOrder;
          // sortOrder is read as a long and narrowed to int for the entity constructor.
          _tmpSortOrder = (int) (_stmt.getLong(_columnIndexOfSortOrder));
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _item = new CollectionEntity(_tmpId,_tmpParentId,_tmpName,_tmpSortOrder,_tmpCreatedAt,_tmpUpdatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when mapping a row throws.
        _stmt.close();
      }
    });
  }

  // Counts the folders directly under parentId; a null parentId counts the root folders.
  @Override
  public Object childCount(final String parentId, final Continuation<? super Integer> $completion) {
    // The second branch is needed because parentId = NULL is never true in SQL. With parentId "a",
    // the first branch matches rows whose parentId is 'a' and the second is false. With null, the
    // first branch matches nothing and the second matches every row whose parentId IS NULL.
    final String _sql = "SELECT COUNT(*) FROM collections WHERE (parentId = ?) OR (parentId IS NULL AND ? IS NULL)";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // :parentId appears twice in the query, so the same value fills both placeholders.
        int _argIndex = 1;
        if (parentId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, parentId);
        }
        _argIndex = 2;
        if (parentId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, parentId);
        }
        final Integer _result;
        // COUNT(*) returns one row even when nothing matches, so a parent with no child folders
        // yields 0.
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(0));
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // No type converters are listed because every column maps directly to a Java string, int or
  // long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
