/*
 * Reads and writes rows of the publication_note_fields table through a Room database, each row
 * mapping to a PublicationNoteFieldEntity with seven columns. Two adapters built once in the
 * constructor hold the insert and update statements and bind entity getters to their positional
 * parameters; insertAll and update hand items to them. The three reads share one column-by-column
 * mapping from a result row to a new entity, and observeForNote wraps that mapping in a Flow that
 * reruns when the table changes. Every write goes through DBUtil.performSuspending inside a
 * transaction, and every one-shot read runs read-only outside one.
 */
package com.solredor.app.data;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class PublicationNoteFieldDao_Impl implements PublicationNoteFieldDao {
  // Database whose connections every method uses; the same instance goes to each performSuspending
  // and createFlow call.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by each insertAll call; its statement replaces a
  // clashing row instead of failing.
  private final EntityInsertAdapter<PublicationNoteFieldEntity> __insertAdapterOfPublicationNoteFieldEntity;

  // Built once as well; it matches the target row by id, so an entity whose id has no row changes
  // nothing.
  private final EntityDeleteOrUpdateAdapter<PublicationNoteFieldEntity> __updateAdapterOfPublicationNoteFieldEntity;

  public PublicationNoteFieldDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfPublicationNoteFieldEntity = new EntityInsertAdapter<PublicationNoteFieldEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE: when a new row would clash with an existing one on a unique or
        // primary key, SQLite deletes the old row and writes the new one, so saving a field again
        // overwrites it rather than throwing.
        return "INSERT OR REPLACE INTO `publication_note_fields` (`id`,`noteId`,`heading`,`guidance`,`content`,`sortOrder`,`updatedAt`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PublicationNoteFieldEntity entity) {
        // Parameter positions follow the column list in createQuery: 1 id, 2 noteId, 3 heading, 4
        // guidance, 5 content, 6 sortOrder, 7 updatedAt. Each text getter that returns null is
        // bound as SQL NULL.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getNoteId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getNoteId());
        }
        if (entity.getHeading() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getHeading());
        }
        if (entity.getGuidance() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getGuidance());
        }
        if (entity.getContent() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getContent());
        }
        // sortOrder and updatedAt are primitives, so they are bound as integers and never as NULL.
        statement.bindLong(6, entity.getSortOrder());
        statement.bindLong(7, entity.getUpdatedAt());
      }
    };
    this.__updateAdapterOfPublicationNoteFieldEntity = new EntityDeleteOrUpdateAdapter<PublicationNoteFieldEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint violation fail the statement and undo its changes; id
        // appears both in SET and in WHERE, so the matched row keeps its id.
        return "UPDATE OR ABORT `publication_note_fields` SET `id` = ?,`noteId` = ?,`heading` = ?,`guidance` = ?,`content` = ?,`sortOrder` = ?,`updatedAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PublicationNoteFieldEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getNoteId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getNoteId());
        }
        if (entity.getHeading() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getHeading());
        }
        if (entity.getGuidance() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getGuidance());
        }
        if (entity.getContent() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getContent());
        }
        statement.bindLong(6, entity.getSortOrder());
        statement.bindLong(7, entity.getUpdatedAt());
        // Parameter 8 fills the WHERE clause. If id is null the clause reads id = NULL, which SQL
        // never treats as true, so no row is updated.
        if (entity.getId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getId());
        }
      }
    };
  }

  @Override
  public Object insertAll(final List<PublicationNoteFieldEntity> items,
      final Continuation<? super Unit> $completion) {
    // A null list is rejected with NullPointerException before the database is touched.
    if (items == null) throw new NullPointerException();
    // false, true means not read-only and inside one transaction, so if writing any item throws,
    // the items written before it are rolled back too.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPublicationNoteFieldEntity.insert(_connection, items);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object update(final PublicationNoteFieldEntity item,
      final Continuation<? super Unit> $completion) {
    // A null item is rejected with NullPointerException before the database is touched.
    if (item == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __updateAdapterOfPublicationNoteFieldEntity.handle(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Flow<List<PublicationNoteFieldEntity>> observeForNote(final String noteId) {
    // Rows come back in ascending sortOrder; rows with equal sortOrder have no defined order among
    // themselves.
    final String _sql = "SELECT * FROM publication_note_fields WHERE noteId = ? ORDER BY sortOrder";
    // createFlow watches the publication_note_fields table and reruns this block whenever that
    // table is written, emitting a fresh list each time; false means the read is not wrapped in a
    // transaction.
    return FlowUtil.createFlow(__db, false, new String[] {"publication_note_fields"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null noteId binds NULL, and noteId = NULL is never true in SQL, so the result is an
        // empty list rather than the rows whose noteId is null.
        if (noteId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, noteId);
        }
        // Column positions are looked up by name on each run instead of assumed from the table
        // layout; a missing column throws before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfNoteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "noteId");
        final int _columnIndexOfHeading = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "heading");
        final int _columnIndexOfGuidance = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "guidance");
        final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
        final int _columnIndexOfSortOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sortOrder");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        // Stays empty when no row matches, so callers get an empty list and never null.
        final List<PublicationNoteFieldEntity> _result = new ArrayList<PublicationNoteFieldEntity>();
        // step moves to the next row and returns false after the last one, ending the loop.
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpNoteId;
          if (_stmt.isNull(_columnIndexOfNoteId)) {
            _tmpNoteId = null;
          } else {
            _tmpNoteId = _stmt.getText(_columnIndexOfNoteId);
          }
          final String _tmpHeading;
          if (_stmt.isNull(_columnIndexOfHeading)) {
            _tmpHeading = null;
          } else {
            _tmpHeading = _stmt.getText(_columnIndexOfHeading);
          }
          final String _tmpGuidance;
          if (_stmt.isNull(_columnIndexOfGuidance)) {
            _tmpGuidance = null;
          } else {
            _tmpGuidance = _stmt.getText(_columnIndexOfGuidance);
          }
          final String _tmpContent;
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null;
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent);
          }
          final int _tmpSortOrder;
          // sortOrder is read as a 64-bit integer and narrowed to int; a stored value such as
          // 2147483648 would wrap to -2147483648.
          _tmpSortOrder = (int) (_stmt.getLong(_columnIndexOfSortOrder));
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _result.add(new PublicationNoteFieldEntity(_tmpId,_tmpNoteId,_tmpHeading,_tmpGuidance,_tmpContent,_tmpSortOrder,_tmpUpdatedAt));
        }
        return _result;
      } finally {
        // Closed in finally so the statement is released even when binding, a column lookup or a
        // step throws.
        _stmt.close();
      }
    });
  }

  @Override
  public Object allForNote(final String noteId,
      final Continuation<? super List<PublicationNoteFieldEntity>> $completion) {
    final String _sql = "SELECT * FROM publication_note_fields WHERE noteId = ? ORDER BY sortOrder";
    // true, false means read-only and outside a transaction, unlike the writes. Query and mapping
    // match observeForNote, but this returns one snapshot instead of a stream.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (noteId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, noteId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfNoteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "noteId");
        final int _columnIndexOfHeading = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "heading");
        final int _columnIndexOfGuidance = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "guidance");
        final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
        final int _columnIndexOfSortOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sortOrder");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final List<PublicationNoteFieldEntity> _result = new ArrayList<PublicationNoteFieldEntity>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpNoteId;
          if (_stmt.isNull(_columnIndexOfNoteId)) {
            _tmpNoteId = null;
          } else {
            _tmpNoteId = _stmt.getText(_columnIndexOfNoteId);
          }
          final String _tmpHeading;
          if (_stmt.isNull(_columnIndexOfHeading)) {
            _tmpHeading = null;
          } else {
            _tmpHeading = _stmt.getText(_columnIndexOfHeading);
          }
          final String _tmpGuidance;
          if (_stmt.isNull(_columnIndexOfGuidance)) {
            _tmpGuidance = null;
          } else {
            _tmpGuidance = _stmt.getText(_columnIndexOfGuidance);
          }
          final String _tmpContent;
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null;
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent);
          }
          final int _tmpSortOrder;
          _tmpSortOrder = (int) (_stmt.getLong(_columnIndexOfSortOrder));
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _result.add(new PublicationNoteFieldEntity(_tmpId,_tmpNoteId,_tmpHeading,_tmpGuidance,_tmpContent,_tmpSortOrder,_tmpUpdatedAt));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object all(final Continuation<? super List<PublicationNoteFieldEntity>> $completion) {
    // No WHERE or ORDER BY: every row of the table comes back, in whatever order SQLite yields
    // them; an empty table gives an empty list.
    final String _sql = "SELECT * FROM publication_note_fields";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfNoteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "noteId");
        final int _columnIndexOfHeading = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "heading");
        final int _columnIndexOfGuidance = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "guidance");
        final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
        final int _columnIndexOfSortOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sortOrder");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final List<PublicationNoteFieldEntity> _result = new ArrayList<PublicationNoteFieldEntity>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpNoteId;
          if (_stmt.isNull(_columnIndexOfNoteId)) {
            _tmpNoteId = null;
          } else {
            _tmpNoteId = _stmt.getText(_columnIndexOfNoteId);
          }
          final String _tmpHeading;
          if (_stmt.isNull(_columnIndexOfHeading)) {
            _tmpHeading = null;
          } else {
            _tmpHeading = _stmt.getText(_columnIndexOfHeading);
          }
          final String _tmpGuidance;
          if (_stmt.isNull(_columnIndexOfGuidance)) {
            _tmpGuidance = null;
          } else {
            _tmpGuidance = _stmt.getText(_columnIndexOfGuidance);
          }
          final String _tmpContent;
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null;
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent);
          }
          final int _tmpSortOrder;
          _tmpSortOrder = (int) (_stmt.getLong(_columnIndexOfSortOrder));
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _result.add(new PublicationNoteFieldEntity(_tmpId,_tmpNoteId,_tmpHeading,_tmpGuidance,_tmpContent,_tmpSortOrder,_tmpUpdatedAt));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteForNote(final String noteId, final Continuation<? super Unit> $completion) {
    // Removes every field row of one note; a null noteId matches no row and deletes nothing.
    final String _sql = "DELETE FROM publication_note_fields WHERE noteId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (noteId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, noteId);
        }
        // One step runs the DELETE; nothing is read back, so the caller is not told how many rows
        // went.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteForPublication(final String publicationId,
      final Continuation<? super Unit> $completion) {
    // The subquery collects the ids of publication_notes rows belonging to the publication, and
    // every field whose noteId is among them is deleted. It relies on those note rows still
    // existing, so it has to run before the notes themselves are removed, or no field matches and
    // the fields stay.
    final String _sql = "DELETE FROM publication_note_fields WHERE noteId IN (SELECT id FROM publication_notes WHERE publicationId = ?)";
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
    // No type converters are needed: every column maps directly to text, an int or a long.
    return Collections.emptyList();
  }
}
