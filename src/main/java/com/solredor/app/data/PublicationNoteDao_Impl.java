/*
 * Reads and writes the rows of `publication_notes` through a shared RoomDatabase, mapping each row
 * to a PublicationNoteEntity and back. The writes (insert, update, delete, deleteForPublication)
 * run as suspending calls inside a write transaction. The one-shot reads (get, findForTemplate,
 * all) run read-only and outside a transaction. observeForPublication instead returns a Flow whose
 * query runs again whenever Room reports a change to the table. Every read follows the same steps:
 * bind the arguments, look up each column index by name, step through the rows to build entities,
 * and close the statement in a finally block.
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
 * Room DAO for the publication_notes table. A note's sections live in publication_note_fields.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PublicationNoteDao_Impl implements PublicationNoteDao {
  // The database that supplies a connection to each call; the two adapters and every query below
  // run on connections taken from it.
  private final RoomDatabase __db;

  // INSERT OR ABORT: a duplicate id throws instead of replacing the existing note.
  private final EntityInsertAdapter<PublicationNoteEntity> __insertAdapterOfPublicationNoteEntity;

  // UPDATE OR ABORT keyed on id; an id with no row changes nothing.
  private final EntityDeleteOrUpdateAdapter<PublicationNoteEntity> __updateAdapterOfPublicationNoteEntity;

  // Both adapters are built once here and reused by every insert and update call, so their SQL and
  // bind logic are fixed for the DAO's lifetime.
  public PublicationNoteDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfPublicationNoteEntity = new EntityInsertAdapter<PublicationNoteEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order in this statement fixes bind positions 1 to 7 in bind below; adding or
        // reordering a column means changing both places together.
        return "INSERT OR ABORT INTO `publication_notes` (`id`,`publicationId`,`templateId`,`title`,`markdown`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PublicationNoteEntity entity) {
        // Each text field binds SQL NULL when its getter returns null and binds its text
        // otherwise; whether the table accepts a NULL in that column is up to its schema.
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
        if (entity.getTemplateId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getTemplateId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getTitle());
        }
        if (entity.getMarkdown() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getMarkdown());
        }
        // createdAt and updatedAt are primitive longs, so they are bound directly with no null
        // branch.
        statement.bindLong(6, entity.getCreatedAt());
        statement.bindLong(7, entity.getUpdatedAt());
      }
    };
    this.__updateAdapterOfPublicationNoteEntity = new EntityDeleteOrUpdateAdapter<PublicationNoteEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // SET writes `id` again, and positions 1 and 8 are both bound from the same getId(), so
        // the key of the matched row keeps its value.
        return "UPDATE OR ABORT `publication_notes` SET `id` = ?,`publicationId` = ?,`templateId` = ?,`title` = ?,`markdown` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PublicationNoteEntity entity) {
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
        if (entity.getTemplateId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getTemplateId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getTitle());
        }
        if (entity.getMarkdown() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getMarkdown());
        }
        statement.bindLong(6, entity.getCreatedAt());
        statement.bindLong(7, entity.getUpdatedAt());
        // Position 8 is the WHERE parameter. A null id binds NULL, and since `id = NULL` is never
        // true, no row is updated.
        if (entity.getId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getId());
        }
      }
    };
  }

  // Runs the insert in a write transaction. If the insert aborts, the exception is delivered to
  // the caller through the continuation instead of a normal return.
  @Override
  public Object insert(final PublicationNoteEntity item,
      final Continuation<? super Unit> $completion) {
    // The flags are read-only = false and in-transaction = true, the pattern every write in this
    // DAO uses.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPublicationNoteEntity.insert(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  // handle() returns the number of changed rows, but this method discards it and returns Unit, so
  // a caller cannot tell whether any row matched.
  @Override
  public Object update(final PublicationNoteEntity item,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __updateAdapterOfPublicationNoteEntity.handle(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Emits one publication's notes, newest edit first, again after any write to
  // `publication_notes`.
  @Override
  public Flow<List<PublicationNoteEntity>> observeForPublication(final String publicationId) {
    // SQL gives no fixed order among rows that share the same updatedAt, so notes edited at the
    // same instant may swap places between emissions.
    final String _sql = "SELECT * FROM publication_notes WHERE publicationId = ? ORDER BY updatedAt DESC";
    // The table array lists the tables that trigger a rerun; the false means each run of the query
    // happens outside a transaction.
    return FlowUtil.createFlow(__db, false, new String[] {"publication_notes"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null publicationId binds NULL, which matches no row, so the flow emits only empty
        // lists.
        if (publicationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, publicationId);
        }
        // Columns are found by name in the `SELECT *` result, so the table's physical column order
        // does not matter; a missing column throws before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPublicationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "publicationId");
        final int _columnIndexOfTemplateId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "templateId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfMarkdown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "markdown");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        // When no rows match, the result is an empty list, never null.
        final List<PublicationNoteEntity> _result = new ArrayList<PublicationNoteEntity>();
        while (_stmt.step()) {
          final PublicationNoteEntity _item;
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
          final String _tmpTemplateId;
          if (_stmt.isNull(_columnIndexOfTemplateId)) {
            _tmpTemplateId = null;
          } else {
            _tmpTemplateId = _stmt.getText(_columnIndexOfTemplateId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpMarkdown;
          if (_stmt.isNull(_columnIndexOfMarkdown)) {
            _tmpMarkdown = null;
          } else {
            _tmpMarkdown = _stmt.getText(_columnIndexOfMarkdown);
          }
          // getLong on a NULL value in SQLite returns 0, so a row with no timestamp comes back as
          // 0.
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          // The arguments must follow the order of PublicationNoteEntity's constructor: id,
          // publicationId, templateId, title, markdown, createdAt, updatedAt.
          _item = new PublicationNoteEntity(_tmpId,_tmpPublicationId,_tmpTemplateId,_tmpTitle,_tmpMarkdown,_tmpCreatedAt,_tmpUpdatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // A null templateId matches nothing, because `= NULL` is never true.
  @Override
  public Object findForTemplate(final String publicationId, final String templateId,
      final Continuation<? super PublicationNoteEntity> $completion) {
    // With no ORDER BY, if several notes share one publication and template, which of them LIMIT 1
    // returns is unspecified.
    final String _sql = "SELECT * FROM publication_notes WHERE publicationId = ? AND templateId = ? LIMIT 1";
    // Read-only and with no transaction, like get and all; a single SELECT needs no transaction.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (publicationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, publicationId);
        }
        // The index moves to the second placeholder, templateId, after publicationId is bound to
        // the first.
        _argIndex = 2;
        if (templateId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, templateId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPublicationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "publicationId");
        final int _columnIndexOfTemplateId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "templateId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfMarkdown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "markdown");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final PublicationNoteEntity _result;
        // A single step is enough because of LIMIT 1; if it finds no row, the method returns null.
        if (_stmt.step()) {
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
          final String _tmpTemplateId;
          if (_stmt.isNull(_columnIndexOfTemplateId)) {
            _tmpTemplateId = null;
          } else {
            _tmpTemplateId = _stmt.getText(_columnIndexOfTemplateId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpMarkdown;
          if (_stmt.isNull(_columnIndexOfMarkdown)) {
            _tmpMarkdown = null;
          } else {
            _tmpMarkdown = _stmt.getText(_columnIndexOfMarkdown);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _result = new PublicationNoteEntity(_tmpId,_tmpPublicationId,_tmpTemplateId,_tmpTitle,_tmpMarkdown,_tmpCreatedAt,_tmpUpdatedAt);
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
  public Object get(final String id,
      final Continuation<? super PublicationNoteEntity> $completion) {
    // Looks up one note by its primary key. A null id binds NULL and never matches, so the result
    // is null.
    final String _sql = "SELECT * FROM publication_notes WHERE id = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPublicationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "publicationId");
        final int _columnIndexOfTemplateId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "templateId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfMarkdown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "markdown");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final PublicationNoteEntity _result;
        if (_stmt.step()) {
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
          final String _tmpTemplateId;
          if (_stmt.isNull(_columnIndexOfTemplateId)) {
            _tmpTemplateId = null;
          } else {
            _tmpTemplateId = _stmt.getText(_columnIndexOfTemplateId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpMarkdown;
          if (_stmt.isNull(_columnIndexOfMarkdown)) {
            _tmpMarkdown = null;
          } else {
            _tmpMarkdown = _stmt.getText(_columnIndexOfMarkdown);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _result = new PublicationNoteEntity(_tmpId,_tmpPublicationId,_tmpTemplateId,_tmpTitle,_tmpMarkdown,_tmpCreatedAt,_tmpUpdatedAt);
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
  public Object all(final Continuation<? super List<PublicationNoteEntity>> $completion) {
    // Returns every note of every publication with no filter and no ORDER BY, so the list order is
    // whatever SQLite produces.
    final String _sql = "SELECT * FROM publication_notes";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPublicationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "publicationId");
        final int _columnIndexOfTemplateId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "templateId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfMarkdown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "markdown");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final List<PublicationNoteEntity> _result = new ArrayList<PublicationNoteEntity>();
        while (_stmt.step()) {
          final PublicationNoteEntity _item;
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
          final String _tmpTemplateId;
          if (_stmt.isNull(_columnIndexOfTemplateId)) {
            _tmpTemplateId = null;
          } else {
            _tmpTemplateId = _stmt.getText(_columnIndexOfTemplateId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpMarkdown;
          if (_stmt.isNull(_columnIndexOfMarkdown)) {
            _tmpMarkdown = null;
          } else {
            _tmpMarkdown = _stmt.getText(_columnIndexOfMarkdown);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _item = new PublicationNoteEntity(_tmpId,_tmpPublicationId,_tmpTemplateId,_tmpTitle,_tmpMarkdown,_tmpCreatedAt,_tmpUpdatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object delete(final String id, final Continuation<? super Unit> $completion) {
    // Deleting an id that has no row changes nothing and raises no error, because the affected-row
    // count is never read.
    final String _sql = "DELETE FROM publication_notes WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // One step runs the DELETE to completion, since a DELETE returns no rows to step through.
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
    // Removes all notes of one publication in a single statement, so the whole removal is part of
    // one transaction.
    final String _sql = "DELETE FROM publication_notes WHERE publicationId = ?";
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

  // Returns an empty list because every column maps to a String or a long, so no type converters
  // are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
