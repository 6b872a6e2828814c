package com.solredor.app.data

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.test.core.app.ApplicationProvider
import com.solredor.app.SolreDorApplication
import com.solredor.app.reader.PdfTextExtractor
import com.solredor.app.reader.ScholarlyPageSectioner
import com.solredor.app.reader.ScholarlySectionKind
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Serves files from the picked/ folder under their own names, as a document picker would. */
class PickedFileProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Each query returns one row holding only DISPLAY_NAME, whatever columns were asked for. The
     * value is the Uri's decoded last segment, so an encoded "reading%20log.md" yields "reading
     * log.md".
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Opens the file of the same name in cache/picked read-only, whatever mode is asked. A name
     * with no such file makes ParcelFileDescriptor.open throw FileNotFoundException.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, "picked/${uri.lastPathSegment}"), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * The repository gets no MIME type from this provider, so format detection cannot rely on one.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class LibraryRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<SolreDorApplication>()
    private val repo get() = app.repository
    /**
     * Created during construction, so every test can write into it before its first call.
     */
    private val picked = File(app.cacheDir, "picked").apply { mkdirs() }

    init {
        Robolectric.buildContentProvider(PickedFileProvider::class.java).create("solredor.test")
    }

    @After
    fun close() = app.database.close()

    /** A named file behind a content:// Uri (with a display name) or a file:// Uri (without one). */
    private fun picked(name: String, text: String? = null, named: Boolean = true): Uri {
        val file = File(picked, name)
        // With no text the file is left as it is, so a PDF already saved by pdf() is reused.
        if (text != null) file.writeText(text)
        return if (named) Uri.parse("content://solredor.test/" + Uri.encode(name)) else Uri.fromFile(file)
    }

    /**
     * Each vararg list is one page. Text is 11 pt Helvetica at x 50, starting at y 740, which in
     * PDF space is measured up from the page bottom.
     */
    private fun pdf(name: String, vararg pages: List<String>, named: Boolean = false): Uri {
        PDDocument().use { doc ->
            pages.forEach { lines ->
                val page = PDPage().also(doc::addPage)
                PDPageContentStream(doc, page).use { stream ->
                    var y = 740f
                    lines.forEach { line ->
                        // An empty entry leaves a paragraph gap.
                        if (line.isNotEmpty()) {
                            stream.beginText()
                            stream.setFont(PDType1Font.HELVETICA, 11f)
                            stream.newLineAtOffset(50f, y)
                            stream.showText(line)
                            stream.endText()
                        }
                        // Each line moves the pen down 14 and each empty entry 30: for head, "",
                        // body, the body line lands at 740 - 14 - 30 = 696.
                        y -= if (line.isEmpty()) 30f else 14f
                    }
                }
            }
            doc.save(File(picked, name))
        }
        return picked(name, named = named)
    }

    /**
     * The single line names the file, so PDFs with different names have different bytes and are
     * not reported as duplicates of each other.
     */
    private fun onePagePdf(name: String, named: Boolean = false) = pdf(name, listOf("Contents of $name"), named = named)

    /**
     * The flow's first value is the library as it stands at the call.
     */
    private suspend fun library() = repo.observeLibrary().first()

    /**
     * Three records: a full JOUR, one with only an author, and a BOOK with no ER line at the end.
     * The import expects two, which means the titleless record is dropped and the unterminated
     * last one still counts.
     */
    private val ris = """
        TY  - JOUR
        TI  - Deep Learning for Pipelines
        AU  - Smith, J.
        AU  - Lee, K.
        PY  - 2021///
        JO  - Energy
        DO  - https://doi.org/10.1000/ABC
        AB  - An abstract.
        ER  - 
        TY  - JOUR
        AU  - Nobody
        ER  - 
        TY  - BOOK
        T1  - Trailing Record
    """.trimIndent()

    @Test
    fun importsPdfRisAndBibtexAndReportsDuplicates() = runBlocking<Unit> {
        val first = repo.importUri(onePagePdf("a.pdf")) as ImportResult.Imported
        val stored = repo.localFile(first.publication)!!
        // The copy sits under documents/, in a folder named by the first two characters of its
        // sha256, as <sha256>.pdf.
        assertEquals("documents/${first.publication.sha256!!.take(2)}/${first.publication.sha256}.pdf", first.publication.localPath)
        assertTrue(stored.exists())
        assertEquals("未命名 PDF", first.publication.title)
        assertEquals(first.publication.id, (repo.importUri(Uri.fromFile(File(picked, "a.pdf"))) as ImportResult.Duplicate).publication.id)

        assertEquals(ImportResult.ImportedBatch(2), repo.importUri(picked("refs.ris", ris)))
        val deep = library().single { it.title == "Deep Learning for Pipelines" }
        // RIS authors are joined with "; ", and "2021///" gives year 2021.
        assertEquals("Smith, J.; Lee, K.", deep.authors)
        assertEquals(2021, deep.year)
        assertEquals("Energy", deep.journal)
        assertEquals("10.1000/abc", deep.doi)
        assertEquals("An abstract.", deep.abstractText)
        assertNotNull(library().single { it.title == "Trailing Record" })

        // k1's booktitle fills journal. k2 has no title and is skipped, so the batch counts 1.
        val bib = "@article{k1,\n  title = {Graph Methods},\n  author = {Ann Wu and Bo Li},\n  year = {2019},\n" +
            "  booktitle = {Proc},\n}\n@misc{k2,\n  note = {no title},\n}\n"
        assertEquals(ImportResult.ImportedBatch(1), repo.importUri(picked("refs.bib", bib)))
        val graph = library().single { it.title == "Graph Methods" }
        assertEquals("Ann Wu; Bo Li", graph.authors)
        assertEquals("Proc", graph.journal)
        // 4 = 1 PDF + 2 RIS records + 1 BibTeX record.
        assertEquals(4, library().size)

        // A file whose only record lacks a title yields Failed rather than an empty batch.
        assertTrue(repo.importUri(picked("empty.ris", "TY  - JOUR\nAU  - X\nER  - \n")) is ImportResult.Failed)
        // Plain text that is neither RIS, BibTeX nor PDF is refused, even with a .txt name.
        assertEquals(ImportResult.Failed("仅支持 PDF、RIS/TXT 和 BibTeX 文件"), repo.importUri(picked("notes.txt", "hello")))
    }

    @Test
    fun pdfLinksToMatchingRecordAndAttachesToChosenOne() = runBlocking<Unit> {
        repo.importUri(picked("refs.ris", ris))
        val deep = library().single { it.title == "Deep Learning for Pipelines" }
        // The picked name matches the record's title once case and punctuation are dropped.
        val linked = repo.importUri(onePagePdf("deep-learning_for PIPELINES.pdf", named = true)) as ImportResult.Linked
        assertEquals(deep.id, linked.publication.id)
        assertEquals("deep-learning_for PIPELINES.pdf", repo.publicationDao.get(deep.id)!!.displayName)
        assertNotNull(repo.localFile(repo.publicationDao.get(deep.id)!!))

        val trailing = library().single { it.title == "Trailing Record" }
        // attachPdf puts the file on the record given by id. The library stays at 2 rows.
        val attached = repo.attachPdf(trailing.id, onePagePdf("other.pdf")) as ImportResult.Linked
        assertEquals(trailing.id, attached.publication.id)
        assertEquals(2, library().size)
        // An id with no record fails instead of creating one.
        assertTrue(repo.attachPdf("missing", onePagePdf("third.pdf")) is ImportResult.Failed)

        // A name that matches no record imports a new one titled after the file.
        val fresh = repo.importUri(onePagePdf("Unrelated Study.pdf", named = true)) as ImportResult.Imported
        assertEquals("Unrelated Study", fresh.publication.title)
        // A RIS record whose title matches a record that has a file updates that record.
        assertEquals(ImportResult.ImportedBatch(1), repo.importUri(picked("u.ris", "TY  - JOUR\nTI  - Unrelated Study\nPY  - 1999\nER  - \n")))
        assertEquals(1999, repo.publicationDao.get(fresh.publication.id)!!.year)
        assertEquals(3, library().size)
    }

    @Test
    fun formatIsDetectedFromContentWhenNameSaysNothing() = runBlocking<Unit> {
        // The RIS text starts after a provider line and uses CRLF, so detection has to find TY
        // further down.
        val risInMiddle = "Provider: x\r\n\r\nTY  - JOUR\r\nTI  - Crlf Record Title\r\nER  - \r\n"
        assertEquals(ImportResult.ImportedBatch(1), repo.importUri(picked("export.txt", risInMiddle)))
        // A .dat name with a byte-order mark and blank lines before @book is still read as BibTeX.
        assertEquals(ImportResult.ImportedBatch(1), repo.importUri(picked("x.dat", "\uFEFF \n@book{b, title = {Bom Book}\n}\n")))
        // The %PDF header alone makes it a PDF import. With no title in the file, the title is the
        // whole display name, .bin suffix included.
        assertTrue(repo.importUri(picked("renamed.bin", "%PDF-1.4 not really")) is ImportResult.Imported)
        assertEquals(setOf("Crlf Record Title", "Bom Book", "renamed.bin"), library().map { it.title }.toSet())
    }

    @Test
    fun metadataFoldersFavouritesProgressAndSearch() = runBlocking<Unit> {
        repo.importUri(picked("refs.ris", ris))
        val deep = library().single { it.title == "Deep Learning for Pipelines" }
        // Arguments: title " ", authors, year "n/a", journal, doi, note. The blank title keeps the
        // old one, the unparseable year clears it, the doi loses its "DOI:" prefix and is
        // lower-cased, the note is trimmed, and revision rises by one.
        repo.updateMetadata(deep, " ", "A. Author", "n/a", "Journal X", "DOI: 10.5555/XYZ", " read later ")
        val edited = repo.publicationDao.get(deep.id)!!
        assertEquals("Deep Learning for Pipelines", edited.title)
        assertNull(edited.year)
        assertEquals("Journal X", edited.journal)
        assertEquals("10.5555/xyz", edited.doi)
        assertEquals("read later", edited.note)
        assertEquals(deep.revision + 1, edited.revision)
        // An empty journal clears it, and a doi.org URL is reduced to 10.1/q.
        repo.updateMetadata(edited, "T", "", "2020", "", "https://doi.org/10.1/Q", "")
        assertEquals("10.1/q", repo.publicationDao.get(deep.id)!!.doi)
        assertNull(repo.publicationDao.get(deep.id)!!.journal)

        // The name is trimmed, and a blank name is rejected with IllegalArgumentException.
        val folder = repo.createCollection(" Reading ", null)
        val sub = repo.createCollection("Sub", folder.id)
        assertEquals("Reading", folder.name)
        assertEquals(folder.id, sub.parentId)
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.createCollection("  ", null) } }
        repo.assignCollection(deep.id, sub.id)
        assertEquals(sub.id, repo.publicationDao.get(deep.id)!!.collectionId)
        // Assigning null takes the paper out of any folder.
        repo.assignCollection(deep.id, null)
        assertNull(repo.publicationDao.get(deep.id)!!.collectionId)
        assertEquals(2, repo.observeCollections().first().size)

        repo.toggleFavorite(deep.id)
        assertTrue(repo.publicationDao.get(deep.id)!!.favorite)
        // Saving progress also marks the paper READING.
        repo.saveProgress(deep.id, 4, 1.5f)
        assertEquals(ReadingStatus.READING, repo.publicationDao.get(deep.id)!!.readingStatus)
        assertEquals(4, repo.loadProgress(deep.id)!!.pageIndex)
        repo.setReadingStatus(deep.id, ReadingStatus.FINISHED)
        assertEquals(ReadingStatus.FINISHED, repo.publicationDao.get(deep.id)!!.readingStatus)

        // Search trims the query and matches the stored doi.
        assertEquals(listOf(deep.id), repo.search("  10.1/q ").first().map { it.id })
        repo.addPageNote(deep.id, 0, "pressure drop")
        // A page note's text also makes its paper findable.
        assertEquals(listOf(deep.id), repo.search("pressure").first().map { it.id })
    }

    @Test
    fun templatesSaveImportExportAndApplyWithSectionFields() = runBlocking<Unit> {
        repo.ensureDefaultNoteTemplates()
        // A second call adds nothing: the two built-ins are still the only templates.
        repo.ensureDefaultNoteTemplates()
        val builtIns = repo.observeNoteTemplates().first()
        assertEquals(setOf("builtin-ai-engineering", "builtin-academic-reading"), builtIns.map { it.id }.toSet())
        assertTrue(builtIns.all { it.builtIn && it.markdown.startsWith("# 📄 [输入文献标题]") })

        // The imported template is named after the file minus its last suffix, so review.v2.md
        // becomes review.v2.
        repo.importNoteTemplate(picked("review.v2.md", "# [输入文献标题]\n\n## Aims\nWhat is asked?\n\n## Method\n"))
        val imported = repo.observeNoteTemplates().first().single { it.name == "review.v2" }
        // A blank markdown body is rejected.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.saveNoteTemplate(null, "x", "  ") } }
        repo.saveNoteTemplate(imported.id, " Review ", imported.markdown + "\n")
        val template = repo.noteTemplateDao.get(imported.id)!!
        assertEquals("Review", template.name)
        // The export file holds exactly the stored markdown, trailing newline included.
        assertEquals(template.markdown, repo.exportNoteTemplate(template).readText())

        repo.importUri(picked("refs.ris", ris))
        val papers = library()
        // Two papers get a note on the first pass and none on the second, because each already has
        // a note from this template.
        assertEquals(2, repo.applyTemplate(template.id, papers))
        assertEquals(0, repo.applyTemplate(template.id, papers))
        val deep = papers.single { it.title == "Deep Learning for Pipelines" }
        val note = repo.observePublicationNotes(deep.id).first().single()
        assertEquals("Review", note.title)
        assertEquals(template.id, note.templateId)
        // The placeholder title heading is replaced by the paper's title.
        assertTrue(note.markdown.startsWith("# Deep Learning for Pipelines\n"))
        val fields = repo.observePublicationNoteFields(note.id).first()
        // Each ## heading becomes a field, with the text under it as guidance. Method has none, so
        // its guidance is empty.
        assertEquals(listOf("Aims" to "What is asked?", "Method" to ""), fields.map { it.heading to it.guidance })

        repo.deleteNoteTemplate(template.id)
        assertNull(repo.noteTemplateDao.get(template.id))
        // Applying a deleted template throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { repo.applyTemplate(template.id, papers) } }
    }

    @Test
    fun notesSaveStructuredImportExportAndDelete() = runBlocking<Unit> {
        repo.importUri(picked("refs.ris", ris))
        val paper = library().first()
        // A blank title is replaced by the default note title.
        repo.savePublicationNote(null, paper.id, "  ", "# Mine\nbody ")
        val note = repo.observePublicationNotes(paper.id).first().single()
        assertEquals("未命名笔记", note.title)
        repo.savePublicationNote(note.id, paper.id, "Renamed", "# Mine\nnew body")
        assertEquals("new body", repo.publicationNoteDao.get(note.id)!!.markdown.lines().last())
        // An existing note id paired with a different publication is refused.
        assertThrows(IllegalStateException::class.java) { runBlocking { repo.savePublicationNote(note.id, "other", "t", "x") } }
        assertEquals("# Mine\nnew body", repo.exportPublicationNote(repo.publicationNoteDao.get(note.id)!!).readText())

        repo.saveNoteTemplate(null, "T", "# [输入文献标题]\n## Aims\nGuide\n## Gaps")
        repo.applyTemplate(repo.observeNoteTemplates().first().single().id, listOf(paper))
        val sectioned = repo.observePublicationNotes(paper.id).first().single { it.templateId != null }
        val (aims, gaps) = repo.observePublicationNoteFields(sectioned.id).first()
        // The blank title keeps T. The unknown field id is ignored, and Gaps, which is not in the
        // map, stays empty.
        repo.saveStructuredPublicationNote(sectioned.id, " ", mapOf(aims.id to "Find leaks", "unknown" to "x"))
        assertEquals(listOf("Find leaks", ""), repo.observePublicationNoteFields(sectioned.id).first().map { it.content })
        assertEquals("T", repo.publicationNoteDao.get(sectioned.id)!!.title)
        val exported = repo.exportPublicationNote(sectioned).readText()
        // The export rebuilds markdown from the fields: the title heading, then for each field its
        // heading, its guidance if any, a "### 我的笔记" sub-heading and the saved content, separated
        // by blank lines.
        assertEquals("# ${paper.title}\n\n## Aims\nGuide\n\n### 我的笔记\nFind leaks\n\n## Gaps\n### 我的笔记\n\n\n", exported)

        // With a display name, the note title is the file name without .md.
        repo.importPublicationNote(paper.id, picked("reading log.md", "# Log\nline"))
        assertTrue(repo.observePublicationNotes(paper.id).first().any { it.title == "reading log" && it.markdown == "# Log\nline" })
        repo.importPublicationNote(paper.id, picked("log.md", "# Log", named = false))
        assertTrue(repo.observePublicationNotes(paper.id).first().any { it.title == "导入的笔记" })

        repo.deletePublicationNote(sectioned.id)
        assertNull(repo.publicationNoteDao.get(sectioned.id))
        // Deleting the note also removes its fields.
        assertEquals(emptyList<PublicationNoteFieldEntity>(), repo.publicationNoteFieldDao.allForNote(sectioned.id))
    }

    @Test
    fun annotationsAndRisBibtexMarkdownExports() = runBlocking<Unit> {
        repo.importUri(picked("refs.ris", ris))
        val papers = library().sortedBy { it.title }
        val deep = papers.first()
        // The page note is trimmed with its braces kept and coloured yellow. The bookmark, with
        // empty text, stores null and is coloured purple.
        repo.addPageNote(deep.id, 2, "  look {here}  ")
        repo.addPageNote(deep.id, 5, "", bookmark = true)
        val notes = repo.observeAnnotations(deep.id).first().sortedBy { it.pageIndex }
        assertEquals(listOf("look {here}" to "yellow", null to "purple"), notes.map { it.noteText to it.colorKey })
        assertEquals(listOf(AnnotationType.PAGE_NOTE, AnnotationType.BOOKMARK), notes.map { it.type })

        val risText = repo.exportRis(papers).readText()
        // PY is written as a bare year, without the "///" the import accepted.
        assertTrue(risText.startsWith("TY  - JOUR\nTI  - Deep Learning for Pipelines\nAU  - Smith, J.\nAU  - Lee, K.\nPY  - 2021\nJO  - Energy\n"))
        // Two records give two ER lines.
        assertEquals(2, Regex("(?m)^ER  - $").findAll(risText).count())
        repo.updateMetadata(deep, "Nets {A}", deep.authors, "2021", "Energy", "", "")
        val bib = repo.exportBibtex(library().sortedBy { it.title }).readText()
        // BibTeX keys are numbered by list order, solredor1 then solredor2. Braces in titles are
        // escaped, and authors are joined with "and".
        assertTrue(bib, bib.startsWith("@article{solredor1,\n  title = {Nets \\{A\\}},\n  author = {Smith, J. and Lee, K.},\n  year = {2021},\n"))
        // A record with only a title writes only that field.
        assertTrue(bib.contains("@article{solredor2,\n  title = {Trailing Record},\n}"))

        val markdown = repo.exportAnnotationsMarkdown(library()).readText()
        // Pages are shown one-based: the note stored on page 2 appears as 第 3 页 and the bookmark
        // on page 5 as 第 6 页. Title braces are not escaped in markdown.
        assertTrue(markdown, markdown.contains("## Nets {A}\n作者：Smith, J.; Lee, K.\n\n- **笔记 · 第 3 页**：look {here}\n- **书签 · 第 6 页**\n"))
        // An empty list yields no paper headings.
        assertFalse(repo.exportAnnotationsMarkdown(emptyList()).readText().contains("##"))

        repo.deleteAnnotation(notes[0].id)
        assertEquals(listOf(notes[1].id), repo.observeAnnotations(deep.id).first().map { it.id })
    }

    @Test
    fun deleteRemovesRowsAndKeepsSharedOrUnwantedPdfDeletion() = runBlocking<Unit> {
        val a = (repo.importUri(onePagePdf("a.pdf")) as ImportResult.Imported).publication
        repo.importUri(picked("refs.ris", ris))
        val b = library().single { it.title == "Trailing Record" }
        // b gets the same bytes as a, so both records point at one stored file.
        repo.attachPdf(b.id, Uri.fromFile(File(picked, "a.pdf")))
        val file = repo.localFile(a)!!
        repo.addPageNote(a.id, 0, "n")
        repo.saveProgress(a.id, 1, 1f)
        repo.savePublicationNote(null, a.id, "t", "m")

        // The file survives because b still uses it, while a's row, annotation, progress and note
        // are all removed.
        assertTrue(repo.deletePublication(a.id, deletePdf = true))
        assertTrue("shared PDF is kept", file.exists())
        assertNull(repo.publicationDao.get(a.id))
        assertEquals(0, repo.annotationDao.all().size)
        assertNull(repo.loadProgress(a.id))
        assertEquals(0, repo.publicationNoteDao.all().size)
        // A second deletion of the same id returns false.
        assertFalse(repo.deletePublication(a.id, deletePdf = true))

        assertTrue(repo.deletePublication(b.id, deletePdf = false))
        assertTrue(file.exists())
        val c = (repo.importUri(onePagePdf("c.pdf")) as ImportResult.Imported).publication
        val cFile = repo.localFile(c)!!
        repo.deletePublication(c.id, deletePdf = true)
        // c's file is used by no other record, so it is removed when asked.
        assertFalse(cFile.exists())
    }

    @Test
    fun backupPreviewRestoreAndRestoringTwiceAddsNothing() = runBlocking<Unit> {
        val paper = (repo.importUri(onePagePdf("a.pdf")) as ImportResult.Imported).publication
        repo.importUri(picked("refs.ris", ris))
        repo.addPageNote(paper.id, 1, "keep")
        repo.addPageNote(paper.id, 2, "", bookmark = true)
        repo.saveProgress(paper.id, 3, 2f)
        repo.saveNoteTemplate(null, "T", "## S\nG")
        repo.applyTemplate(repo.observeNoteTemplates().first().single().id, listOf(paper))
        val folder = repo.createCollection("F", null)
        repo.assignCollection(paper.id, folder.id)

        val backup = repo.createBackup()
        // Attachments are stored in the zip as files/<sha256>.pdf.
        ZipFile(backup).use { zip -> assertNotNull(zip.getEntry("files/${paper.sha256}.pdf")) }
        val preview = repo.previewBackup(Uri.fromFile(backup))
        // 3 publications (1 PDF and 2 RIS records), 2 annotations, and 1 attachment, since only
        // the PDF has a file.
        assertEquals(listOf(3, 2, 1), listOf(preview.publicationCount, preview.annotationCount, preview.attachmentCount))

        // Deleting every record along with its PDF leaves the stored file gone before the restore.
        library().forEach { repo.deletePublication(it.id, deletePdf = true) }
        assertNull(repo.localFile(paper))
        // The restore brings back the folder, status, file, progress, annotations, and the note
        // with its fields.
        assertEquals(BackupRestoreResult(3, 2, 1), repo.restoreBackup(preview.uri))
        val restored = repo.publicationDao.get(paper.id)!!
        assertEquals(folder.id, restored.collectionId)
        assertEquals(ReadingStatus.READING, restored.readingStatus)
        assertNotNull(repo.localFile(restored))
        assertEquals(3, repo.loadProgress(paper.id)!!.pageIndex)
        assertEquals(2, repo.observeAnnotations(paper.id).first().size)
        val note = repo.observePublicationNotes(paper.id).first().single()
        assertEquals(listOf("S"), repo.observePublicationNoteFields(note.id).first().map { it.heading })

        // A second restore adds nothing, so the rows already present are not duplicated.
        assertEquals(BackupRestoreResult(0, 0, 0), repo.restoreBackup(preview.uri))
        assertEquals(3, library().size)
        assertEquals(2, repo.annotationDao.all().size)
        assertEquals(1, repo.observeCollections().first().size)
        // A restore into a library that already holds the folder and note still brings back a lost row.
        repo.deleteAnnotation(repo.annotationDao.all().first().id)
        // Only the missing annotation comes back, counted as 0, 1, 0.
        assertEquals(BackupRestoreResult(0, 1, 0), repo.restoreBackup(preview.uri))
        assertEquals(2, repo.annotationDao.all().size)

        val foreign = File(picked, "foreign.zip")
        // A zip whose manifest names another format is refused before anything changes, and the
        // library stays at 3 rows.
        ZipOutputStream(foreign.outputStream()).use { it.putNextEntry(ZipEntry("manifest.json")); it.write("{\"format\":\"x\"}".toByteArray()) }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.previewBackup(Uri.fromFile(foreign)) } }
        assertEquals(3, library().size)
    }

    @Test
    fun pageTextAndTranslatableSectionsComeFromTheTextLayer() = runBlocking<Unit> {
        // The same head line opens all three pages.
        val head = "Smith et al. Pipeline Review 2021"
        val uri = pdf(
            "paper.pdf",
            listOf(head, "", "Earlier page with its own words."),
            listOf(
                head, "", "Deep Learning for Pipeline Integrity", "", "Abstract", "We study how neural networks detect corrosion in",
                "long pipelines from inline inspection data.", "", "Figure 1: Sensor layout", "", "References",
                "[1] Some cited work on pipelines and corrosion growth, 2020.",
            ),
            listOf(head, "", "Later page."),
        )
        // Page indexes are zero-based: 1 is the middle page and 2 the last.
        val paper = (repo.importUri(uri) as ImportResult.Imported).publication
        assertTrue(repo.extractPageText(paper, 1).contains("We study how neural networks detect corrosion in"))
        assertTrue(repo.extractPageText(paper, 2).contains("Later page."))

        val extraction = repo.extractPageTranslationSections(paper, 1)
        assertFalse(extraction.usedOcr)
        val sections = extraction.content.sections
        assertEquals(listOf(ScholarlySectionKind.TITLE, ScholarlySectionKind.ABSTRACT, ScholarlySectionKind.REFERENCES), sections.map { it.kind })
        assertEquals("Deep Learning for Pipeline Integrity", sections[0].text)
        // The abstract's lines are joined with a space, and the heading word itself is left out.
        assertEquals("We study how neural networks detect corrosion in long pipelines from inline inspection data.", sections[1].text)
        // Split at the gaps, the middle page has five blocks. The two not among the three sections
        // are the head line and the figure caption.
        assertEquals(2, extraction.content.excludedBlockCount)
        // Index 7 lies past the three pages and reports no text layer instead of throwing.
        assertFalse(PdfTextExtractor.extractEmbeddedTranslationSections(repo.localFile(paper)!!, 7).hasTextLayer)
    }

    @Test
    fun sectionerDropsFurnitureFrontMatterAndCaptionsAndFallsBackForOcr() {
        val page = listOf(
            "Journal of Pipeline Studies Vol. 3 Issue 2",
            "A Study of Corrosion Growth in Buried Pipelines",
            "Ann Wu1, Bo Li2*, Carl Ode3",
            "Department of Civil Engineering, Example University",
            "Abstract: Corrosion growth rates were estimated from repeated inline inspections of forty pipelines.",
            "Smith et al. Corrosion Growth Running Head 7",
            "Figure 2. Growth rate against soil resistivity",
            "2 Methods",
            "The inspections were aligned by girth weld positions and wall loss was compared between runs.",
            "Page 4 of 12",
            "References",
            "[1] Some prior paper on corrosion growth in pipelines and its modelling, 2019.",
        ).joinToString("\n\n")
        // This header says page 9 and has a double space, while the page's own copy says page 7,
        // so the two must match once normalised.
        val running = setOf(ScholarlyPageSectioner.normalizeFurniture("Smith et al.  Corrosion Growth Running Head 9"))
        val result = ScholarlyPageSectioner.section(page, running)
        assertEquals(
            listOf(ScholarlySectionKind.TITLE, ScholarlySectionKind.ABSTRACT, ScholarlySectionKind.BODY, ScholarlySectionKind.REFERENCES),
            result.sections.map { it.kind },
        )
        assertEquals("Corrosion growth rates were estimated from repeated inline inspections of forty pipelines.", result.sections[1].text)
        assertEquals(listOf("title-0", "abstract-1", "body-2", "references-3"), result.sections.map { it.id })
        assertEquals(4, result.excludedBlockCount)
        // Without the running-header set, that header is kept as text.
        assertTrue(ScholarlyPageSectioner.section(page).sections.any { it.text.startsWith("Smith et al.") })
        // Text after a heading's colon stays with its section when the block runs on below it.
        val runOn = ScholarlyPageSectioner.section("Abstract: Pipelines corrode fastest where the soil\nstays wet for most of the year.")
        assertEquals(listOf("Pipelines corrode fastest where the soil stays wet for most of the year."), runOn.sections.map { it.text })

        // Long prose naming a university reads as front matter to the strict pass; OCR keeps it.
        val prose = "Researchers at the university measured corrosion along the whole line ".repeat(6).trim() + "."
        // The strict pass drops the whole prose block, leaving no sections.
        assertTrue(ScholarlyPageSectioner.section(prose).sections.isEmpty())
        val ocr = PdfTextExtractor.extractOcrTranslationSections("$prose\n\n12")
        assertEquals(listOf("ocr-body-0-0"), ocr.sections.map { it.id })
        // The OCR pass keeps the prose as body, and the lone "12" block is the one excluded.
        assertEquals(1, ocr.excludedBlockCount)
    }
}
