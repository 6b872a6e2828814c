/*
 * Sets up app-wide services when the process starts. The Room database and the repository are
 * created lazily, so nothing opens the file until something first reads them, and the repository
 * gets that same database instance. The companion migrations take an existing file from schema 1
 * to 4 one step at a time: collections are added first, then note templates and per-publication
 * notes, then note fields. Each table and index is created with IF NOT EXISTS.
 */
package com.solredor.app

import android.app.Application
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.solredor.app.data.AppDatabase
import com.solredor.app.data.LibraryRepository
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

class SolreDorApplication : Application() {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads still build only one
     * database. Room chains the listed migrations, so a version-1 file runs 1→2, 2→3 and then 3→4.
     * No destructive fallback is set, so a stored version with no path to 4 makes opening fail.
     */
    val database: AppDatabase by lazy {
        Room.databaseBuilder(this, AppDatabase::class.java, "solredor.db")
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
            .build()
    }

    /**
     * Reading this property first forces the database lazy above, so both share one instance.
     */
    val repository: LibraryRepository by lazy {
        LibraryRepository(this, database)
    }

    override fun onCreate() {
        super.onCreate()
        // Runs once per process before any activity, so the PDF library's resources are ready
        // before documents are opened.
        PDFBoxResourceLoader.init(applicationContext)
    }

    private companion object {
        /**
         * After migrating, Room checks each table against its entity, so the column types and
         * nullability here must match the entity classes exactly. The added collectionId has no
         * default, so existing publication rows get NULL.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE publications ADD COLUMN collectionId TEXT")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_publications_collectionId ON publications(collectionId)")
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS collections (" +
                        "id TEXT NOT NULL, " +
                        "parentId TEXT, " +
                        "name TEXT NOT NULL, " +
                        "sortOrder INTEGER NOT NULL, " +
                        "createdAt INTEGER NOT NULL, " +
                        "updatedAt INTEGER NOT NULL, " +
                        "PRIMARY KEY(id)" +
                        ")",
                )
                database.execSQL("CREATE INDEX IF NOT EXISTS index_collections_parentId ON collections(parentId)")
            }
        }

        /**
         * templateId in publication_notes is nullable, so a note can exist without a template.
         * Each note needs a publicationId.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS note_templates (" +
                        "id TEXT NOT NULL, " +
                        "name TEXT NOT NULL, " +
                        "markdown TEXT NOT NULL, " +
                        "builtIn INTEGER NOT NULL, " +
                        "createdAt INTEGER NOT NULL, " +
                        "updatedAt INTEGER NOT NULL, " +
                        "PRIMARY KEY(id)" +
                        ")",
                )
                database.execSQL("CREATE INDEX IF NOT EXISTS index_note_templates_updatedAt ON note_templates(updatedAt)")
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS publication_notes (" +
                        "id TEXT NOT NULL, " +
                        "publicationId TEXT NOT NULL, " +
                        "templateId TEXT, " +
                        "title TEXT NOT NULL, " +
                        "markdown TEXT NOT NULL, " +
                        "createdAt INTEGER NOT NULL, " +
                        "updatedAt INTEGER NOT NULL, " +
                        "PRIMARY KEY(id)" +
                        ")",
                )
                database.execSQL("CREATE INDEX IF NOT EXISTS index_publication_notes_publicationId ON publication_notes(publicationId)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_publication_notes_templateId ON publication_notes(templateId)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_publication_notes_updatedAt ON publication_notes(updatedAt)")
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS publication_note_fields (" +
                        "id TEXT NOT NULL, " +
                        "noteId TEXT NOT NULL, " +
                        "heading TEXT NOT NULL, " +
                        "guidance TEXT NOT NULL, " +
                        "content TEXT NOT NULL, " +
                        "sortOrder INTEGER NOT NULL, " +
                        "updatedAt INTEGER NOT NULL, " +
                        "PRIMARY KEY(id)" +
                        ")",
                )
                database.execSQL("CREATE INDEX IF NOT EXISTS index_publication_note_fields_noteId ON publication_note_fields(noteId)")
                // Queries that filter by noteId and order by sortOrder can read rows from this
                // index already in order.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_publication_note_fields_noteId_sortOrder ON publication_note_fields(noteId, sortOrder)")
            }
        }
    }
}
