/*
 * Stores note templates, each with a name, markdown text, a builtIn flag and two timestamps, in
 * the note_templates table through Room, and maps each row to a NoteTemplateEntity. The
 * constructor builds three write adapters that bind the same six columns and differ only in how a
 * clash with an existing row is handled: replace, skip or abort. insert, insertIfMissing and
 * update each run one adapter as a suspending write inside a transaction, while get and delete
 * prepare their own statements keyed on id. observeAll returns a Flow that re-reads the whole
 * table after each write to note_templates, converting builtIn between boolean and integer in both
 * directions.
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

/**
 * Room DAO for the note_templates table. builtIn is stored as 1 or 0.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NoteTemplateDao_Impl implements NoteTemplateDao {
  private final RoomDatabase __db;

  // INSERT OR REPLACE, used by insert.
  private final EntityInsertAdapter<NoteTemplateEntity> __insertAdapterOfNoteTemplateEntity;

  // INSERT OR IGNORE, used by insertIfMissing.
  private final EntityInsertAdapter<NoteTemplateEntity> __insertAdapterOfNoteTemplateEntity_1;

  // UPDATE OR ABORT keyed on id.
  private final EntityDeleteOrUpdateAdapter<NoteTemplateEntity> __updateAdapterOfNoteTemplateEntity;

  // The three adapters are built once here and held for the DAO's lifetime. All three bind the
  // columns in the order id, name, markdown, builtIn, createdAt, updatedAt, so a schema change
  // must touch each of them alike.
  public NoteTemplateDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfNoteTemplateEntity = new EntityInsertAdapter<NoteTemplateEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // On a clash with an existing row, REPLACE deletes that row and inserts this one, so
        // insert acts as an upsert that overwrites every column, createdAt included.
        return "INSERT OR REPLACE INTO `note_templates` (`id`,`name`,`markdown`,`builtIn`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final NoteTemplateEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getName());
        }
        if (entity.getMarkdown() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getMarkdown());
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0; observeAll and get
        // turn the value back into a boolean.
        final int _tmp = entity.getBuiltIn() ? 1 : 0;
        statement.bindLong(4, _tmp);
        statement.bindLong(5, entity.getCreatedAt());
        statement.bindLong(6, entity.getUpdatedAt());
      }
    };
    this.__insertAdapterOfNoteTemplateEntity_1 = new EntityInsertAdapter<NoteTemplateEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // IGNORE skips the insert on a clash without raising an error, leaving the existing row
        // and its values untouched.
        return "INSERT OR IGNORE INTO `note_templates` (`id`,`name`,`markdown`,`builtIn`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final NoteTemplateEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getName());
        }
        if (entity.getMarkdown() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getMarkdown());
        }
        final int _tmp = entity.getBuiltIn() ? 1 : 0;
        statement.bindLong(4, _tmp);
        statement.bindLong(5, entity.getCreatedAt());
        statement.bindLong(6, entity.getUpdatedAt());
      }
    };
    this.__updateAdapterOfNoteTemplateEntity = new EntityDeleteOrUpdateAdapter<NoteTemplateEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // id is set to the same value the WHERE clause matches, so the key never changes. When no
        // row has that id, the statement changes nothing and raises no error.
        return "UPDATE OR ABORT `note_templates` SET `id` = ?,`name` = ?,`markdown` = ?,`builtIn` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final NoteTemplateEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getName());
        }
        if (entity.getMarkdown() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getMarkdown());
        }
        final int _tmp = entity.getBuiltIn() ? 1 : 0;
        statement.bindLong(4, _tmp);
        statement.bindLong(5, entity.getCreatedAt());
        statement.bindLong(6, entity.getUpdatedAt());
        // Placeholder 7 is the WHERE key and is bound from the same getter as placeholder 1; a
        // null id makes WHERE id = NULL match no row.
        if (entity.getId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getId());
        }
      }
    };
  }

  @Override
  public Object insert(final NoteTemplateEntity item,
      final Continuation<? super Unit> $completion) {
    // Runs as a write in a transaction; the Unit result completes the suspended call.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfNoteTemplateEntity.insert(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Returns the new row id, or -1 when a row with this id already exists and nothing was
  // inserted.
  @Override
  public Object insertIfMissing(final NoteTemplateEntity item,
      final Continuation<? super Long> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Unlike insert, a repeat call with the same id keeps the stored row's name, markdown and
      // timestamps instead of overwriting them.
      return __insertAdapterOfNoteTemplateEntity_1.insertAndReturnId(_connection, item);
    }, $completion);
  }

  @Override
  public Object update(final NoteTemplateEntity item,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // handle runs the UPDATE once for the item. The count of changed rows it reports is not
      // passed on, and the call returns Unit either way.
      __updateAdapterOfNoteTemplateEntity.handle(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Emits every template by name ignoring ASCII case, again after any write to
  // `note_templates`.
  @Override
  public Flow<List<NoteTemplateEntity>> observeAll() {
    // With no second sort key, templates whose names compare equal come back in an order SQLite
    // chooses.
    final String _sql = "SELECT * FROM note_templates ORDER BY name COLLATE NOCASE";
    // Only note_templates is observed, so writes to other tables do not re-emit this list; each
    // emission is a new list built from a fresh query.
    return FlowUtil.createFlow(__db, false, new String[] {"note_templates"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column indexes are resolved by name before stepping, so the mapping works with whatever
        // column order SELECT * returns; a missing column throws.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfMarkdown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "markdown");
        final int _columnIndexOfBuiltIn = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "builtIn");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final List<NoteTemplateEntity> _result = new ArrayList<NoteTemplateEntity>();
        while (_stmt.step()) {
          final NoteTemplateEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpMarkdown;
          if (_stmt.isNull(_columnIndexOfMarkdown)) {
            _tmpMarkdown = null;
          } else {
            _tmpMarkdown = _stmt.getText(_columnIndexOfMarkdown);
          }
          final boolean _tmpBuiltIn;
          final int _tmp;
          // Any nonzero value reads as true, so a stored 2 becomes true and only 0 becomes false.
          _tmp = (int) (_stmt.getLong(_columnIndexOfBuiltIn));
          _tmpBuiltIn = _tmp != 0;
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _item = new NoteTemplateEntity(_tmpId,_tmpName,_tmpMarkdown,_tmpBuiltIn,_tmpCreatedAt,_tmpUpdatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        // The statement is closed in finally even if mapping a row throws.
        _stmt.close();
      }
    });
  }

  // Returns null when no template has this id.
  @Override
  public Object get(final String id, final Continuation<? super NoteTemplateEntity> $completion) {
    final String _sql = "SELECT * FROM note_templates WHERE id = ?";
    // This read is read-only and runs outside a transaction. Unlike observeAll, it returns one
    // snapshot and does not react to later writes.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null id binds SQL NULL, and id = NULL matches no row, so the call returns null.
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfMarkdown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "markdown");
        final int _columnIndexOfBuiltIn = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "builtIn");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final NoteTemplateEntity _result;
        // Only the first matching row is mapped; any further rows are not read.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpMarkdown;
          if (_stmt.isNull(_columnIndexOfMarkdown)) {
            _tmpMarkdown = null;
          } else {
            _tmpMarkdown = _stmt.getText(_columnIndexOfMarkdown);
          }
          final boolean _tmpBuiltIn;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfBuiltIn));
          _tmpBuiltIn = _tmp != 0;
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _result = new NoteTemplateEntity(_tmpId,_tmpName,_tmpMarkdown,_tmpBuiltIn,_tmpCreatedAt,_tmpUpdatedAt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object delete(final String id, final Continuation<? super Unit> $completion) {
    // Deleting an id that is not stored changes nothing and raises no error.
    final String _sql = "DELETE FROM note_templates WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // A single step runs the DELETE; it returns no rows, so its result is not checked.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // The list is empty because every column maps directly to a string, boolean or long without a
  // type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
