/*
 * Checks the app's database under Robolectric: the DAOs' conflict handling, the order their lists
 * come back in, flow re-emission after writes, and version handling. Each test reaches the DAOs
 * through db, a getter on the application object, and the After hook closes the database. The last
 * two tests first write a raw SQLite file at the app's database path, before the first DAO call in
 * that test. The expected result is an upgrade for a version 1 file and a refusal for a file that
 * is newer.
 */
package com.solredor.app.data

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.solredor.app.SolreDorApplication
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val app = ApplicationProvider.getApplicationContext<SolreDorApplication>()
    /**
     * A getter rather than a stored value, so each use asks the application again.
     */
    private val db get() = app.database

    @After
    fun close() = db.close()

    @Test
    fun annotationInsertReplacesByIdAndListsByPage() = runBlocking {
        val dao = db.annotations()
        // Same id a1 twice: the second insert replaces the first, so only the "new" note is left.
        dao.insert(AnnotationEntity("a1", "p1", 5, AnnotationType.PAGE_NOTE, noteText = "old"))
        dao.insert(AnnotationEntity("a1", "p1", 5, AnnotationType.PAGE_NOTE, noteText = "new"))
        dao.insert(AnnotationEntity("a2", "p1", 2, AnnotationType.BOOKMARK, left = 0.5f))
        dao.insert(AnnotationEntity("a3", "p2", 1, AnnotationType.BOOKMARK))

        // The expected order, a2 then a1, follows page order (2 before 5), not insertion order.
        // Rows of p2 are not listed.
        val listed = dao.observeForPublication("p1").first()
        assertEquals(listOf("a2", "a1"), listed.map { it.id })
        assertEquals("new", listed[1].noteText)
        assertEquals(AnnotationType.BOOKMARK, listed[0].type)
        assertEquals(0.5f, listed[0].left)
        // left was never given for a1, so it reads back null, while a2 keeps 0.5.
        assertNull(listed[1].left)

        // Deleting for p1 removes a1 and a2 and keeps a3, which belongs to p2.
        dao.deleteForPublication("p1")
        assertEquals(listOf("a3"), dao.all().map { it.id })
    }

    @Test
    fun collectionInsertAbortsOnDuplicateAndCountsChildrenOfRootOrParent() = runBlocking {
        val dao = db.collections()
        // c1 and c2 share sortOrder 1, c3 has 0, and c4 is given only a parent. The listing at the
        // end fixes the order these produce.
        dao.insert(CollectionEntity("c1", name = "beta", sortOrder = 1))
        dao.insert(CollectionEntity("c2", name = "Alpha", sortOrder = 1))
        dao.insert(CollectionEntity("c3", name = "zeta", sortOrder = 0))
        dao.insert(CollectionEntity("c4", parentId = "c1", name = "child"))

        // A plain insert on an existing id fails with a constraint error instead of replacing. The
        // inner runBlocking is needed because assertThrows takes a non-suspending block.
        assertThrows(SQLiteConstraintException::class.java) {
            runBlocking { dao.insert(CollectionEntity("c1", name = "again")) }
        }
        // A null parent counts the top level, here c1, c2 and c3. c4 is counted only under c1.
        assertEquals(3, dao.childCount(null))
        assertEquals(1, dao.childCount("c1"))
        assertEquals(0, dao.childCount("c2"))
        // The child, given no sortOrder, comes first, ahead of zeta at 0. Within sortOrder 1,
        // Alpha comes before beta.
        assertEquals(listOf("child", "zeta", "Alpha", "beta"), dao.observeAll().first().map { it.name })
    }

    @Test
    fun noteTemplateIgnoreReturnsMinusOneAndFlowEmitsAgainOnChange() = runBlocking {
        val dao = db.noteTemplates()
        val first = NoteTemplateEntity("t1", "b template", "# one", builtIn = true)
        // insertIfMissing returns a positive row id on a fresh insert and -1 when the id exists,
        // in which case the stored markdown stays "# one".
        assertTrue(dao.insertIfMissing(first) > 0)
        assertEquals(-1L, dao.insertIfMissing(first.copy(markdown = "# ignored")))
        assertEquals("# one", dao.get("t1")?.markdown)

        // insert on an existing id replaces the row, unlike insertIfMissing.
        dao.insert(first.copy(markdown = "# replaced"))
        assertEquals("# replaced", dao.get("t1")?.markdown)
        dao.update(first.copy(name = "B edited", builtIn = false))
        assertEquals(false, dao.get("t1")?.builtIn)

        // withTimeout bounds the collection: if the second emission never came, take(2) would wait
        // forever.
        val emissions = withTimeout(10_000) {
            dao.observeAll()
                .onEach { if (it.size == 1) dao.insert(NoteTemplateEntity("t2", "a template", "# two")) }
                .take(2)
                .toList()
        }
        // The first emission is the table as it stands, with one row. The insert in onEach causes
        // the second. "a template" sorts before "B edited", which plain character-code order would
        // reverse, since B comes before a.
        assertEquals(listOf(listOf("B edited"), listOf("a template", "B edited")), emissions.map { l -> l.map { it.name } })

        dao.delete("t1")
        assertNull(dao.get("t1"))
    }

    @Test
    fun publicationNoteInsertAbortsOnDuplicateAndListsNewestFirst() = runBlocking {
        val dao = db.publicationNotes()
        dao.insert(PublicationNoteEntity("n1", "p1", "t1", "first", "a", updatedAt = 10))
        dao.insert(PublicationNoteEntity("n2", "p1", null, "second", "b", updatedAt = 20))
        // n1 under p2 still collides, so the id alone is the key.
        assertThrows(SQLiteConstraintException::class.java) {
            runBlocking { dao.insert(PublicationNoteEntity("n1", "p2", null, "dup", "c")) }
        }

        // Updating n1 to updatedAt 30 puts it ahead of n2 at 20, so the list is newest first.
        dao.update(PublicationNoteEntity("n1", "p1", "t1", "first", "edited", updatedAt = 30))
        assertEquals(listOf("n1", "n2"), dao.observeForPublication("p1").first().map { it.id })
        // The lookup needs both the publication and the template to match: t1 under p2 finds
        // nothing.
        assertEquals("edited", dao.findForTemplate("p1", "t1")?.markdown)
        assertNull(dao.findForTemplate("p2", "t1"))

        dao.deleteForPublication("p1")
        // Both surviving notes belong to p1, so the table ends empty.
        assertEquals(emptyList<PublicationNoteEntity>(), dao.all())
    }

    @Test
    fun noteFieldsDeleteForPublicationGoesThroughItsNotes() = runBlocking {
        db.publicationNotes().insert(PublicationNoteEntity("n1", "p1", null, "one", ""))
        db.publicationNotes().insert(PublicationNoteEntity("n2", "p2", null, "two", ""))
        db.publicationNoteFields().insertAll(
            listOf(
                PublicationNoteFieldEntity("f1", "n1", "H", "G", sortOrder = 0),
                PublicationNoteFieldEntity("f2", "n2", "H", "G", sortOrder = 0),
            ),
        )

        // Fields hold a note id, not a publication id, so deleting for p1 must go through the
        // notes: f1 hangs on n1 of p1, while f2 hangs on n2 of p2 and stays.
        db.publicationNoteFields().deleteForPublication("p1")
        assertEquals(listOf("f2"), db.publicationNoteFields().all().map { it.id })
    }

    @Test
    fun version1LibraryMigratesToVersion4AndKeepsItsRows() = runBlocking {
        // The file is created at the app's database name, with its folder made if needed, before
        // db is touched, so the first open finds this old file.
        val path = app.getDatabasePath("solredor.db").apply { parentFile?.mkdirs() }
        // The hand-built schema has no collectionId column and no collections table. The checks
        // after opening show that the upgrade adds both and keeps the rows.
        SQLiteDatabase.openOrCreateDatabase(path, null).use { v1 ->
            v1.execSQL(
                "CREATE TABLE publications (id TEXT NOT NULL, type TEXT NOT NULL, title TEXT NOT NULL, subtitle TEXT, " +
                    "authors TEXT NOT NULL, year INTEGER, journal TEXT, conference TEXT, volume TEXT, issue TEXT, pages TEXT, " +
                    "doi TEXT, normalizedDoi TEXT, pmid TEXT, isbn TEXT, issn TEXT, abstractText TEXT, publisher TEXT, url TEXT, " +
                    "language TEXT, note TEXT, readingStatus TEXT NOT NULL, favorite INTEGER NOT NULL, localPath TEXT, " +
                    "displayName TEXT, sha256 TEXT, fileSize INTEGER NOT NULL, pageCount INTEGER, createdAt INTEGER NOT NULL, " +
                    "updatedAt INTEGER NOT NULL, deletedAt INTEGER, revision INTEGER NOT NULL, PRIMARY KEY(id))",
            )
            v1.execSQL(
                "CREATE TABLE reading_progress (publicationId TEXT NOT NULL, pageIndex INTEGER NOT NULL, " +
                    "offset REAL NOT NULL, zoom REAL NOT NULL, lastReadAt INTEGER NOT NULL, PRIMARY KEY(publicationId))",
            )
            v1.execSQL(
                "CREATE TABLE annotations (id TEXT NOT NULL, publicationId TEXT NOT NULL, pageIndex INTEGER NOT NULL, " +
                    "type TEXT NOT NULL, `left` REAL, top REAL, `right` REAL, bottom REAL, selectedText TEXT, noteText TEXT, " +
                    "colorKey TEXT NOT NULL, rotation INTEGER NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, " +
                    "deletedAt INTEGER, revision INTEGER NOT NULL, PRIMARY KEY(id))",
            )
            v1.execSQL("CREATE INDEX index_annotations_publicationId ON annotations(publicationId)")
            v1.execSQL("CREATE INDEX index_annotations_publicationId_updatedAt ON annotations(publicationId, updatedAt)")
            v1.execSQL(
                "INSERT INTO publications (id, type, title, authors, readingStatus, favorite, fileSize, createdAt, " +
                    "updatedAt, revision) VALUES ('p1', 'ARTICLE', 'Old paper', 'Ada', 'READING', 1, 0, 1, 2, 1)",
            )
            // Values in column order: publicationId p1, pageIndex 7, offset 0, zoom 1, lastReadAt
            // 3.
            v1.execSQL("INSERT INTO reading_progress VALUES ('p1', 7, 0, 1, 3)")
            v1.execSQL("INSERT INTO annotations (id, publicationId, pageIndex, type, colorKey, rotation, createdAt, " +
                "updatedAt, revision) VALUES ('a1', 'p1', 7, 'BOOKMARK', 'yellow', 0, 1, 2, 1)")
            // The user version is what marks this file as version 1 to the code that opens it.
            v1.version = 1
        }

        // This first DAO call opens the database, which runs the upgrade.
        val paper = db.publications().get("p1")!!
        assertEquals("Old paper", paper.title)
        assertEquals(ReadingStatus.READING, paper.readingStatus)
        assertNull(paper.collectionId)
        assertEquals(7, db.readingProgress().get("p1")?.pageIndex)
        assertEquals(AnnotationType.BOOKMARK, db.annotations().all().single().type)
        assertEquals(0, db.collections().childCount(null))
        // After the upgrade, the file reports version 4.
        assertEquals(4, db.openHelper.readableDatabase.version)
    }

    @Test
    fun libraryWithNoMigrationPathIsRefusedAndKept() {
        val path = app.getDatabasePath("solredor.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use { newer ->
            newer.execSQL("CREATE TABLE publications (id TEXT NOT NULL, title TEXT NOT NULL, PRIMARY KEY(id))")
            newer.execSQL("INSERT INTO publications VALUES ('p1', 'Newer paper')")
            // Version 5 is above the version this test expects after an upgrade, so no migration
            // leads from it.
            newer.version = 5
        }

        // Opening throws. The read-only reopen then shows that the table and its row survived, so
        // the refusal did not drop and recreate the tables.
        assertThrows(IllegalStateException::class.java) { db.openHelper.readableDatabase }
        SQLiteDatabase.openDatabase(path.path, null, SQLiteDatabase.OPEN_READONLY).use { kept ->
            kept.rawQuery("SELECT title FROM publications", null).use {
                assertTrue(it.moveToFirst())
                assertEquals("Newer paper", it.getString(0))
            }
        }
    }
}
