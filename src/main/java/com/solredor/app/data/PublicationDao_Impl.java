/*
 * Maps PublicationEntity objects to and from rows of the SQLite table publications through Room's
 * connection API. Two statement adapters are built once in the constructor and bind all 33 entity
 * properties by position, one for the insert and one for the full-row update. The read methods
 * turn each result row back into an entity: they look up column positions by name and read each
 * column with the same null rules the adapters use when writing. Writes run through
 * DBUtil.performSuspending inside a transaction, one-shot reads run read-only outside one, and
 * observeAll and search return Flows that re-run their query when the tables they watch change.
 * The list and lookup queries other than get skip rows whose deletedAt is set, while get, the
 * single-column updates and delete match a row by id alone.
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
 * Implements PublicationDao against one RoomDatabase. Each public method prepares, binds, steps
 * and closes its own statement, so the only state kept between calls is the database handle, the
 * two adapters and the converter instance. Suppressing these warnings changes no runtime
 * behaviour.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PublicationDao_Impl implements PublicationDao {
  // Source of every connection used below. The suspending helpers and FlowUtil take it to obtain a
  // connection, to open transactions for writes and to hook the Flow queries into table
  // invalidation.
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every insert call. It holds the INSERT text and
  // the binder that maps the entity's properties to placeholders 1 to 33.
  private final EntityInsertAdapter<PublicationEntity> __insertAdapterOfPublicationEntity;

  // One converter instance shared by both adapters, by every read path and by setStatus, so
  // readingStatus is turned into text and back the same way in writes and reads. It is created
  // here rather than supplied by the database, which is why getRequiredConverters returns an empty
  // list.
  private final DbConverters __dbConverters = new DbConverters();

  // Reused for every update call. Its statement rewrites all 33 columns of the row whose id
  // matches placeholder 34.
  private final EntityDeleteOrUpdateAdapter<PublicationEntity> __updateAdapterOfPublicationEntity;

  // Stores the database and builds both adapters. Nothing in the constructor prepares a statement;
  // createQuery and bind are only reached through the adapter calls in insert and update.
  public PublicationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The insert adapter. Its column list and its bind positions must stay in the same order,
    // because bind position n fills the n-th column named in createQuery. Adding a property
    // therefore means adding a column name, a placeholder and a bind call at the matching index.
    this.__insertAdapterOfPublicationEntity = new EntityInsertAdapter<PublicationEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR ABORT, a row that breaks a table constraint, such as a repeated unique key,
        // makes this statement fail with an error instead of replacing or skipping the existing
        // row. The SQL has exactly 33 placeholders, one for each listed column.
        return "INSERT OR ABORT INTO `publications` (`id`,`type`,`title`,`subtitle`,`authors`,`year`,`journal`,`conference`,`volume`,`issue`,`pages`,`doi`,`normalizedDoi`,`pmid`,`isbn`,`issn`,`abstractText`,`publisher`,`url`,`language`,`note`,`readingStatus`,`favorite`,`collectionId`,`localPath`,`displayName`,`sha256`,`fileSize`,`pageCount`,`createdAt`,`updatedAt`,`deletedAt`,`revision`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds one entity to the prepared statement. Placeholder indexes are 1-based, as SQLite
      // requires. Each nullable property is checked first, so a null becomes SQL NULL rather than
      // being passed to bindText or bindLong.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PublicationEntity entity) {
        // The id goes to placeholder 1. A null id is bound as NULL; this adapter does not reject
        // it.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getType() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getType());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getTitle());
        }
        if (entity.getSubtitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getSubtitle());
        }
        if (entity.getAuthors() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAuthors());
        }
        // year is a nullable Integer. A non-null value is widened to long for bindLong, so 2021 is
        // stored as the integer 2021, and the readers narrow it back with an int cast.
        if (entity.getYear() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getYear());
        }
        if (entity.getJournal() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getJournal());
        }
        if (entity.getConference() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getConference());
        }
        if (entity.getVolume() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getVolume());
        }
        if (entity.getIssue() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getIssue());
        }
        if (entity.getPages() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getPages());
        }
        if (entity.getDoi() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getDoi());
        }
        // normalizedDoi is written as given. Nothing in this adapter derives it from doi, so
        // keeping the two consistent is up to the caller.
        if (entity.getNormalizedDoi() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getNormalizedDoi());
        }
        if (entity.getPmid() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getPmid());
        }
        if (entity.getIsbn() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getIsbn());
        }
        if (entity.getIssn() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getIssn());
        }
        if (entity.getAbstractText() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getAbstractText());
        }
        if (entity.getPublisher() == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, entity.getPublisher());
        }
        if (entity.getUrl() == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, entity.getUrl());
        }
        if (entity.getLanguage() == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, entity.getLanguage());
        }
        if (entity.getNote() == null) {
          statement.bindNull(21);
        } else {
          statement.bindText(21, entity.getNote());
        }
        // readingStatus is stored as the text produced by DbConverters.statusToString. Whatever
        // that call returns, including null, decides whether the column gets text or NULL, so the
        // enum itself never reaches SQLite.
        final String _tmp = __dbConverters.statusToString(entity.getReadingStatus());
        if (_tmp == null) {
          statement.bindNull(22);
        } else {
          statement.bindText(22, _tmp);
        }
        // SQLite has no boolean type, so favorite is stored as 1 for true and 0 for false.
        // toggleFavorite later flips it in SQL with NOT, and the readers treat any non-zero value
        // as true.
        final int _tmp_1 = entity.getFavorite() ? 1 : 0;
        statement.bindLong(23, _tmp_1);
        if (entity.getCollectionId() == null) {
          statement.bindNull(24);
        } else {
          statement.bindText(24, entity.getCollectionId());
        }
        if (entity.getLocalPath() == null) {
          statement.bindNull(25);
        } else {
          statement.bindText(25, entity.getLocalPath());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(26);
        } else {
          statement.bindText(26, entity.getDisplayName());
        }
        // sha256 is stored as text exactly as given. findBySha256 and countOtherAttachments
        // compare against this stored text with SQL equality.
        if (entity.getSha256() == null) {
          statement.bindNull(27);
        } else {
          statement.bindText(27, entity.getSha256());
        }
        // fileSize is bound with bindLong and has no null branch, unlike pageCount just below.
        // From this adapter the column therefore always receives a number.
        statement.bindLong(28, entity.getFileSize());
        // pageCount may be null, so a document whose page count is unknown stores NULL.
        if (entity.getPageCount() == null) {
          statement.bindNull(29);
        } else {
          statement.bindLong(29, entity.getPageCount());
        }
        // createdAt and updatedAt are bound as given; the adapter does not stamp the current time.
        // observeAll and search order their results by the updatedAt written here.
        statement.bindLong(30, entity.getCreatedAt());
        statement.bindLong(31, entity.getUpdatedAt());
        // deletedAt is nullable, and NULL marks a live row. The list and lookup queries filter on
        // deletedAt IS NULL, so binding a value here hides the row from them, while get still
        // finds it.
        if (entity.getDeletedAt() == null) {
          statement.bindNull(32);
        } else {
          statement.bindLong(32, entity.getDeletedAt());
        }
        // revision is copied as given. This adapter does not increment it, unlike toggleFavorite,
        // setStatus and setCollection, which add 1 in SQL.
        statement.bindLong(33, entity.getRevision());
      }
    };
    // The update adapter binds the same 33 values in the same order as the insert adapter, then
    // binds the id once more for the WHERE clause. A change to one bind method therefore needs the
    // same change in the other.
    this.__updateAdapterOfPublicationEntity = new EntityDeleteOrUpdateAdapter<PublicationEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Every column, id included, is overwritten from the entity. The row chosen is the one
        // whose current id equals the entity's id, so id is rewritten with its own value. OR ABORT
        // turns a constraint violation into a failed statement rather than a silent replacement.
        return "UPDATE OR ABORT `publications` SET `id` = ?,`type` = ?,`title` = ?,`subtitle` = ?,`authors` = ?,`year` = ?,`journal` = ?,`conference` = ?,`volume` = ?,`issue` = ?,`pages` = ?,`doi` = ?,`normalizedDoi` = ?,`pmid` = ?,`isbn` = ?,`issn` = ?,`abstractText` = ?,`publisher` = ?,`url` = ?,`language` = ?,`note` = ?,`readingStatus` = ?,`favorite` = ?,`collectionId` = ?,`localPath` = ?,`displayName` = ?,`sha256` = ?,`fileSize` = ?,`pageCount` = ?,`createdAt` = ?,`updatedAt` = ?,`deletedAt` = ?,`revision` = ? WHERE `id` = ?";
      }

      // Binds placeholders 1 to 33 for the SET list exactly as the insert adapter does, then binds
      // placeholder 34 for the WHERE clause.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PublicationEntity entity) {
        // Placeholder 1 sets id itself. Because the WHERE clause matches the same value, the row
        // keeps its key.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getType() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getType());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getTitle());
        }
        if (entity.getSubtitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getSubtitle());
        }
        if (entity.getAuthors() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAuthors());
        }
        if (entity.getYear() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getYear());
        }
        if (entity.getJournal() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getJournal());
        }
        if (entity.getConference() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getConference());
        }
        if (entity.getVolume() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getVolume());
        }
        if (entity.getIssue() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getIssue());
        }
        if (entity.getPages() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getPages());
        }
        if (entity.getDoi() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getDoi());
        }
        if (entity.getNormalizedDoi() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getNormalizedDoi());
        }
        if (entity.getPmid() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getPmid());
        }
        if (entity.getIsbn() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getIsbn());
        }
        if (entity.getIssn() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getIssn());
        }
        if (entity.getAbstractText() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getAbstractText());
        }
        if (entity.getPublisher() == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, entity.getPublisher());
        }
        if (entity.getUrl() == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, entity.getUrl());
        }
        if (entity.getLanguage() == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, entity.getLanguage());
        }
        if (entity.getNote() == null) {
          statement.bindNull(21);
        } else {
          statement.bindText(21, entity.getNote());
        }
        // This uses the same converter instance as insert, so a status written by a full update
        // and one written by setStatus produce the same stored text.
        final String _tmp = __dbConverters.statusToString(entity.getReadingStatus());
        if (_tmp == null) {
          statement.bindNull(22);
        } else {
          statement.bindText(22, _tmp);
        }
        final int _tmp_1 = entity.getFavorite() ? 1 : 0;
        statement.bindLong(23, _tmp_1);
        if (entity.getCollectionId() == null) {
          statement.bindNull(24);
        } else {
          statement.bindText(24, entity.getCollectionId());
        }
        if (entity.getLocalPath() == null) {
          statement.bindNull(25);
        } else {
          statement.bindText(25, entity.getLocalPath());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(26);
        } else {
          statement.bindText(26, entity.getDisplayName());
        }
        if (entity.getSha256() == null) {
          statement.bindNull(27);
        } else {
          statement.bindText(27, entity.getSha256());
        }
        statement.bindLong(28, entity.getFileSize());
        if (entity.getPageCount() == null) {
          statement.bindNull(29);
        } else {
          statement.bindLong(29, entity.getPageCount());
        }
        statement.bindLong(30, entity.getCreatedAt());
        statement.bindLong(31, entity.getUpdatedAt());
        // Setting deletedAt through update hides the row from the live-row queries. Setting it
        // back to null makes the row visible again, because those queries test only this column.
        if (entity.getDeletedAt() == null) {
          statement.bindNull(32);
        } else {
          statement.bindLong(32, entity.getDeletedAt());
        }
        // The row's revision is replaced with the entity's value rather than incremented. A caller
        // that wants the counter to advance must raise it on the entity before calling update.
        statement.bindLong(33, entity.getRevision());
        // Placeholder 34 selects the row to update. A null id binds NULL, and id = NULL is never
        // true in SQL, so no row is updated and no error is raised.
        if (entity.getId() == null) {
          statement.bindNull(34);
        } else {
          statement.bindText(34, entity.getId());
        }
      }
    };
  }

  // Runs the insert adapter on a writable connection inside a transaction; these are the false and
  // true arguments to performSuspending. The returned Object follows the Kotlin suspend
  // convention: it is either the result, Unit here, or a suspension marker.
  @Override
  public Object insert(final PublicationEntity item,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // A constraint error from OR ABORT is raised here, inside the transaction. ABORT undoes the
      // failed statement, so no partial row is left behind.
      __insertAdapterOfPublicationEntity.insert(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Follows the same write path as insert but calls the update adapter's handle. The lambda
  // returns Unit, so no changed-row count reaches the caller, and updating an id that has no row
  // completes without error.
  @Override
  public Object update(final PublicationEntity item,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __updateAdapterOfPublicationEntity.handle(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Emits the full list of live publications, newest updatedAt first. It emits again whenever the
  // publications table is invalidated by a write, and each emission is a fresh list built by
  // re-running the query.
  @Override
  public Flow<List<PublicationEntity>> observeAll() {
    // Rows with a non-null deletedAt are left out. toggleFavorite, setStatus and setCollection
    // also set updatedAt, so a publication they touch with a larger timestamp moves to the head of
    // the next emission.
    final String _sql = "SELECT * FROM publications WHERE deletedAt IS NULL ORDER BY updatedAt DESC";
    // The false argument means the query is not wrapped in a transaction. The table array names
    // the invalidation to watch, so a write that touches only other tables does not re-run this
    // query.
    return FlowUtil.createFlow(__db, false, new String[] {"publications"}, (_connection) -> {
      // Preparing the statement inside the lambda gives each re-run of the Flow its own statement
      // on the connection passed in.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up by name once per run, before stepping.
        // getColumnIndexOrThrow throws if the result lacks a column, so a schema without one of
        // these 33 names fails here rather than producing a wrong entity.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfSubtitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subtitle");
        final int _columnIndexOfAuthors = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "authors");
        final int _columnIndexOfYear = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "year");
        final int _columnIndexOfJournal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "journal");
        final int _columnIndexOfConference = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conference");
        final int _columnIndexOfVolume = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "volume");
        final int _columnIndexOfIssue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "issue");
        final int _columnIndexOfPages = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pages");
        final int _columnIndexOfDoi = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "doi");
        final int _columnIndexOfNormalizedDoi = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "normalizedDoi");
        final int _columnIndexOfPmid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pmid");
        final int _columnIndexOfIsbn = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isbn");
        final int _columnIndexOfIssn = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "issn");
        final int _columnIndexOfAbstractText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "abstractText");
        final int _columnIndexOfPublisher = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "publisher");
        final int _columnIndexOfUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "url");
        final int _columnIndexOfLanguage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "language");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final int _columnIndexOfReadingStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "readingStatus");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final int _columnIndexOfCollectionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "collectionId");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayName");
        final int _columnIndexOfSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sha256");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfPageCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pageCount");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfDeletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deletedAt");
        final int _columnIndexOfRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revision");
        // An empty table yields an empty list, never null.
        final List<PublicationEntity> _result = new ArrayList<PublicationEntity>();
        // step() moves to the next row and returns false after the last one, which ends the loop.
        // Each pass builds one entity from the current row.
        while (_stmt.step()) {
          final PublicationEntity _item;
          final String _tmpId;
          // Text columns are checked with isNull before getText, so SQL NULL becomes Java null.
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpType;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpSubtitle;
          if (_stmt.isNull(_columnIndexOfSubtitle)) {
            _tmpSubtitle = null;
          } else {
            _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle);
          }
          final String _tmpAuthors;
          if (_stmt.isNull(_columnIndexOfAuthors)) {
            _tmpAuthors = null;
          } else {
            _tmpAuthors = _stmt.getText(_columnIndexOfAuthors);
          }
          final Integer _tmpYear;
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null;
          } else {
            // year is stored as an integer and narrowed with an int cast, which keeps only the low
            // 32 bits. A value such as 2021 comes back unchanged.
            _tmpYear = (int) (_stmt.getLong(_columnIndexOfYear));
          }
          final String _tmpJournal;
          if (_stmt.isNull(_columnIndexOfJournal)) {
            _tmpJournal = null;
          } else {
            _tmpJournal = _stmt.getText(_columnIndexOfJournal);
          }
          final String _tmpConference;
          if (_stmt.isNull(_columnIndexOfConference)) {
            _tmpConference = null;
          } else {
            _tmpConference = _stmt.getText(_columnIndexOfConference);
          }
          final String _tmpVolume;
          if (_stmt.isNull(_columnIndexOfVolume)) {
            _tmpVolume = null;
          } else {
            _tmpVolume = _stmt.getText(_columnIndexOfVolume);
          }
          final String _tmpIssue;
          if (_stmt.isNull(_columnIndexOfIssue)) {
            _tmpIssue = null;
          } else {
            _tmpIssue = _stmt.getText(_columnIndexOfIssue);
          }
          final String _tmpPages;
          if (_stmt.isNull(_columnIndexOfPages)) {
            _tmpPages = null;
          } else {
            _tmpPages = _stmt.getText(_columnIndexOfPages);
          }
          final String _tmpDoi;
          if (_stmt.isNull(_columnIndexOfDoi)) {
            _tmpDoi = null;
          } else {
            _tmpDoi = _stmt.getText(_columnIndexOfDoi);
          }
          final String _tmpNormalizedDoi;
          if (_stmt.isNull(_columnIndexOfNormalizedDoi)) {
            _tmpNormalizedDoi = null;
          } else {
            _tmpNormalizedDoi = _stmt.getText(_columnIndexOfNormalizedDoi);
          }
          final String _tmpPmid;
          if (_stmt.isNull(_columnIndexOfPmid)) {
            _tmpPmid = null;
          } else {
            _tmpPmid = _stmt.getText(_columnIndexOfPmid);
          }
          final String _tmpIsbn;
          if (_stmt.isNull(_columnIndexOfIsbn)) {
            _tmpIsbn = null;
          } else {
            _tmpIsbn = _stmt.getText(_columnIndexOfIsbn);
          }
          final String _tmpIssn;
          if (_stmt.isNull(_columnIndexOfIssn)) {
            _tmpIssn = null;
          } else {
            _tmpIssn = _stmt.getText(_columnIndexOfIssn);
          }
          final String _tmpAbstractText;
          if (_stmt.isNull(_columnIndexOfAbstractText)) {
            _tmpAbstractText = null;
          } else {
            _tmpAbstractText = _stmt.getText(_columnIndexOfAbstractText);
          }
          final String _tmpPublisher;
          if (_stmt.isNull(_columnIndexOfPublisher)) {
            _tmpPublisher = null;
          } else {
            _tmpPublisher = _stmt.getText(_columnIndexOfPublisher);
          }
          final String _tmpUrl;
          if (_stmt.isNull(_columnIndexOfUrl)) {
            _tmpUrl = null;
          } else {
            _tmpUrl = _stmt.getText(_columnIndexOfUrl);
          }
          final String _tmpLanguage;
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null;
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage);
          }
          final String _tmpNote;
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null;
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote);
          }
          // The raw text is read first, possibly null, and handed to stringToStatus. That
          // converter alone decides how NULL or unrecognised text maps to a ReadingStatus.
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfReadingStatus)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfReadingStatus);
          }
          final ReadingStatus _tmpReadingStatus;
          _tmpReadingStatus = __dbConverters.stringToStatus(_tmp);
          final boolean _tmpFavorite;
          final int _tmp_1;
          // favorite is read without a null check and turned into a boolean by comparing it with
          // zero. 1 gives true, 0 gives false, and any other non-zero integer also gives true.
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfFavorite));
          _tmpFavorite = _tmp_1 != 0;
          final String _tmpCollectionId;
          if (_stmt.isNull(_columnIndexOfCollectionId)) {
            _tmpCollectionId = null;
          } else {
            _tmpCollectionId = _stmt.getText(_columnIndexOfCollectionId);
          }
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final String _tmpDisplayName;
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName);
          }
          final String _tmpSha256;
          if (_stmt.isNull(_columnIndexOfSha256)) {
            _tmpSha256 = null;
          } else {
            _tmpSha256 = _stmt.getText(_columnIndexOfSha256);
          }
          // fileSize, createdAt, updatedAt and revision are read into primitive longs, matching
          // the insert path, which always binds them as numbers.
          final long _tmpFileSize;
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          final Integer _tmpPageCount;
          if (_stmt.isNull(_columnIndexOfPageCount)) {
            _tmpPageCount = null;
          } else {
            _tmpPageCount = (int) (_stmt.getLong(_columnIndexOfPageCount));
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          // deletedAt is boxed so that NULL survives the read. In this query the WHERE clause
          // makes it null for every returned row.
          final Long _tmpDeletedAt;
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null;
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt);
          }
          final long _tmpRevision;
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision);
          // Arguments are passed in table column order. They must line up with PublicationEntity's
          // constructor parameters, and the compiler checks them only by type, so two swapped
          // String arguments would still compile.
          _item = new PublicationEntity(_tmpId,_tmpType,_tmpTitle,_tmpSubtitle,_tmpAuthors,_tmpYear,_tmpJournal,_tmpConference,_tmpVolume,_tmpIssue,_tmpPages,_tmpDoi,_tmpNormalizedDoi,_tmpPmid,_tmpIsbn,_tmpIssn,_tmpAbstractText,_tmpPublisher,_tmpUrl,_tmpLanguage,_tmpNote,_tmpReadingStatus,_tmpFavorite,_tmpCollectionId,_tmpLocalPath,_tmpDisplayName,_tmpSha256,_tmpFileSize,_tmpPageCount,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpRevision);
          _result.add(_item);
        }
        // The returned list becomes the Flow's next value.
        return _result;
      } finally {
        // Closing in finally releases the statement even when a column lookup or a decoding step
        // throws.
        _stmt.close();
      }
    });
  }

  // Emits the live publications that contain query as a substring of title, authors, journal, doi,
  // abstractText, or the noteText of any live annotation on them, newest updatedAt first. The Flow
  // re-runs when either publications or annotations changes.
  @Override
  public Flow<List<PublicationEntity>> search(final String query) {
    // The LEFT JOIN keeps publications that have no annotation; their a columns are NULL, so
    // a.noteText LIKE yields NULL and the other five tests decide. Because a.deletedAt IS NULL
    // sits in the ON clause, a deleted annotation acts like no annotation and does not hide its
    // publication. DISTINCT over p.* collapses the extra rows a publication gets when several
    // annotations match. Example: query neur gives the pattern %neur%, which matches the title
    // Neural Networks, since SQLite LIKE ignores ASCII case by default.
    final String _sql = "SELECT DISTINCT p.* FROM publications p LEFT JOIN annotations a ON a.publicationId = p.id AND a.deletedAt IS NULL WHERE p.deletedAt IS NULL AND (p.title LIKE '%' || ? || '%' OR p.authors LIKE '%' || ? || '%' OR p.journal LIKE '%' || ? || '%' OR p.doi LIKE '%' || ? || '%' OR p.abstractText LIKE '%' || ? || '%' OR a.noteText LIKE '%' || ? || '%') ORDER BY p.updatedAt DESC";
    // Both tables are watched because a match can come from either one. Editing an annotation's
    // noteText re-runs the search even when no publication row changed.
    return FlowUtil.createFlow(__db, false, new String[] {"publications",
        "annotations"}, (_connection) -> {
      // The six bindings have to be applied to this fresh statement on every re-run, which is why
      // binding happens inside the lambda that captures query.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The same query value is bound to all six placeholders, one for each LIKE test. A null
        // query binds NULL, which makes every pattern NULL and the result an empty list. An empty
        // string gives the pattern %%, which matches every live publication that has at least one
        // non-null searched field. The characters % and _ inside query keep their LIKE meaning and
        // act as wildcards.
        int _argIndex = 1;
        if (query == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, query);
        }
        _argIndex = 2;
        if (query == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, query);
        }
        _argIndex = 3;
        if (query == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, query);
        }
        _argIndex = 4;
        if (query == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, query);
        }
        _argIndex = 5;
        if (query == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, query);
        }
        _argIndex = 6;
        if (query == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, query);
        }
        // Only p.* is selected, so each name resolves to a publication column, and no annotation
        // column reaches this result.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfSubtitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subtitle");
        final int _columnIndexOfAuthors = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "authors");
        final int _columnIndexOfYear = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "year");
        final int _columnIndexOfJournal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "journal");
        final int _columnIndexOfConference = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conference");
        final int _columnIndexOfVolume = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "volume");
        final int _columnIndexOfIssue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "issue");
        final int _columnIndexOfPages = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pages");
        final int _columnIndexOfDoi = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "doi");
        final int _columnIndexOfNormalizedDoi = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "normalizedDoi");
        final int _columnIndexOfPmid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pmid");
        final int _columnIndexOfIsbn = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isbn");
        final int _columnIndexOfIssn = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "issn");
        final int _columnIndexOfAbstractText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "abstractText");
        final int _columnIndexOfPublisher = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "publisher");
        final int _columnIndexOfUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "url");
        final int _columnIndexOfLanguage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "language");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final int _columnIndexOfReadingStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "readingStatus");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final int _columnIndexOfCollectionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "collectionId");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayName");
        final int _columnIndexOfSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sha256");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfPageCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pageCount");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfDeletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deletedAt");
        final int _columnIndexOfRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revision");
        final List<PublicationEntity> _result = new ArrayList<PublicationEntity>();
        // Rows arrive de-duplicated and ordered by p.updatedAt descending, and each is decoded
        // column by column as in observeAll.
        while (_stmt.step()) {
          final PublicationEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpType;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpSubtitle;
          if (_stmt.isNull(_columnIndexOfSubtitle)) {
            _tmpSubtitle = null;
          } else {
            _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle);
          }
          final String _tmpAuthors;
          if (_stmt.isNull(_columnIndexOfAuthors)) {
            _tmpAuthors = null;
          } else {
            _tmpAuthors = _stmt.getText(_columnIndexOfAuthors);
          }
          final Integer _tmpYear;
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null;
          } else {
            _tmpYear = (int) (_stmt.getLong(_columnIndexOfYear));
          }
          final String _tmpJournal;
          if (_stmt.isNull(_columnIndexOfJournal)) {
            _tmpJournal = null;
          } else {
            _tmpJournal = _stmt.getText(_columnIndexOfJournal);
          }
          final String _tmpConference;
          if (_stmt.isNull(_columnIndexOfConference)) {
            _tmpConference = null;
          } else {
            _tmpConference = _stmt.getText(_columnIndexOfConference);
          }
          final String _tmpVolume;
          if (_stmt.isNull(_columnIndexOfVolume)) {
            _tmpVolume = null;
          } else {
            _tmpVolume = _stmt.getText(_columnIndexOfVolume);
          }
          final String _tmpIssue;
          if (_stmt.isNull(_columnIndexOfIssue)) {
            _tmpIssue = null;
          } else {
            _tmpIssue = _stmt.getText(_columnIndexOfIssue);
          }
          final String _tmpPages;
          if (_stmt.isNull(_columnIndexOfPages)) {
            _tmpPages = null;
          } else {
            _tmpPages = _stmt.getText(_columnIndexOfPages);
          }
          final String _tmpDoi;
          if (_stmt.isNull(_columnIndexOfDoi)) {
            _tmpDoi = null;
          } else {
            _tmpDoi = _stmt.getText(_columnIndexOfDoi);
          }
          final String _tmpNormalizedDoi;
          if (_stmt.isNull(_columnIndexOfNormalizedDoi)) {
            _tmpNormalizedDoi = null;
          } else {
            _tmpNormalizedDoi = _stmt.getText(_columnIndexOfNormalizedDoi);
          }
          final String _tmpPmid;
          if (_stmt.isNull(_columnIndexOfPmid)) {
            _tmpPmid = null;
          } else {
            _tmpPmid = _stmt.getText(_columnIndexOfPmid);
          }
          final String _tmpIsbn;
          if (_stmt.isNull(_columnIndexOfIsbn)) {
            _tmpIsbn = null;
          } else {
            _tmpIsbn = _stmt.getText(_columnIndexOfIsbn);
          }
          final String _tmpIssn;
          if (_stmt.isNull(_columnIndexOfIssn)) {
            _tmpIssn = null;
          } else {
            _tmpIssn = _stmt.getText(_columnIndexOfIssn);
          }
          final String _tmpAbstractText;
          if (_stmt.isNull(_columnIndexOfAbstractText)) {
            _tmpAbstractText = null;
          } else {
            _tmpAbstractText = _stmt.getText(_columnIndexOfAbstractText);
          }
          final String _tmpPublisher;
          if (_stmt.isNull(_columnIndexOfPublisher)) {
            _tmpPublisher = null;
          } else {
            _tmpPublisher = _stmt.getText(_columnIndexOfPublisher);
          }
          final String _tmpUrl;
          if (_stmt.isNull(_columnIndexOfUrl)) {
            _tmpUrl = null;
          } else {
            _tmpUrl = _stmt.getText(_columnIndexOfUrl);
          }
          final String _tmpLanguage;
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null;
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage);
          }
          final String _tmpNote;
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null;
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote);
          }
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfReadingStatus)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfReadingStatus);
          }
          final ReadingStatus _tmpReadingStatus;
          _tmpReadingStatus = __dbConverters.stringToStatus(_tmp);
          final boolean _tmpFavorite;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfFavorite));
          _tmpFavorite = _tmp_1 != 0;
          final String _tmpCollectionId;
          if (_stmt.isNull(_columnIndexOfCollectionId)) {
            _tmpCollectionId = null;
          } else {
            _tmpCollectionId = _stmt.getText(_columnIndexOfCollectionId);
          }
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final String _tmpDisplayName;
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName);
          }
          final String _tmpSha256;
          if (_stmt.isNull(_columnIndexOfSha256)) {
            _tmpSha256 = null;
          } else {
            _tmpSha256 = _stmt.getText(_columnIndexOfSha256);
          }
          final long _tmpFileSize;
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          final Integer _tmpPageCount;
          if (_stmt.isNull(_columnIndexOfPageCount)) {
            _tmpPageCount = null;
          } else {
            _tmpPageCount = (int) (_stmt.getLong(_columnIndexOfPageCount));
          }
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
          // Each row becomes a new entity instance, so the same row yields distinct objects across
          // emissions. Comparing them therefore depends on PublicationEntity's equals, not on
          // identity.
          _item = new PublicationEntity(_tmpId,_tmpType,_tmpTitle,_tmpSubtitle,_tmpAuthors,_tmpYear,_tmpJournal,_tmpConference,_tmpVolume,_tmpIssue,_tmpPages,_tmpDoi,_tmpNormalizedDoi,_tmpPmid,_tmpIsbn,_tmpIssn,_tmpAbstractText,_tmpPublisher,_tmpUrl,_tmpLanguage,_tmpNote,_tmpReadingStatus,_tmpFavorite,_tmpCollectionId,_tmpLocalPath,_tmpDisplayName,_tmpSha256,_tmpFileSize,_tmpPageCount,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpRevision);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Looks up one publication by id and suspends until the read finishes. The read runs on a
  // read-only connection without a transaction; these are the true and false arguments. Unlike the
  // list queries, it does not check deletedAt, so a soft-deleted row is still returned with its
  // deletedAt filled in.
  @Override
  public Object get(final String id, final Continuation<? super PublicationEntity> $completion) {
    // LIMIT 1 makes SQLite stop after the first matching row.
    final String _sql = "SELECT * FROM publications WHERE id = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null id binds NULL, and id = NULL never matches, so the result is null rather than an
        // error.
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // Column positions are resolved before stepping, so a missing column throws even when no
        // row has the requested id.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfSubtitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subtitle");
        final int _columnIndexOfAuthors = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "authors");
        final int _columnIndexOfYear = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "year");
        final int _columnIndexOfJournal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "journal");
        final int _columnIndexOfConference = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conference");
        final int _columnIndexOfVolume = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "volume");
        final int _columnIndexOfIssue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "issue");
        final int _columnIndexOfPages = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pages");
        final int _columnIndexOfDoi = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "doi");
        final int _columnIndexOfNormalizedDoi = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "normalizedDoi");
        final int _columnIndexOfPmid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pmid");
        final int _columnIndexOfIsbn = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isbn");
        final int _columnIndexOfIssn = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "issn");
        final int _columnIndexOfAbstractText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "abstractText");
        final int _columnIndexOfPublisher = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "publisher");
        final int _columnIndexOfUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "url");
        final int _columnIndexOfLanguage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "language");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final int _columnIndexOfReadingStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "readingStatus");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final int _columnIndexOfCollectionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "collectionId");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayName");
        final int _columnIndexOfSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sha256");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfPageCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pageCount");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfDeletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deletedAt");
        final int _columnIndexOfRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revision");
        final PublicationEntity _result;
        // A single step replaces the loop. A true result means a row was found and is decoded;
        // false leaves _result null, which the Kotlin caller receives as a null PublicationEntity.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpType;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpSubtitle;
          if (_stmt.isNull(_columnIndexOfSubtitle)) {
            _tmpSubtitle = null;
          } else {
            _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle);
          }
          final String _tmpAuthors;
          if (_stmt.isNull(_columnIndexOfAuthors)) {
            _tmpAuthors = null;
          } else {
            _tmpAuthors = _stmt.getText(_columnIndexOfAuthors);
          }
          final Integer _tmpYear;
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null;
          } else {
            _tmpYear = (int) (_stmt.getLong(_columnIndexOfYear));
          }
          final String _tmpJournal;
          if (_stmt.isNull(_columnIndexOfJournal)) {
            _tmpJournal = null;
          } else {
            _tmpJournal = _stmt.getText(_columnIndexOfJournal);
          }
          final String _tmpConference;
          if (_stmt.isNull(_columnIndexOfConference)) {
            _tmpConference = null;
          } else {
            _tmpConference = _stmt.getText(_columnIndexOfConference);
          }
          final String _tmpVolume;
          if (_stmt.isNull(_columnIndexOfVolume)) {
            _tmpVolume = null;
          } else {
            _tmpVolume = _stmt.getText(_columnIndexOfVolume);
          }
          final String _tmpIssue;
          if (_stmt.isNull(_columnIndexOfIssue)) {
            _tmpIssue = null;
          } else {
            _tmpIssue = _stmt.getText(_columnIndexOfIssue);
          }
          final String _tmpPages;
          if (_stmt.isNull(_columnIndexOfPages)) {
            _tmpPages = null;
          } else {
            _tmpPages = _stmt.getText(_columnIndexOfPages);
          }
          final String _tmpDoi;
          if (_stmt.isNull(_columnIndexOfDoi)) {
            _tmpDoi = null;
          } else {
            _tmpDoi = _stmt.getText(_columnIndexOfDoi);
          }
          final String _tmpNormalizedDoi;
          if (_stmt.isNull(_columnIndexOfNormalizedDoi)) {
            _tmpNormalizedDoi = null;
          } else {
            _tmpNormalizedDoi = _stmt.getText(_columnIndexOfNormalizedDoi);
          }
          final String _tmpPmid;
          if (_stmt.isNull(_columnIndexOfPmid)) {
            _tmpPmid = null;
          } else {
            _tmpPmid = _stmt.getText(_columnIndexOfPmid);
          }
          final String _tmpIsbn;
          if (_stmt.isNull(_columnIndexOfIsbn)) {
            _tmpIsbn = null;
          } else {
            _tmpIsbn = _stmt.getText(_columnIndexOfIsbn);
          }
          final String _tmpIssn;
          if (_stmt.isNull(_columnIndexOfIssn)) {
            _tmpIssn = null;
          } else {
            _tmpIssn = _stmt.getText(_columnIndexOfIssn);
          }
          final String _tmpAbstractText;
          if (_stmt.isNull(_columnIndexOfAbstractText)) {
            _tmpAbstractText = null;
          } else {
            _tmpAbstractText = _stmt.getText(_columnIndexOfAbstractText);
          }
          final String _tmpPublisher;
          if (_stmt.isNull(_columnIndexOfPublisher)) {
            _tmpPublisher = null;
          } else {
            _tmpPublisher = _stmt.getText(_columnIndexOfPublisher);
          }
          final String _tmpUrl;
          if (_stmt.isNull(_columnIndexOfUrl)) {
            _tmpUrl = null;
          } else {
            _tmpUrl = _stmt.getText(_columnIndexOfUrl);
          }
          final String _tmpLanguage;
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null;
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage);
          }
          final String _tmpNote;
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null;
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote);
          }
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfReadingStatus)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfReadingStatus);
          }
          final ReadingStatus _tmpReadingStatus;
          _tmpReadingStatus = __dbConverters.stringToStatus(_tmp);
          final boolean _tmpFavorite;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfFavorite));
          _tmpFavorite = _tmp_1 != 0;
          final String _tmpCollectionId;
          if (_stmt.isNull(_columnIndexOfCollectionId)) {
            _tmpCollectionId = null;
          } else {
            _tmpCollectionId = _stmt.getText(_columnIndexOfCollectionId);
          }
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final String _tmpDisplayName;
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName);
          }
          final String _tmpSha256;
          if (_stmt.isNull(_columnIndexOfSha256)) {
            _tmpSha256 = null;
          } else {
            _tmpSha256 = _stmt.getText(_columnIndexOfSha256);
          }
          final long _tmpFileSize;
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          final Integer _tmpPageCount;
          if (_stmt.isNull(_columnIndexOfPageCount)) {
            _tmpPageCount = null;
          } else {
            // pageCount is nullable and narrowed from long with an int cast, like year. A stored
            // 312 reads back as 312, and NULL stays null.
            _tmpPageCount = (int) (_stmt.getLong(_columnIndexOfPageCount));
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          // Here deletedAt may be non-null because this query has no deletedAt filter. Callers can
          // test it to tell a removed publication from a live one.
          final Long _tmpDeletedAt;
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null;
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt);
          }
          final long _tmpRevision;
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision);
          _result = new PublicationEntity(_tmpId,_tmpType,_tmpTitle,_tmpSubtitle,_tmpAuthors,_tmpYear,_tmpJournal,_tmpConference,_tmpVolume,_tmpIssue,_tmpPages,_tmpDoi,_tmpNormalizedDoi,_tmpPmid,_tmpIsbn,_tmpIssn,_tmpAbstractText,_tmpPublisher,_tmpUrl,_tmpLanguage,_tmpNote,_tmpReadingStatus,_tmpFavorite,_tmpCollectionId,_tmpLocalPath,_tmpDisplayName,_tmpSha256,_tmpFileSize,_tmpPageCount,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpRevision);
        } else {
          // With no matching row, null is returned rather than an exception.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Finds a live publication whose stored sha256 equals the given text, or returns null when none
  // does. It runs on the same read-only, non-transactional path as get, but it also requires
  // deletedAt to be NULL.
  @Override
  public Object findBySha256(final String sha256,
      final Continuation<? super PublicationEntity> $completion) {
    // When several live rows share a hash, LIMIT 1 without ORDER BY returns one of them, and the
    // query does not fix which one. countOtherAttachments can tell whether others exist.
    final String _sql = "SELECT * FROM publications WHERE sha256 = ? AND deletedAt IS NULL LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null sha256 binds NULL. sha256 = NULL is never true, so the method returns null even
        // when rows with a NULL sha256 exist.
        if (sha256 == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sha256);
        }
        // The same 33 names are resolved as in the other readers, and the decoding that follows is
        // the same. A new column must therefore be added to all five readers: observeAll, search,
        // get, findBySha256 and allForMatching.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfSubtitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subtitle");
        final int _columnIndexOfAuthors = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "authors");
        final int _columnIndexOfYear = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "year");
        final int _columnIndexOfJournal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "journal");
        final int _columnIndexOfConference = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conference");
        final int _columnIndexOfVolume = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "volume");
        final int _columnIndexOfIssue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "issue");
        final int _columnIndexOfPages = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pages");
        final int _columnIndexOfDoi = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "doi");
        final int _columnIndexOfNormalizedDoi = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "normalizedDoi");
        final int _columnIndexOfPmid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pmid");
        final int _columnIndexOfIsbn = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isbn");
        final int _columnIndexOfIssn = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "issn");
        final int _columnIndexOfAbstractText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "abstractText");
        final int _columnIndexOfPublisher = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "publisher");
        final int _columnIndexOfUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "url");
        final int _columnIndexOfLanguage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "language");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final int _columnIndexOfReadingStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "readingStatus");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final int _columnIndexOfCollectionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "collectionId");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayName");
        final int _columnIndexOfSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sha256");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfPageCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pageCount");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfDeletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deletedAt");
        final int _columnIndexOfRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revision");
        final PublicationEntity _result;
        // At most one row is decoded. Its deletedAt is always null, because the WHERE clause
        // requires it.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpType;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpSubtitle;
          if (_stmt.isNull(_columnIndexOfSubtitle)) {
            _tmpSubtitle = null;
          } else {
            _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle);
          }
          final String _tmpAuthors;
          if (_stmt.isNull(_columnIndexOfAuthors)) {
            _tmpAuthors = null;
          } else {
            _tmpAuthors = _stmt.getText(_columnIndexOfAuthors);
          }
          final Integer _tmpYear;
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null;
          } else {
            _tmpYear = (int) (_stmt.getLong(_columnIndexOfYear));
          }
          final String _tmpJournal;
          if (_stmt.isNull(_columnIndexOfJournal)) {
            _tmpJournal = null;
          } else {
            _tmpJournal = _stmt.getText(_columnIndexOfJournal);
          }
          final String _tmpConference;
          if (_stmt.isNull(_columnIndexOfConference)) {
            _tmpConference = null;
          } else {
            _tmpConference = _stmt.getText(_columnIndexOfConference);
          }
          final String _tmpVolume;
          if (_stmt.isNull(_columnIndexOfVolume)) {
            _tmpVolume = null;
          } else {
            _tmpVolume = _stmt.getText(_columnIndexOfVolume);
          }
          final String _tmpIssue;
          if (_stmt.isNull(_columnIndexOfIssue)) {
            _tmpIssue = null;
          } else {
            _tmpIssue = _stmt.getText(_columnIndexOfIssue);
          }
          final String _tmpPages;
          if (_stmt.isNull(_columnIndexOfPages)) {
            _tmpPages = null;
          } else {
            _tmpPages = _stmt.getText(_columnIndexOfPages);
          }
          final String _tmpDoi;
          if (_stmt.isNull(_columnIndexOfDoi)) {
            _tmpDoi = null;
          } else {
            _tmpDoi = _stmt.getText(_columnIndexOfDoi);
          }
          final String _tmpNormalizedDoi;
          if (_stmt.isNull(_columnIndexOfNormalizedDoi)) {
            _tmpNormalizedDoi = null;
          } else {
            _tmpNormalizedDoi = _stmt.getText(_columnIndexOfNormalizedDoi);
          }
          final String _tmpPmid;
          if (_stmt.isNull(_columnIndexOfPmid)) {
            _tmpPmid = null;
          } else {
            _tmpPmid = _stmt.getText(_columnIndexOfPmid);
          }
          final String _tmpIsbn;
          if (_stmt.isNull(_columnIndexOfIsbn)) {
            _tmpIsbn = null;
          } else {
            _tmpIsbn = _stmt.getText(_columnIndexOfIsbn);
          }
          final String _tmpIssn;
          if (_stmt.isNull(_columnIndexOfIssn)) {
            _tmpIssn = null;
          } else {
            _tmpIssn = _stmt.getText(_columnIndexOfIssn);
          }
          final String _tmpAbstractText;
          if (_stmt.isNull(_columnIndexOfAbstractText)) {
            _tmpAbstractText = null;
          } else {
            _tmpAbstractText = _stmt.getText(_columnIndexOfAbstractText);
          }
          final String _tmpPublisher;
          if (_stmt.isNull(_columnIndexOfPublisher)) {
            _tmpPublisher = null;
          } else {
            _tmpPublisher = _stmt.getText(_columnIndexOfPublisher);
          }
          final String _tmpUrl;
          if (_stmt.isNull(_columnIndexOfUrl)) {
            _tmpUrl = null;
          } else {
            _tmpUrl = _stmt.getText(_columnIndexOfUrl);
          }
          final String _tmpLanguage;
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null;
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage);
          }
          final String _tmpNote;
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null;
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote);
          }
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfReadingStatus)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfReadingStatus);
          }
          final ReadingStatus _tmpReadingStatus;
          _tmpReadingStatus = __dbConverters.stringToStatus(_tmp);
          final boolean _tmpFavorite;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfFavorite));
          _tmpFavorite = _tmp_1 != 0;
          final String _tmpCollectionId;
          if (_stmt.isNull(_columnIndexOfCollectionId)) {
            _tmpCollectionId = null;
          } else {
            _tmpCollectionId = _stmt.getText(_columnIndexOfCollectionId);
          }
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final String _tmpDisplayName;
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName);
          }
          // For the returned row, the decoded sha256 equals the bound argument, since the WHERE
          // clause matched on it.
          final String _tmpSha256;
          if (_stmt.isNull(_columnIndexOfSha256)) {
            _tmpSha256 = null;
          } else {
            _tmpSha256 = _stmt.getText(_columnIndexOfSha256);
          }
          final long _tmpFileSize;
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          final Integer _tmpPageCount;
          if (_stmt.isNull(_columnIndexOfPageCount)) {
            _tmpPageCount = null;
          } else {
            _tmpPageCount = (int) (_stmt.getLong(_columnIndexOfPageCount));
          }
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
          _result = new PublicationEntity(_tmpId,_tmpType,_tmpTitle,_tmpSubtitle,_tmpAuthors,_tmpYear,_tmpJournal,_tmpConference,_tmpVolume,_tmpIssue,_tmpPages,_tmpDoi,_tmpNormalizedDoi,_tmpPmid,_tmpIsbn,_tmpIssn,_tmpAbstractText,_tmpPublisher,_tmpUrl,_tmpLanguage,_tmpNote,_tmpReadingStatus,_tmpFavorite,_tmpCollectionId,_tmpLocalPath,_tmpDisplayName,_tmpSha256,_tmpFileSize,_tmpPageCount,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpRevision);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns every live publication in a single suspend call; it is not a Flow and does not re-run
  // on later changes. The query has no ORDER BY, so the list order is whatever SQLite produces,
  // and callers must not rely on it.
  @Override
  public Object allForMatching(
      final Continuation<? super List<PublicationEntity>> $completion) {
    final String _sql = "SELECT * FROM publications WHERE deletedAt IS NULL";
    // Like get, this runs read-only and outside a transaction. All live rows are decoded into
    // memory at once, so the list grows with the size of the table.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfSubtitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subtitle");
        final int _columnIndexOfAuthors = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "authors");
        final int _columnIndexOfYear = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "year");
        final int _columnIndexOfJournal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "journal");
        final int _columnIndexOfConference = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conference");
        final int _columnIndexOfVolume = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "volume");
        final int _columnIndexOfIssue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "issue");
        final int _columnIndexOfPages = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pages");
        final int _columnIndexOfDoi = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "doi");
        final int _columnIndexOfNormalizedDoi = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "normalizedDoi");
        final int _columnIndexOfPmid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pmid");
        final int _columnIndexOfIsbn = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isbn");
        final int _columnIndexOfIssn = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "issn");
        final int _columnIndexOfAbstractText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "abstractText");
        final int _columnIndexOfPublisher = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "publisher");
        final int _columnIndexOfUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "url");
        final int _columnIndexOfLanguage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "language");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final int _columnIndexOfReadingStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "readingStatus");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final int _columnIndexOfCollectionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "collectionId");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayName");
        final int _columnIndexOfSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sha256");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfPageCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pageCount");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfDeletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deletedAt");
        final int _columnIndexOfRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revision");
        // Zero live rows give an empty list.
        final List<PublicationEntity> _result = new ArrayList<PublicationEntity>();
        // The loop decodes every live row; nothing pages or limits the result.
        while (_stmt.step()) {
          final PublicationEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpType;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpSubtitle;
          if (_stmt.isNull(_columnIndexOfSubtitle)) {
            _tmpSubtitle = null;
          } else {
            _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle);
          }
          final String _tmpAuthors;
          if (_stmt.isNull(_columnIndexOfAuthors)) {
            _tmpAuthors = null;
          } else {
            _tmpAuthors = _stmt.getText(_columnIndexOfAuthors);
          }
          final Integer _tmpYear;
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null;
          } else {
            _tmpYear = (int) (_stmt.getLong(_columnIndexOfYear));
          }
          final String _tmpJournal;
          if (_stmt.isNull(_columnIndexOfJournal)) {
            _tmpJournal = null;
          } else {
            _tmpJournal = _stmt.getText(_columnIndexOfJournal);
          }
          final String _tmpConference;
          if (_stmt.isNull(_columnIndexOfConference)) {
            _tmpConference = null;
          } else {
            _tmpConference = _stmt.getText(_columnIndexOfConference);
          }
          final String _tmpVolume;
          if (_stmt.isNull(_columnIndexOfVolume)) {
            _tmpVolume = null;
          } else {
            _tmpVolume = _stmt.getText(_columnIndexOfVolume);
          }
          final String _tmpIssue;
          if (_stmt.isNull(_columnIndexOfIssue)) {
            _tmpIssue = null;
          } else {
            _tmpIssue = _stmt.getText(_columnIndexOfIssue);
          }
          final String _tmpPages;
          if (_stmt.isNull(_columnIndexOfPages)) {
            _tmpPages = null;
          } else {
            _tmpPages = _stmt.getText(_columnIndexOfPages);
          }
          final String _tmpDoi;
          if (_stmt.isNull(_columnIndexOfDoi)) {
            _tmpDoi = null;
          } else {
            _tmpDoi = _stmt.getText(_columnIndexOfDoi);
          }
          final String _tmpNormalizedDoi;
          if (_stmt.isNull(_columnIndexOfNormalizedDoi)) {
            _tmpNormalizedDoi = null;
          } else {
            _tmpNormalizedDoi = _stmt.getText(_columnIndexOfNormalizedDoi);
          }
          final String _tmpPmid;
          if (_stmt.isNull(_columnIndexOfPmid)) {
            _tmpPmid = null;
          } else {
            _tmpPmid = _stmt.getText(_columnIndexOfPmid);
          }
          final String _tmpIsbn;
          if (_stmt.isNull(_columnIndexOfIsbn)) {
            _tmpIsbn = null;
          } else {
            _tmpIsbn = _stmt.getText(_columnIndexOfIsbn);
          }
          final String _tmpIssn;
          if (_stmt.isNull(_columnIndexOfIssn)) {
            _tmpIssn = null;
          } else {
            _tmpIssn = _stmt.getText(_columnIndexOfIssn);
          }
          final String _tmpAbstractText;
          if (_stmt.isNull(_columnIndexOfAbstractText)) {
            _tmpAbstractText = null;
          } else {
            _tmpAbstractText = _stmt.getText(_columnIndexOfAbstractText);
          }
          final String _tmpPublisher;
          if (_stmt.isNull(_columnIndexOfPublisher)) {
            _tmpPublisher = null;
          } else {
            _tmpPublisher = _stmt.getText(_columnIndexOfPublisher);
          }
          final String _tmpUrl;
          if (_stmt.isNull(_columnIndexOfUrl)) {
            _tmpUrl = null;
          } else {
            _tmpUrl = _stmt.getText(_columnIndexOfUrl);
          }
          final String _tmpLanguage;
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null;
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage);
          }
          final String _tmpNote;
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null;
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote);
          }
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfReadingStatus)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfReadingStatus);
          }
          final ReadingStatus _tmpReadingStatus;
          _tmpReadingStatus = __dbConverters.stringToStatus(_tmp);
          final boolean _tmpFavorite;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfFavorite));
          _tmpFavorite = _tmp_1 != 0;
          final String _tmpCollectionId;
          if (_stmt.isNull(_columnIndexOfCollectionId)) {
            _tmpCollectionId = null;
          } else {
            _tmpCollectionId = _stmt.getText(_columnIndexOfCollectionId);
          }
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final String _tmpDisplayName;
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName);
          }
          final String _tmpSha256;
          if (_stmt.isNull(_columnIndexOfSha256)) {
            _tmpSha256 = null;
          } else {
            _tmpSha256 = _stmt.getText(_columnIndexOfSha256);
          }
          final long _tmpFileSize;
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          final Integer _tmpPageCount;
          if (_stmt.isNull(_columnIndexOfPageCount)) {
            _tmpPageCount = null;
          } else {
            _tmpPageCount = (int) (_stmt.getLong(_columnIndexOfPageCount));
          }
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
          _item = new PublicationEntity(_tmpId,_tmpType,_tmpTitle,_tmpSubtitle,_tmpAuthors,_tmpYear,_tmpJournal,_tmpConference,_tmpVolume,_tmpIssue,_tmpPages,_tmpDoi,_tmpNormalizedDoi,_tmpPmid,_tmpIsbn,_tmpIssn,_tmpAbstractText,_tmpPublisher,_tmpUrl,_tmpLanguage,_tmpNote,_tmpReadingStatus,_tmpFavorite,_tmpCollectionId,_tmpLocalPath,_tmpDisplayName,_tmpSha256,_tmpFileSize,_tmpPageCount,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpRevision);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Counts the live publications that share the given sha256 but have a different id, so a caller
  // holding one publication can learn whether its file is referenced by another. Example: four
  // rows share the hash, one has the given id and one has deletedAt set, so the count is 2.
  @Override
  public Object countOtherAttachments(final String sha256, final String id,
      final Continuation<? super Integer> $completion) {
    // id != ? excludes only the named row. If NULL is bound there, id != NULL is unknown for every
    // row and the count is 0; a NULL sha256 likewise matches nothing.
    final String _sql = "SELECT COUNT(*) FROM publications WHERE sha256 = ? AND id != ? AND deletedAt IS NULL";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (sha256 == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sha256);
        }
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final Integer _result;
        // COUNT(*) always yields exactly one row, so step() returns true here and the count is 0
        // or more.
        if (_stmt.step()) {
          final Integer _tmp;
          // COUNT never produces NULL, so isNull is false and the long count is narrowed to int
          // with a cast.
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

  // Flips favorite for the row with the given id in one SQL statement, inside a write transaction.
  // The same statement stamps updatedAt with the caller's value and adds 1 to revision. Flipping
  // in SQL with NOT means the current value does not have to be read first. Example: favorite 0
  // and revision 4 become favorite 1 and revision 5.
  @Override
  public Object toggleFavorite(final String id, final long updatedAt,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // NOT 1 gives 0 and NOT 0 gives 1, while a NULL favorite stays NULL. The WHERE clause has no
      // deletedAt test, so a soft-deleted row is toggled too, and an unknown id changes nothing
      // without error.
      final String _sql = "UPDATE publications SET favorite = NOT favorite, updatedAt = ?, revision = revision + 1 WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Placeholders follow the order of the SQL text: updatedAt first, then id. updatedAt is
        // written as given and not compared with the stored value, so a smaller timestamp moves
        // the row later in observeAll's order.
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // A single step runs the UPDATE. No changed-row count is read, so the caller cannot tell
        // whether a row matched.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Writes a new reading status for one row, using the same DbConverters instance as the adapters
  // and readers. Like toggleFavorite, it also stamps updatedAt and increments revision in the same
  // statement.
  @Override
  public Object setStatus(final String id, final ReadingStatus status, final long updatedAt,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE publications SET readingStatus = ?, updatedAt = ?, revision = revision + 1 WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A status that statusToString maps to null is stored as NULL. Reading that row back
        // passes null into stringToStatus.
        final String _tmp = __dbConverters.statusToString(status);
        if (_tmp == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, _tmp);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 3;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Moves one publication into a collection, or out of any collection when collectionId is null,
  // which is stored as NULL. The value is not checked against any collection here.
  @Override
  public Object setCollection(final String id, final String collectionId, final long updatedAt,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // The increment is computed in SQL from the stored value, so the caller does not need to
      // know the current revision; revision 7 becomes 8 in the same statement that writes the new
      // collectionId.
      final String _sql = "UPDATE publications SET collectionId = ?, updatedAt = ?, revision = revision + 1 WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (collectionId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, collectionId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 3;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes the row with the given id from the table outright, instead of setting deletedAt as the
  // filtered queries expect for a soft delete. Afterwards get returns null for that id. An unknown
  // or null id deletes nothing.
  @Override
  public Object delete(final String id, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM publications WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // Runs inside the write transaction opened by performSuspending. Because publications
        // changed, the observeAll and search Flows re-run their queries.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Lists the converter classes that must be supplied to the database from outside. The list is
  // empty because DbConverters is built directly in this class's field.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
