/*
 * Maps AnnotationEntity objects to rows of the annotations table and back. insert binds all
 * sixteen columns through a prepared adapter. observeForPublication and all step through a SELECT
 * * result and rebuild one entity per row, finding each column by name. delete and
 * deleteForPublication each run a single DELETE. Suspending methods go through
 * DBUtil.performSuspending on __db, while observeForPublication returns a Flow from
 * FlowUtil.createFlow. The one DbConverters instance turns the type between AnnotationType and
 * text in both directions, and every nullable value becomes SQL NULL on write and null on read.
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
 * Room DAO for the annotations table. The type column is stored as the AnnotationType name
 * through DbConverters, and left, top, right and bottom stay NULL for page notes and bookmarks.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AnnotationDao_Impl implements AnnotationDao {
  // Every method uses this database: the insert adapter, performSuspending and createFlow all get
  // their connections from it.
  private final RoomDatabase __db;

  // Writes the whole row with INSERT OR REPLACE, so saving an edited annotation overwrites it.
  private final EntityInsertAdapter<AnnotationEntity> __insertAdapterOfAnnotationEntity;

  // Created here directly, which is why getRequiredConverters returns an empty list.
  private final DbConverters __dbConverters = new DbConverters();

  // Only builds the insert adapter, and no SQL runs until a method is called. AppDatabase_Impl
  // creates one instance and caches it, so the adapter and converter are reused across calls.
  public AnnotationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfAnnotationEntity = new EntityInsertAdapter<AnnotationEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // `left` and `right` are SQL keywords, so every column name stays quoted.
        return "INSERT OR REPLACE INTO `annotations` (`id`,`publicationId`,`pageIndex`,`type`,`left`,`top`,`right`,`bottom`,`selectedText`,`noteText`,`colorKey`,`rotation`,`createdAt`,`updatedAt`,`deletedAt`,`revision`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills parameters 1 to 16 in the order of the column list in createQuery, so a new or moved
      // column has to change both together. Nullable values get an explicit NULL branch because
      // unboxing a null Float for bindDouble would throw NullPointerException before SQLite sees
      // the value.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final AnnotationEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getPublicationId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getPublicationId());
        }
        // pageIndex, rotation, createdAt, updatedAt and revision are primitives in the entity, so
        // they can't be null and bind directly. The ints widen to long for bindLong.
        statement.bindLong(3, entity.getPageIndex());
        // The stored text is whatever typeToString returns. If it returns null, NULL is bound, and
        // the NOT NULL type column makes SQLite reject the insert even under OR REPLACE, because
        // that column has no default.
        final String _tmp = __dbConverters.typeToString(entity.getType());
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, _tmp);
        }
        // Each edge is a Float bound through bindDouble, so the REAL column holds the widened
        // double: 0.1f is stored as 0.10000000149011612. The readers narrow it with a float cast,
        // which gives back exactly 0.1f, so a save-and-load cycle keeps the coordinate.
        if (entity.getLeft() == null) {
          statement.bindNull(5);
        } else {
          statement.bindDouble(5, entity.getLeft());
        }
        if (entity.getTop() == null) {
          statement.bindNull(6);
        } else {
          statement.bindDouble(6, entity.getTop());
        }
        if (entity.getRight() == null) {
          statement.bindNull(7);
        } else {
          statement.bindDouble(7, entity.getRight());
        }
        if (entity.getBottom() == null) {
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.getBottom());
        }
        if (entity.getSelectedText() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getSelectedText());
        }
        if (entity.getNoteText() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getNoteText());
        }
        if (entity.getColorKey() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getColorKey());
        }
        statement.bindLong(12, entity.getRotation());
        statement.bindLong(13, entity.getCreatedAt());
        statement.bindLong(14, entity.getUpdatedAt());
        // deletedAt is the one nullable Long, so it alone among the integer columns needs a NULL
        // branch. A set timestamp binds as is.
        if (entity.getDeletedAt() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getDeletedAt());
        }
        statement.bindLong(16, entity.getRevision());
      }
    };
  }

  // Runs the adapter as a write inside a transaction (read-only false, transaction true). The
  // suspending call resumes with Unit once the row is written, and a constraint failure surfaces
  // as an exception from this call.
  @Override
  public Object insert(final AnnotationEntity item, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfAnnotationEntity.insert(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Emits one publication's annotations by page, again after any write to `annotations`.
  @Override
  public Flow<List<AnnotationEntity>> observeForPublication(final String publicationId) {
    // Matches by equality, so a null publicationId binds NULL, and because = NULL is never true in
    // SQL the Flow emits an empty list. ORDER BY pageIndex alone leaves the order of annotations
    // on the same page unspecified.
    final String _sql = "SELECT * FROM annotations WHERE publicationId = ? ORDER BY pageIndex";
    // The table array tells the invalidation tracker what to watch, and false runs the query
    // without a transaction. If the query ever reads another table, that table must be listed here
    // too, or the Flow won't re-run when only that table changes.
    return FlowUtil.createFlow(__db, false, new String[] {"annotations"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (publicationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, publicationId);
        }
        // SELECT * returns columns in table order, so each position is looked up by name once per
        // run rather than assumed. getColumnIndexOrThrow throws if a name is absent, so a column
        // renamed in the schema but not here fails on the first read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPublicationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "publicationId");
        final int _columnIndexOfPageIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pageIndex");
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfLeft = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "left");
        final int _columnIndexOfTop = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "top");
        final int _columnIndexOfRight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "right");
        final int _columnIndexOfBottom = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bottom");
        final int _columnIndexOfSelectedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "selectedText");
        final int _columnIndexOfNoteText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "noteText");
        final int _columnIndexOfColorKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "colorKey");
        final int _columnIndexOfRotation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rotation");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfDeletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deletedAt");
        final int _columnIndexOfRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revision");
        final List<AnnotationEntity> _result = new ArrayList<AnnotationEntity>();
        // step returns false once the rows run out, so no match leaves _result empty. The returned
        // list is never null.
        while (_stmt.step()) {
          final AnnotationEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpPublicationId;
          if (_stmt.isNull(_columnIndexOfPublicationId)) {
            _tmpPublicationId = null;
          } else {
            _tmpPublicationId = _stmt.getText(_columnIndexOfPublicationId);
          }
          final int _tmpPageIndex;
          // SQLite returns integers as long, and the cast keeps only the low 32 bits: a stored
          // 2147483648 would come back as -2147483648. Values written by insert come from an int,
          // so they fit.
          _tmpPageIndex = (int) (_stmt.getLong(_columnIndexOfPageIndex));
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfType);
          }
          final AnnotationType _tmpType;
          // A NULL type cell reaches stringToType as null, and whatever AnnotationType it returns
          // goes into the entity unchanged.
          _tmpType = __dbConverters.stringToType(_tmp);
          final Float _tmpLeft;
          if (_stmt.isNull(_columnIndexOfLeft)) {
            _tmpLeft = null;
          } else {
            // REAL comes back as double and is narrowed to float, which undoes the widening in
            // bind.
            _tmpLeft = (float) (_stmt.getDouble(_columnIndexOfLeft));
          }
          final Float _tmpTop;
          if (_stmt.isNull(_columnIndexOfTop)) {
            _tmpTop = null;
          } else {
            _tmpTop = (float) (_stmt.getDouble(_columnIndexOfTop));
          }
          final Float _tmpRight;
          if (_stmt.isNull(_columnIndexOfRight)) {
            _tmpRight = null;
          } else {
            _tmpRight = (float) (_stmt.getDouble(_columnIndexOfRight));
          }
          final Float _tmpBottom;
          if (_stmt.isNull(_columnIndexOfBottom)) {
            _tmpBottom = null;
          } else {
            _tmpBottom = (float) (_stmt.getDouble(_columnIndexOfBottom));
          }
          final String _tmpSelectedText;
          if (_stmt.isNull(_columnIndexOfSelectedText)) {
            _tmpSelectedText = null;
          } else {
            _tmpSelectedText = _stmt.getText(_columnIndexOfSelectedText);
          }
          final String _tmpNoteText;
          if (_stmt.isNull(_columnIndexOfNoteText)) {
            _tmpNoteText = null;
          } else {
            _tmpNoteText = _stmt.getText(_columnIndexOfNoteText);
          }
          final String _tmpColorKey;
          if (_stmt.isNull(_columnIndexOfColorKey)) {
            _tmpColorKey = null;
          } else {
            _tmpColorKey = _stmt.getText(_columnIndexOfColorKey);
          }
          final int _tmpRotation;
          _tmpRotation = (int) (_stmt.getLong(_columnIndexOfRotation));
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          final Long _tmpDeletedAt;
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null;
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt);
          }
          final long _tmpRevision;
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision);
          // Arguments follow the same sixteen-column order as the insert parameters. A new column
          // has to be added in four places in this class: the insert SQL, bind, and the read loops
          // of observeForPublication and all.
          _item = new AnnotationEntity(_tmpId,_tmpPublicationId,_tmpPageIndex,_tmpType,_tmpLeft,_tmpTop,_tmpRight,_tmpBottom,_tmpSelectedText,_tmpNoteText,_tmpColorKey,_tmpRotation,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpRevision);
          _result.add(_item);
        }
        return _result;
      } finally {
        // finally closes the statement even if a column lookup or the converter throws, so the
        // prepared statement isn't left open on the connection.
        _stmt.close();
      }
    });
  }

  // Reads every annotation of every publication once, as a read-only call without a transaction
  // (true, false). With no WHERE, rows whose deletedAt is set are returned too. With no ORDER BY,
  // SQLite guarantees no order. Unlike observeForPublication, nothing re-runs on later writes.
  @Override
  public Object all(final Continuation<? super List<AnnotationEntity>> $completion) {
    final String _sql = "SELECT * FROM annotations";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPublicationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "publicationId");
        final int _columnIndexOfPageIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pageIndex");
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfLeft = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "left");
        final int _columnIndexOfTop = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "top");
        final int _columnIndexOfRight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "right");
        final int _columnIndexOfBottom = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bottom");
        final int _columnIndexOfSelectedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "selectedText");
        final int _columnIndexOfNoteText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "noteText");
        final int _columnIndexOfColorKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "colorKey");
        final int _columnIndexOfRotation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rotation");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfDeletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deletedAt");
        final int _columnIndexOfRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revision");
        final List<AnnotationEntity> _result = new ArrayList<AnnotationEntity>();
        // Uses the same row mapping as observeForPublication. Each nullable column is checked with
        // isNull before its getter, so a NULL cell comes back as null.
        while (_stmt.step()) {
          final AnnotationEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpPublicationId;
          if (_stmt.isNull(_columnIndexOfPublicationId)) {
            _tmpPublicationId = null;
          } else {
            _tmpPublicationId = _stmt.getText(_columnIndexOfPublicationId);
          }
          final int _tmpPageIndex;
          _tmpPageIndex = (int) (_stmt.getLong(_columnIndexOfPageIndex));
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfType);
          }
          final AnnotationType _tmpType;
          _tmpType = __dbConverters.stringToType(_tmp);
          final Float _tmpLeft;
          if (_stmt.isNull(_columnIndexOfLeft)) {
            _tmpLeft = null;
          } else {
            _tmpLeft = (float) (_stmt.getDouble(_columnIndexOfLeft));
          }
          final Float _tmpTop;
          if (_stmt.isNull(_columnIndexOfTop)) {
            _tmpTop = null;
          } else {
            _tmpTop = (float) (_stmt.getDouble(_columnIndexOfTop));
          }
          final Float _tmpRight;
          if (_stmt.isNull(_columnIndexOfRight)) {
            _tmpRight = null;
          } else {
            _tmpRight = (float) (_stmt.getDouble(_columnIndexOfRight));
          }
          final Float _tmpBottom;
          if (_stmt.isNull(_columnIndexOfBottom)) {
            _tmpBottom = null;
          } else {
            _tmpBottom = (float) (_stmt.getDouble(_columnIndexOfBottom));
          }
          final String _tmpSelectedText;
          if (_stmt.isNull(_columnIndexOfSelectedText)) {
            _tmpSelectedText = null;
          } else {
            _tmpSelectedText = _stmt.getText(_columnIndexOfSelectedText);
          }
          final String _tmpNoteText;
          if (_stmt.isNull(_columnIndexOfNoteText)) {
            _tmpNoteText = null;
          } else {
            _tmpNoteText = _stmt.getText(_columnIndexOfNoteText);
          }
          final String _tmpColorKey;
          if (_stmt.isNull(_columnIndexOfColorKey)) {
            _tmpColorKey = null;
          } else {
            _tmpColorKey = _stmt.getText(_columnIndexOfColorKey);
          }
          final int _tmpRotation;
          _tmpRotation = (int) (_stmt.getLong(_columnIndexOfRotation));
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          final Long _tmpDeletedAt;
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null;
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt);
          }
          final long _tmpRevision;
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision);
          _item = new AnnotationEntity(_tmpId,_tmpPublicationId,_tmpPageIndex,_tmpType,_tmpLeft,_tmpTop,_tmpRight,_tmpBottom,_tmpSelectedText,_tmpNoteText,_tmpColorKey,_tmpRotation,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpRevision);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes the row itself rather than setting deletedAt. An id with no row, or a null id, deletes
  // nothing and still completes with Unit, so the result doesn't show whether a row existed.
  @Override
  public Object delete(final String id, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM annotations WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // A DELETE yields no rows, so one step runs it to completion. The changed-row count is not
        // read.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes all annotations of one publication in a single statement inside a write transaction,
  // including ones whose deletedAt is set. A null publicationId matches nothing, for the same
  // reason as in observeForPublication.
  @Override
  public Object deleteForPublication(final String publicationId,
      final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM annotations WHERE publicationId = ?";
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

  // Names the converter classes that must be handed to the database builder for this DAO.
  // AppDatabase_Impl.getRequiredTypeConverters stores this empty list under AnnotationDao.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
