/*
 * Declares the version 4 SQLite schema to Room and hands out the DAOs that query it. The open
 * delegate creates the seven tables, their indices and room_master_table, can drop them, and
 * compares the live tables with the expected TableInfo in onValidateSchema. onOpen starts the
 * invalidation tracker, which watches the same seven tables and lets DAO Flows re-run after
 * writes. Each DAO accessor builds its Impl on first call and caches it in a volatile field, and
 * getRequiredTypeConverters gathers each Impl's converter list keyed by DAO interface.
 */
package com.solredor.app.data;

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

/**
 * Room database for schema version 4: creates, clears and validates the seven tables that
 * AppDatabase lists, with the indices their entities declare. A library migrated from an older
 * version must pass the same check in onValidateSchema as a new one.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Each accessor has one cached DAO here, null until its first call. volatile lets the
  // unsynchronized first check in an accessor see a DAO fully built by another thread inside the
  // synchronized block.
  private volatile PublicationDao _publicationDao;

  private volatile ReadingProgressDao _readingProgressDao;

  private volatile AnnotationDao _annotationDao;

  private volatile CollectionDao _collectionDao;

  private volatile NoteTemplateDao _noteTemplateDao;

  private volatile PublicationNoteDao _publicationNoteDao;

  private volatile PublicationNoteFieldDao _publicationNoteFieldDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Version 4 is the schema version Room records in the file. The second string is this schema's
    // identity hash. createAllTables writes the same string into room_master_table, and Room
    // compares the stored value with it when opening, so any change to the tables below comes with
    // a new hash and version.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(4, "be3a4f9391fa44cee452f2acbf64bd83", "c6601336428ce0966ee4e344f296723f") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // IF NOT EXISTS turns each CREATE into a no-op for a table already in the file. Running
        // this against an older file therefore adds tables that aren't there yet but never adds,
        // drops or retypes columns of existing ones, and onValidateSchema catches any such
        // difference.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `publications` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `title` TEXT NOT NULL, `subtitle` TEXT, `authors` TEXT NOT NULL, `year` INTEGER, `journal` TEXT, `conference` TEXT, `volume` TEXT, `issue` TEXT, `pages` TEXT, `doi` TEXT, `normalizedDoi` TEXT, `pmid` TEXT, `isbn` TEXT, `issn` TEXT, `abstractText` TEXT, `publisher` TEXT, `url` TEXT, `language` TEXT, `note` TEXT, `readingStatus` TEXT NOT NULL, `favorite` INTEGER NOT NULL, `collectionId` TEXT, `localPath` TEXT, `displayName` TEXT, `sha256` TEXT, `fileSize` INTEGER NOT NULL, `pageCount` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deletedAt` INTEGER, `revision` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Index names follow index_<table>_<columns>. onValidateSchema expects exactly these
        // names, columns and orders, so renaming or reshaping an index here without the matching
        // change there fails validation.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_publications_collectionId` ON `publications` (`collectionId`)");
        // reading_progress uses publicationId as its whole primary key, so each publication has at
        // most one progress row.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `reading_progress` (`publicationId` TEXT NOT NULL, `pageIndex` INTEGER NOT NULL, `offset` REAL NOT NULL, `zoom` REAL NOT NULL, `lastReadAt` INTEGER NOT NULL, PRIMARY KEY(`publicationId`))");
        // In annotations, left, top, right, bottom, selectedText, noteText and deletedAt are the
        // nullable columns; binding NULL into any other column makes the insert fail. No foreign
        // key links publicationId to publications.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `annotations` (`id` TEXT NOT NULL, `publicationId` TEXT NOT NULL, `pageIndex` INTEGER NOT NULL, `type` TEXT NOT NULL, `left` REAL, `top` REAL, `right` REAL, `bottom` REAL, `selectedText` TEXT, `noteText` TEXT, `colorKey` TEXT NOT NULL, `rotation` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deletedAt` INTEGER, `revision` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Lookups of annotations by publicationId, as in AnnotationDao_Impl.observeForPublication
        // and deleteForPublication, can use this index instead of scanning the table.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_annotations_publicationId` ON `annotations` (`publicationId`)");
        // Because publicationId comes first, this index also serves lookups that filter by
        // publicationId and then filter or sort by updatedAt.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_annotations_publicationId_updatedAt` ON `annotations` (`publicationId`, `updatedAt`)");
        // parentId is nullable and indexed, but no foreign key ties it to collections.id. SQLite
        // therefore accepts a parentId that matches no row and keeps child rows when their parent
        // row is deleted.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `collections` (`id` TEXT NOT NULL, `parentId` TEXT, `name` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_collections_parentId` ON `collections` (`parentId`)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `note_templates` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `markdown` TEXT NOT NULL, `builtIn` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_note_templates_updatedAt` ON `note_templates` (`updatedAt`)");
        // publication_notes has no foreign keys. Deleting a publication row leaves its notes, and
        // deleting a template leaves notes whose templateId names it; templateId may also be NULL.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `publication_notes` (`id` TEXT NOT NULL, `publicationId` TEXT NOT NULL, `templateId` TEXT, `title` TEXT NOT NULL, `markdown` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_publication_notes_publicationId` ON `publication_notes` (`publicationId`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_publication_notes_templateId` ON `publication_notes` (`templateId`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_publication_notes_updatedAt` ON `publication_notes` (`updatedAt`)");
        // Every column here is NOT NULL. The index on noteId plus sortOrder lets the fields of one
        // note be read in sortOrder from the index without a separate sort.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `publication_note_fields` (`id` TEXT NOT NULL, `noteId` TEXT NOT NULL, `heading` TEXT NOT NULL, `guidance` TEXT NOT NULL, `content` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_publication_note_fields_noteId` ON `publication_note_fields` (`noteId`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_publication_note_fields_noteId_sortOrder` ON `publication_note_fields` (`noteId`, `sortOrder`)");
        // room_master_table is not in dropAllTables, clearAllTables or the tracker list, so it
        // outlives drops and clears, and writes to it never make DAO Flows re-run.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // OR REPLACE with a fixed id keeps one row, so running createAllTables again overwrites
        // the stored hash instead of failing on a duplicate key.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'be3a4f9391fa44cee452f2acbf64bd83')");
      }

      // Drops the seven entity tables but not room_master_table. IF EXISTS lets this run on a file
      // where some of them were never created without raising an error.
      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `publications`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `reading_progress`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `annotations`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `collections`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `note_templates`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `publication_notes`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `publication_note_fields`");
      }

      // No rows are written after the tables are first created, so a new file starts with all
      // seven tables empty.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Starts the invalidation tracker on the opened connection. Flows such as
        // AnnotationDao_Impl.observeForPublication depend on it to learn about writes to their
        // tables.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Clears Room's full-text-search sync triggers before migration steps change tables. None
        // of the seven tables created here is a full-text table.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Compares each table as SQLite reports it with the entity: columns, types, NOT NULL,
      // primary key and indices. The first difference fails the open.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Each Column gives name, SQL type, NOT NULL flag and primary-key position, with no
        // default value. id has position 1 and every other column 0, so id alone is the key. The
        // map holds all 33 columns of the CREATE statement, and a column present in only one of
        // the two fails the check.
        final Map<String, TableInfo.Column> _columnsPublications = new HashMap<String, TableInfo.Column>(33);
        _columnsPublications.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("subtitle", new TableInfo.Column("subtitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("authors", new TableInfo.Column("authors", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("year", new TableInfo.Column("year", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("journal", new TableInfo.Column("journal", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("conference", new TableInfo.Column("conference", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("volume", new TableInfo.Column("volume", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("issue", new TableInfo.Column("issue", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("pages", new TableInfo.Column("pages", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("doi", new TableInfo.Column("doi", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("normalizedDoi", new TableInfo.Column("normalizedDoi", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("pmid", new TableInfo.Column("pmid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("isbn", new TableInfo.Column("isbn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("issn", new TableInfo.Column("issn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("abstractText", new TableInfo.Column("abstractText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("publisher", new TableInfo.Column("publisher", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("language", new TableInfo.Column("language", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("readingStatus", new TableInfo.Column("readingStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("collectionId", new TableInfo.Column("collectionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("localPath", new TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("sha256", new TableInfo.Column("sha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("fileSize", new TableInfo.Column("fileSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("pageCount", new TableInfo.Column("pageCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("deletedAt", new TableInfo.Column("deletedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublications.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No table in this schema declares a foreign key, and every foreign-key set below is empty
        // too. A table that gained a foreign key in the file would therefore fail to match.
        final Set<TableInfo.ForeignKey> _foreignKeysPublications = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesPublications = new HashSet<TableInfo.Index>(1);
        _indicesPublications.add(new TableInfo.Index("index_publications_collectionId", false, Arrays.asList("collectionId"), Arrays.asList("ASC")));
        final TableInfo _infoPublications = new TableInfo("publications", _columnsPublications, _foreignKeysPublications, _indicesPublications);
        // Reads the publications table as it exists in the file, with its columns, foreign keys
        // and indices, for comparison with the expected info.
        final TableInfo _existingPublications = TableInfo.read(connection, "publications");
        if (!_infoPublications.equals(_existingPublications)) {
          // Returning here skips the remaining tables, so at most one table is reported per open.
          // The message names the table and entity class and prints the expected and found info
          // one after the other.
          return new RoomOpenDelegate.ValidationResult(false, "publications(com.solredor.app.data.PublicationEntity).\n"
                  + " Expected:\n" + _infoPublications + "\n"
                  + " Found:\n" + _existingPublications);
        }
        // reading_progress has an empty index set because its primary key is a column property,
        // not an entry in this set.
        final Map<String, TableInfo.Column> _columnsReadingProgress = new HashMap<String, TableInfo.Column>(5);
        _columnsReadingProgress.put("publicationId", new TableInfo.Column("publicationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReadingProgress.put("pageIndex", new TableInfo.Column("pageIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReadingProgress.put("offset", new TableInfo.Column("offset", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReadingProgress.put("zoom", new TableInfo.Column("zoom", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReadingProgress.put("lastReadAt", new TableInfo.Column("lastReadAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysReadingProgress = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesReadingProgress = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoReadingProgress = new TableInfo("reading_progress", _columnsReadingProgress, _foreignKeysReadingProgress, _indicesReadingProgress);
        final TableInfo _existingReadingProgress = TableInfo.read(connection, "reading_progress");
        if (!_infoReadingProgress.equals(_existingReadingProgress)) {
          return new RoomOpenDelegate.ValidationResult(false, "reading_progress(com.solredor.app.data.ReadingProgressEntity).\n"
                  + " Expected:\n" + _infoReadingProgress + "\n"
                  + " Found:\n" + _existingReadingProgress);
        }
        // Must stay in step with the annotations CREATE statement and with the sixteen parameters
        // AnnotationDao_Impl binds. The nullable flags here are what allow the NULL binds for the
        // box edges.
        final Map<String, TableInfo.Column> _columnsAnnotations = new HashMap<String, TableInfo.Column>(16);
        _columnsAnnotations.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnnotations.put("publicationId", new TableInfo.Column("publicationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnnotations.put("pageIndex", new TableInfo.Column("pageIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnnotations.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnnotations.put("left", new TableInfo.Column("left", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnnotations.put("top", new TableInfo.Column("top", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnnotations.put("right", new TableInfo.Column("right", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnnotations.put("bottom", new TableInfo.Column("bottom", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnnotations.put("selectedText", new TableInfo.Column("selectedText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnnotations.put("noteText", new TableInfo.Column("noteText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnnotations.put("colorKey", new TableInfo.Column("colorKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnnotations.put("rotation", new TableInfo.Column("rotation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnnotations.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnnotations.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnnotations.put("deletedAt", new TableInfo.Column("deletedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnnotations.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysAnnotations = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesAnnotations = new HashSet<TableInfo.Index>(2);
        // The CREATE INDEX statements give no direction, which SQLite treats as ascending, so each
        // expected order is ASC. The two-column index lists one order per column.
        _indicesAnnotations.add(new TableInfo.Index("index_annotations_publicationId", false, Arrays.asList("publicationId"), Arrays.asList("ASC")));
        _indicesAnnotations.add(new TableInfo.Index("index_annotations_publicationId_updatedAt", false, Arrays.asList("publicationId", "updatedAt"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoAnnotations = new TableInfo("annotations", _columnsAnnotations, _foreignKeysAnnotations, _indicesAnnotations);
        final TableInfo _existingAnnotations = TableInfo.read(connection, "annotations");
        if (!_infoAnnotations.equals(_existingAnnotations)) {
          return new RoomOpenDelegate.ValidationResult(false, "annotations(com.solredor.app.data.AnnotationEntity).\n"
                  + " Expected:\n" + _infoAnnotations + "\n"
                  + " Found:\n" + _existingAnnotations);
        }
        // In collections, only parentId may be NULL, and id is the single primary-key column.
        final Map<String, TableInfo.Column> _columnsCollections = new HashMap<String, TableInfo.Column>(6);
        _columnsCollections.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollections.put("parentId", new TableInfo.Column("parentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollections.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollections.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollections.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollections.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysCollections = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesCollections = new HashSet<TableInfo.Index>(1);
        _indicesCollections.add(new TableInfo.Index("index_collections_parentId", false, Arrays.asList("parentId"), Arrays.asList("ASC")));
        final TableInfo _infoCollections = new TableInfo("collections", _columnsCollections, _foreignKeysCollections, _indicesCollections);
        final TableInfo _existingCollections = TableInfo.read(connection, "collections");
        if (!_infoCollections.equals(_existingCollections)) {
          return new RoomOpenDelegate.ValidationResult(false, "collections(com.solredor.app.data.CollectionEntity).\n"
                  + " Expected:\n" + _infoCollections + "\n"
                  + " Found:\n" + _existingCollections);
        }
        // In note_templates, all six columns are NOT NULL, with one index on updatedAt.
        final Map<String, TableInfo.Column> _columnsNoteTemplates = new HashMap<String, TableInfo.Column>(6);
        _columnsNoteTemplates.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNoteTemplates.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNoteTemplates.put("markdown", new TableInfo.Column("markdown", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNoteTemplates.put("builtIn", new TableInfo.Column("builtIn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNoteTemplates.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNoteTemplates.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysNoteTemplates = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesNoteTemplates = new HashSet<TableInfo.Index>(1);
        _indicesNoteTemplates.add(new TableInfo.Index("index_note_templates_updatedAt", false, Arrays.asList("updatedAt"), Arrays.asList("ASC")));
        final TableInfo _infoNoteTemplates = new TableInfo("note_templates", _columnsNoteTemplates, _foreignKeysNoteTemplates, _indicesNoteTemplates);
        final TableInfo _existingNoteTemplates = TableInfo.read(connection, "note_templates");
        if (!_infoNoteTemplates.equals(_existingNoteTemplates)) {
          return new RoomOpenDelegate.ValidationResult(false, "note_templates(com.solredor.app.data.NoteTemplateEntity).\n"
                  + " Expected:\n" + _infoNoteTemplates + "\n"
                  + " Found:\n" + _existingNoteTemplates);
        }
        // In publication_notes, templateId is the only nullable column, and three single-column
        // indices are expected.
        final Map<String, TableInfo.Column> _columnsPublicationNotes = new HashMap<String, TableInfo.Column>(7);
        _columnsPublicationNotes.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublicationNotes.put("publicationId", new TableInfo.Column("publicationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublicationNotes.put("templateId", new TableInfo.Column("templateId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublicationNotes.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublicationNotes.put("markdown", new TableInfo.Column("markdown", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublicationNotes.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublicationNotes.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysPublicationNotes = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesPublicationNotes = new HashSet<TableInfo.Index>(3);
        _indicesPublicationNotes.add(new TableInfo.Index("index_publication_notes_publicationId", false, Arrays.asList("publicationId"), Arrays.asList("ASC")));
        _indicesPublicationNotes.add(new TableInfo.Index("index_publication_notes_templateId", false, Arrays.asList("templateId"), Arrays.asList("ASC")));
        _indicesPublicationNotes.add(new TableInfo.Index("index_publication_notes_updatedAt", false, Arrays.asList("updatedAt"), Arrays.asList("ASC")));
        final TableInfo _infoPublicationNotes = new TableInfo("publication_notes", _columnsPublicationNotes, _foreignKeysPublicationNotes, _indicesPublicationNotes);
        final TableInfo _existingPublicationNotes = TableInfo.read(connection, "publication_notes");
        if (!_infoPublicationNotes.equals(_existingPublicationNotes)) {
          return new RoomOpenDelegate.ValidationResult(false, "publication_notes(com.solredor.app.data.PublicationNoteEntity).\n"
                  + " Expected:\n" + _infoPublicationNotes + "\n"
                  + " Found:\n" + _existingPublicationNotes);
        }
        // publication_note_fields has two indices that both begin with noteId. The set must
        // contain both, since the comparison covers the whole index set.
        final Map<String, TableInfo.Column> _columnsPublicationNoteFields = new HashMap<String, TableInfo.Column>(7);
        _columnsPublicationNoteFields.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublicationNoteFields.put("noteId", new TableInfo.Column("noteId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublicationNoteFields.put("heading", new TableInfo.Column("heading", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublicationNoteFields.put("guidance", new TableInfo.Column("guidance", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublicationNoteFields.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublicationNoteFields.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublicationNoteFields.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysPublicationNoteFields = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesPublicationNoteFields = new HashSet<TableInfo.Index>(2);
        _indicesPublicationNoteFields.add(new TableInfo.Index("index_publication_note_fields_noteId", false, Arrays.asList("noteId"), Arrays.asList("ASC")));
        _indicesPublicationNoteFields.add(new TableInfo.Index("index_publication_note_fields_noteId_sortOrder", false, Arrays.asList("noteId", "sortOrder"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoPublicationNoteFields = new TableInfo("publication_note_fields", _columnsPublicationNoteFields, _foreignKeysPublicationNoteFields, _indicesPublicationNoteFields);
        final TableInfo _existingPublicationNoteFields = TableInfo.read(connection, "publication_note_fields");
        if (!_infoPublicationNoteFields.equals(_existingPublicationNoteFields)) {
          return new RoomOpenDelegate.ValidationResult(false, "publication_note_fields(com.solredor.app.data.PublicationNoteFieldEntity).\n"
                  + " Expected:\n" + _infoPublicationNoteFields + "\n"
                  + " Found:\n" + _existingPublicationNoteFields);
        }
        // Reached only when all seven tables match, so no message is needed.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  // Both maps are empty because the schema has no full-text shadow tables and no views. The
  // tracker watches exactly the seven tables listed, so a table added to the schema must also be
  // added here, or Flows reading it won't re-run after writes.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "publications", "reading_progress", "annotations", "collections", "note_templates", "publication_notes", "publication_note_fields");
  }

  @Override
  public void clearAllTables() {
    // Empties the seven tables but keeps them and room_master_table, so the schema and stored hash
    // stay valid and the database can be used straight afterwards.
    super.performClear(true, "publications", "reading_progress", "annotations", "collections", "note_templates", "publication_notes", "publication_note_fields");
  }

  // Maps each DAO interface to the converter classes its Impl expects to be supplied. Every list
  // comes from that Impl's getRequiredConverters, which for AnnotationDao_Impl is empty.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PublicationDao.class, PublicationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ReadingProgressDao.class, ReadingProgressDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AnnotationDao.class, AnnotationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CollectionDao.class, CollectionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(NoteTemplateDao.class, NoteTemplateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PublicationNoteDao.class, PublicationNoteDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PublicationNoteFieldDao.class, PublicationNoteFieldDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migrations are declared, so this set and the list below are empty and Room receives no
  // automatic migration steps from this class.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Uses double-checked lazy creation: once the DAO exists, the volatile read returns it without
  // locking. Inside the lock the field is checked again, so two threads that both saw null still
  // end up sharing one instance. The other six accessors below follow the same pattern with their
  // own fields.
  @Override
  public PublicationDao publications() {
    if (_publicationDao != null) {
      return _publicationDao;
    } else {
      synchronized(this) {
        if(_publicationDao == null) {
          // The DAO keeps this database and runs all its statements through it.
          _publicationDao = new PublicationDao_Impl(this);
        }
        return _publicationDao;
      }
    }
  }

  @Override
  public ReadingProgressDao readingProgress() {
    if (_readingProgressDao != null) {
      return _readingProgressDao;
    } else {
      synchronized(this) {
        if(_readingProgressDao == null) {
          _readingProgressDao = new ReadingProgressDao_Impl(this);
        }
        return _readingProgressDao;
      }
    }
  }

  @Override
  public AnnotationDao annotations() {
    if (_annotationDao != null) {
      return _annotationDao;
    } else {
      synchronized(this) {
        if(_annotationDao == null) {
          _annotationDao = new AnnotationDao_Impl(this);
        }
        return _annotationDao;
      }
    }
  }

  @Override
  public CollectionDao collections() {
    if (_collectionDao != null) {
      return _collectionDao;
    } else {
      synchronized(this) {
        if(_collectionDao == null) {
          _collectionDao = new CollectionDao_Impl(this);
        }
        return _collectionDao;
      }
    }
  }

  @Override
  public NoteTemplateDao noteTemplates() {
    if (_noteTemplateDao != null) {
      return _noteTemplateDao;
    } else {
      synchronized(this) {
        if(_noteTemplateDao == null) {
          _noteTemplateDao = new NoteTemplateDao_Impl(this);
        }
        return _noteTemplateDao;
      }
    }
  }

  @Override
  public PublicationNoteDao publicationNotes() {
    if (_publicationNoteDao != null) {
      return _publicationNoteDao;
    } else {
      synchronized(this) {
        if(_publicationNoteDao == null) {
          _publicationNoteDao = new PublicationNoteDao_Impl(this);
        }
        return _publicationNoteDao;
      }
    }
  }

  @Override
  public PublicationNoteFieldDao publicationNoteFields() {
    if (_publicationNoteFieldDao != null) {
      return _publicationNoteFieldDao;
    } else {
      synchronized(this) {
        if(_publicationNoteFieldDao == null) {
          _publicationNoteFieldDao = new PublicationNoteFieldDao_Impl(this);
        }
        return _publicationNoteFieldDao;
      }
    }
  }
}
