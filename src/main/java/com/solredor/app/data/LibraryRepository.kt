/*
 * Manages a reference library stored in a Room database and in the app's private files. PDFs, RIS
 * and BibTeX metadata, note templates and notes enter through a content Uri, and reader
 * preferences go to a SharedPreferences file. PDFs are deduplicated by SHA-256 and kept as
 * documents/<first two hash chars>/<hash>.pdf. Name matching links metadata-only records to
 * arriving PDFs and the reverse. Notes are built from Markdown templates whose ## sections become
 * editable field rows, and exports write text files to cache/exports. Full backups zip a JSON dump
 * of each table plus the stored PDFs, and restore writes the records back inside one Room
 * transaction after copying the files.
 */
package com.solredor.app.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.room.withTransaction
import com.solredor.app.reader.PdfPageOcr
import com.solredor.app.reader.PdfTextExtractor
import com.solredor.app.reader.ReaderNavigationMode
import com.solredor.app.reader.ReaderPageLayout
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every path is resolved against context.filesDir (stored PDFs and import temp copies) or
 * context.cacheDir (exports, backups and restore temp copies), and all database access goes
 * through the DAO fields fetched from db.
 */
class LibraryRepository(
    private val context: Context,
    private val db: AppDatabase
) {
    /**
     * DAO handles are obtained once at construction and reused by every method. They are internal,
     * so other code in the module can use them too.
     */
    internal val publicationDao: PublicationDao = db.publications()
    internal val collectionDao: CollectionDao = db.collections()
    internal val noteTemplateDao: NoteTemplateDao = db.noteTemplates()
    internal val publicationNoteDao: PublicationNoteDao = db.publicationNotes()
    internal val publicationNoteFieldDao: PublicationNoteFieldDao = db.publicationNoteFields()
    internal val annotationDao: AnnotationDao = db.annotations()
    internal val progressDao: ReadingProgressDao = db.readingProgress()
    /**
     * Holds the reader's navigation mode and page layout as enum names under the keys
     * navigation_mode and page_layout.
     */
    private val readerPreferences: SharedPreferences = context.getSharedPreferences(PREFS_READER, Context.MODE_PRIVATE)

    /**
     * The observe functions pass DAO flows straight through; createBackup takes the first emission
     * of three of them to snapshot those tables.
     */
    fun observeLibrary(): Flow<List<PublicationEntity>> = publicationDao.observeAll()

    fun observeCollections(): Flow<List<CollectionEntity>> = collectionDao.observeAll()

    fun observeNoteTemplates(): Flow<List<NoteTemplateEntity>> = noteTemplateDao.observeAll()

    fun observePublicationNotes(publicationId: String): Flow<List<PublicationNoteEntity>> =
        publicationNoteDao.observeForPublication(publicationId)

    fun observePublicationNoteFields(noteId: String): Flow<List<PublicationNoteFieldEntity>> =
        publicationNoteFieldDao.observeForNote(noteId)

    /**
     * Gives one of four results. Failed comes when the target id is unknown or any step throws.
     * Duplicate comes when the same bytes are already stored with no other target. Linked comes
     * when a file is attached to an existing record, and Imported when a new record is inserted.
     * Exceptions from every step are caught and turned into Failed with the exception message.
     */
    suspend fun importPdf(targetPublicationId: String?, uri: Uri): ImportResult = withContext(Dispatchers.IO) {
        try {
            val target = targetPublicationId?.let {
                // Returns early from inside let before anything is copied, so no temp file needs
                // cleaning up on this path.
                publicationDao.get(it) ?: return@withContext ImportResult.Failed("找不到要关联的文献")
            }
            // The picked content is copied to filesDir/temp first because it must be hashed and
            // then moved; copyToTemp removes the temp file if the copy fails.
            val tempFile = copyToTemp(uri, File(context.filesDir, "temp"), "import-", ".pdf", "无法读取所选文件")
            // The hash is 64 lowercase hex characters and serves both as the duplicate key and as
            // the stored file name.
            val sha = sha256(tempFile)
            // Matching is by content, so the same PDF picked again under another name still lands
            // in this branch.
            publicationDao.findBySha256(sha)?.let {
                // The same file already exists: attach it to the requested publication if that is another one
                if (target != null && it.id != target.id) {
                    val sourceName = queryDisplayName(uri) ?: it.displayName
                    // The target keeps its own id, title and metadata but takes the other record's
                    // path, hash, size and page count, so two records share one stored file.
                    // deletePublication checks for this sharing before it removes a file.
                    val linked = target.copy(
                        localPath = it.localPath, displayName = sourceName, sha256 = it.sha256,
                        fileSize = it.fileSize, pageCount = it.pageCount, updatedAt = System.currentTimeMillis()
                    )
                    publicationDao.update(linked)
                    tempFile.delete()
                    return@withContext ImportResult.Linked(linked)
                }
                // Reached with no target, or when the target already owns this file; the temp copy
                // is dropped and the existing record is returned unchanged.
                tempFile.delete()
                return@withContext ImportResult.Duplicate(it)
            }
            // Stored files are grouped in folders named after the first two hash characters
            val shard = File(context.filesDir, "documents/${sha.take(2)}").apply { mkdirs() }
            // A hash starting with ab is stored as documents/ab/<hash>.pdf.
            val stored = File(shard, "$sha.pdf")
            // A file already on disk under this hash name has the same content, so it is kept and
            // the fresh temp copy is deleted instead.
            if (!stored.exists()) {
                // renameTo signals failure by returning false rather than throwing, so a
                // copy-then-delete fallback follows.
                if (!tempFile.renameTo(stored)) {
                    tempFile.copyTo(stored, overwrite = true)
                    tempFile.delete()
                }
            } else tempFile.delete()
            // A PDF that PdfRenderer cannot open still imports, with a null page count.
            val pages = runCatching { getPdfPageCount(stored) }.getOrNull()
            val now = System.currentTimeMillis()
            val fileName = queryDisplayName(uri) ?: "未命名 PDF"
            // removeSuffix is case-sensitive: paper.pdf gives paper, but paper.PDF keeps its
            // extension. A name that is only .pdf becomes blank and falls back to the default
            // title.
            val defaultTitle = fileName.removeSuffix(".pdf").ifBlank { "未命名文献" }
            // Without an explicit target, the first record that has no file and whose title or
            // display name matches the file name is adopted. A PDF picked after its RIS or BibTeX
            // entry therefore attaches to that entry.
            val match = target ?: findMetadataMatch(fileName)
            (match ?: PublicationEntity(UUID.randomUUID().toString(), title = defaultTitle, createdAt = now, updatedAt = now)).copy(
                localPath = stored.relativeTo(context.filesDir).path, displayName = fileName, sha256 = sha,
                fileSize = stored.length(), pageCount = pages, updatedAt = now
            ).let {
                // A targeted or matched record keeps its id and metadata and is updated (Linked).
                // Only when nothing matched is a new record with a random UUID inserted
                // (Imported). localPath is stored relative to filesDir, for example
                // documents/ab/<hash>.pdf.
                if (match == null) {
                    publicationDao.insert(it)
                    ImportResult.Imported(it)
                } else {
                    publicationDao.update(it)
                    ImportResult.Linked(it)
                }
            }
        } catch (e: Exception) {
            ImportResult.Failed(e.message ?: "导入失败")
        }
    }

    /**
     * Only surrounding whitespace is removed; the DAO receives the rest of the query unchanged.
     */
    fun search(query: String): Flow<List<PublicationEntity>> = publicationDao.search(query.trim())

    fun observeAnnotations(publicationId: String): Flow<List<AnnotationEntity>> = annotationDao.observeForPublication(publicationId)

    /**
     * A missing key yields the default name. A stored name that matches no enum constant makes
     * valueOf throw, and runCatching turns that into HORIZONTAL_PAGING.
     */
    fun readerNavigationMode(): ReaderNavigationMode = runCatching {
        ReaderNavigationMode.valueOf(readerPreferences.getString("navigation_mode", ReaderNavigationMode.HORIZONTAL_PAGING.name) ?: ReaderNavigationMode.HORIZONTAL_PAGING.name)
    }.getOrDefault(ReaderNavigationMode.HORIZONTAL_PAGING)

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following readerNavigationMode call already sees the new value.
     */
    fun setReaderNavigationMode(mode: ReaderNavigationMode) {
        readerPreferences.edit().putString("navigation_mode", mode.name).apply()
    }

    /**
     * Same fallback scheme as readerNavigationMode, with SINGLE_PAGE as the default for missing or
     * unknown values.
     */
    fun readerPageLayout(): ReaderPageLayout = runCatching {
        ReaderPageLayout.valueOf(readerPreferences.getString("page_layout", ReaderPageLayout.SINGLE_PAGE.name) ?: ReaderPageLayout.SINGLE_PAGE.name)
    }.getOrDefault(ReaderPageLayout.SINGLE_PAGE)

    fun setReaderPageLayout(layout: ReaderPageLayout) {
        readerPreferences.edit().putString("page_layout", layout.name).apply()
    }

    /**
     * Blank names throw IllegalArgumentException and the stored name is trimmed. The new folder
     * goes after its siblings: sortOrder is the current child count under parentId, so a parent
     * with three children gives it 3.
     */
    suspend fun createCollection(name: String, parentId: String?): CollectionEntity {
        val cleanName = name.trim()
        if (cleanName.isEmpty()) throw IllegalArgumentException("Folder name cannot be empty")
        val collection = CollectionEntity(
            id = UUID.randomUUID().toString(),
            parentId = parentId,
            name = cleanName,
            sortOrder = collectionDao.childCount(parentId),
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
        )
        collectionDao.insert(collection)
        return collection
    }

    suspend fun assignCollection(publicationId: String, collectionId: String?) {
        // Passes the collection id through unchanged, null included, together with the current
        // time as the update stamp.
        publicationDao.setCollection(publicationId, collectionId, System.currentTimeMillis())
    }

    // Built-in templates are only seeded when no template exists yet.
    suspend fun ensureDefaultNoteTemplates() {
        // first() reads only the current table contents. If every template, built-ins included,
        // has been deleted, the next call seeds both built-ins again.
        if (noteTemplateDao.observeAll().first().isNotEmpty()) return
        noteTemplateDao.insertIfMissing(
            NoteTemplateEntity(
                id = BUILTIN_AI_ENGINEERING_ID,
                name = "AI+工程管理专属文献笔记",
                markdown = AI_ENGINEERING_TEMPLATE,
                builtIn = true
            )
        )
        noteTemplateDao.insertIfMissing(
            NoteTemplateEntity(
                id = BUILTIN_ACADEMIC_READING_ID,
                name = "通用学术文献深度精读笔记",
                markdown = ACADEMIC_READING_TEMPLATE,
                builtIn = true
            )
        )
    }

    /**
     * Name and content are trimmed and must not be blank. A null id, or one that matches no stored
     * template, creates a new custom template with a fresh UUID, so saving with a stale id
     * produces a copy instead of failing.
     */
    suspend fun saveNoteTemplate(id: String?, name: String, markdown: String) {
        val cleanName = name.trim()
        val cleanMarkdown = markdown.trim()
        if (cleanName.isBlank()) throw IllegalArgumentException("模板名称不能为空")
        if (cleanMarkdown.isBlank()) throw IllegalArgumentException("模板内容不能为空")
        val now = System.currentTimeMillis()
        val existing = id?.let { noteTemplateDao.get(it) }
        if (existing == null) {
            noteTemplateDao.insert(NoteTemplateEntity(
                id = UUID.randomUUID().toString(),
                name = cleanName,
                markdown = cleanMarkdown,
                builtIn = false,
                createdAt = now,
                updatedAt = now
            ))
        } else {
            // copy keeps id, builtIn and createdAt, so editing a built-in template leaves it
            // marked built-in.
            noteTemplateDao.update(existing.copy(name = cleanName, markdown = cleanMarkdown, updatedAt = now))
        }
    }

    suspend fun deleteNoteTemplate(id: String) {
        noteTemplateDao.delete(id)
    }

    // Creates a note from the template for each publication that has none, and adds the template's
    // sections to existing notes that have no fields yet. Returns how many notes were filled.
    suspend fun applyTemplate(templateId: String, publications: List<PublicationEntity>): Int {
        // Throws IllegalStateException before touching any publication if the template is gone.
        // After that each publication is written by separate DAO calls, so a failure partway keeps
        // the notes already created.
        val template = noteTemplateDao.get(templateId)
            ?: throw IllegalStateException("找不到笔记模板")
        var appliedCount = 0
        for (publication in publications) {
            // Only the note tied to this publication and template is considered. A publication
            // whose note already has fields is skipped and not counted. Example: one publication
            // with no note, one whose note has no fields and one complete gives a return value of
            // 2.
            val existing = publicationNoteDao.findForTemplate(publication.id, template.id)
            if (existing == null) {
                val noteId = UUID.randomUUID().toString()
                // The note's markdown is the template with the title placeholder filled in, while
                // its fields come from the raw template sections, so the note holds both forms.
                publicationNoteDao.insert(
                    PublicationNoteEntity(
                        id = noteId,
                        publicationId = publication.id,
                        templateId = template.id,
                        title = template.name,
                        markdown = renderTemplate(template.markdown, publication)
                    )
                )
                insertFields(noteId, template.markdown)
                appliedCount++
            } else if (publicationNoteFieldDao.allForNote(existing.id).isEmpty()) {
                insertFields(existing.id, template.markdown)
                appliedCount++
            }
        }
        return appliedCount
    }

    private suspend fun insertFields(noteId: String, markdown: String) {
        // sortOrder follows the order of the ## headings, starting at 0. A template with no ##
        // heading gives a single field holding the whole text.
        val sections = parseTemplateSections(markdown)
        publicationNoteFieldDao.insertAll(
            sections.mapIndexed { index, section ->
                PublicationNoteFieldEntity(
                    id = UUID.randomUUID().toString(),
                    noteId = noteId,
                    heading = section.heading,
                    guidance = section.guidance,
                    sortOrder = index
                )
            }
        )
    }

    suspend fun savePublicationNote(
        id: String?,
        publicationId: String,
        title: String,
        markdown: String,
        templateId: String? = null
    ) {
        // A blank title becomes a default title, but blank content is rejected by require with
        // IllegalArgumentException.
        val cleanTitle = title.trim().ifBlank { "未命名笔记" }
        val cleanContent = markdown.trim()
        require(cleanContent.isNotBlank()) { "笔记内容不能为空" }
        val now = System.currentTimeMillis()
        // A null id always inserts a new note; templateId is recorded only on this insert path.
        if (id == null) {
            publicationNoteDao.insert(
                PublicationNoteEntity(
                    id = UUID.randomUUID().toString(),
                    publicationId = publicationId,
                    title = cleanTitle,
                    markdown = cleanContent,
                    templateId = templateId,
                    createdAt = now,
                    updatedAt = now
                )
            )
        } else {
            // The note is looked up only among this publication's notes, so an id from another
            // publication fails here. The copy keeps createdAt and the stored templateId, and templateId
            // is ignored on update.
            val current = publicationNoteDao.observeForPublication(publicationId).first()
                .find { it.id == id } ?: error("找不到笔记")
            publicationNoteDao.update(current.copy(title = cleanTitle, markdown = cleanContent, updatedAt = now))
        }
    }

    /**
     * Removes the note's field rows first and then the note row, both keyed by the same note id.
     */
    suspend fun deletePublicationNote(id: String) {
        publicationNoteFieldDao.deleteForNote(id)
        publicationNoteDao.delete(id)
    }

    /**
     * A blank title keeps the stored title. Every field row is rewritten: a field whose id is
     * missing from contents is set to empty text, and keys matching no field are ignored. Example:
     * fields f1 and f2 with contents {f1: x} leave f2 empty.
     */
    suspend fun saveStructuredPublicationNote(noteId: String, title: String, contents: Map<String, String>) {
        // error() throws IllegalStateException when the note id is unknown, before anything is
        // written.
        val note = publicationNoteDao.get(noteId) ?: error("找不到笔记")
        val cleanTitle = title.trim()
        publicationNoteDao.update(note.copy(title = cleanTitle.ifBlank { note.title }, updatedAt = System.currentTimeMillis()))
        val fields = publicationNoteFieldDao.allForNote(noteId)
        for (field in fields) {
            val value = contents[field.id] ?: ""
            publicationNoteFieldDao.update(field.copy(content = value, updatedAt = System.currentTimeMillis()))
        }
    }

    /**
     * Reads the whole file as UTF-8 on the caller's context. The name is the display name before
     * its last dot, so Reading.md gives Reading, with a fallback when the name is missing or
     * starts with a dot.
     */
    suspend fun importNoteTemplate(uri: Uri) {
        val markdown = readText(uri).trim()
        require(markdown.isNotBlank()) { "模板文件为空" }
        val name = queryDisplayName(uri)?.substringBeforeLast('.')?.takeIf { it.isNotBlank() } ?: "导入的笔记模板"
        saveNoteTemplate(id = null, name = name, markdown = markdown)
    }

    /**
     * The imported note has no template and no field rows, so exportPublicationNote writes its
     * markdown back as it was read.
     */
    suspend fun importPublicationNote(publicationId: String, uri: Uri) {
        val markdown = readText(uri).trim()
        require(markdown.isNotBlank()) { "笔记文件为空" }
        val name = queryDisplayName(uri)?.substringBeforeLast('.')?.takeIf { it.isNotBlank() } ?: "导入的笔记"
        savePublicationNote(id = null, publicationId = publicationId, title = name, markdown = markdown)
    }

    suspend fun exportNoteTemplate(template: NoteTemplateEntity): File = withContext(Dispatchers.IO) {
        // The file name is template-, the sanitized name, a timestamp and .md; exportText writes
        // it to cache/exports.
        exportText("template-${safeFileName(template.name)}-${stamp()}.md", template.markdown)
    }

    suspend fun exportPublicationNote(note: PublicationNoteEntity): File = withContext(Dispatchers.IO) {
        val fields = publicationNoteFieldDao.allForNote(note.id)
        // A note without fields exports its stored markdown. A structured note is rebuilt from the
        // first stored line starting with # (a ## line also qualifies) or a heading made from the
        // title, followed by the fields.
        val markdown = if (fields.isEmpty()) note.markdown else buildString {
            val title = note.markdown.lineSequence().firstOrNull { it.startsWith("#") } ?: "# ${note.title}"
            appendLine(title)
            appendLine()
            // Each field becomes a ## heading, then its guidance and a blank line only when the
            // guidance is non-blank, then a fixed subheading and the user's content.
            fields.forEach { field ->
                appendLine("## ${field.heading}")
                field.guidance.takeIf { it.isNotBlank() }?.let { appendLine(it); appendLine() }
                appendLine("### 我的笔记")
                // appendLine returns the builder, so the chained call adds a blank line after the
                // content.
                appendLine(field.content).appendLine()
            }
        }
        exportText("note-${safeFileName(note.title)}-${stamp()}.md", markdown)
    }

    suspend fun importUri(uri: Uri): ImportResult = withContext(Dispatchers.IO) {
        // Lowercasing makes the extension checks case-insensitive, so Paper.PDF counts as PDF. A
        // missing name becomes empty and leaves detection to the MIME type and the content.
        val displayName = queryDisplayName(uri).orEmpty().lowercase()
        when (detectImportFormat(uri, displayName)) {
            // Passing no target lets the PDF still link to a matching metadata-only record through
            // findMetadataMatch.
            ImportFormat.PDF -> importPdf(null, uri)
            ImportFormat.RIS -> importRis(uri)
            ImportFormat.BIBTEX -> importBibtex(uri)
            ImportFormat.UNSUPPORTED -> ImportResult.Failed("仅支持 PDF、RIS/TXT 和 BibTeX 文件")
        }
    }

    /**
     * Same as importPdf with a target: the file is attached to that publication, or Failed is
     * returned if it no longer exists.
     */
    suspend fun attachPdf(publicationId: String, uri: Uri): ImportResult = importPdf(publicationId, uri)

    /**
     * Only lines with a two-character tag followed by two spaces, a hyphen and a space count;
     * other lines, including wrapped continuation lines, are skipped. Repeated tags gather their
     * values in order.
     */
    private suspend fun importRis(uri: Uri): ImportResult {
        val records = buildList {
            val fields = LinkedHashMap<String, MutableList<String>>()
            readText(uri).lineSequence().forEach { line ->
                if (line.length < 6 || line.substring(2, 6) != "  - ") return@forEach
                val tag = line.take(2)
                if (tag == "ER") {
                    // A copy is stored because fields is cleared and reused for the next record;
                    // an ER line with no tags before it adds nothing.
                    if (fields.isNotEmpty()) add(LinkedHashMap(fields))
                    fields.clear()
                } else fields.getOrPut(tag) { mutableListOf() } += line.drop(6).trim()
            }
            // A trailing record without an ER line still counts.
            if (fields.isNotEmpty()) add(LinkedHashMap(fields))
        }
        // Records with neither TI nor T1 are dropped, and several authors are joined with a
        // semicolon and space. The year is parsed from the first four characters only, so
        // non-digits there give null. imported holds one Boolean per titled record, and its size
        // becomes the batch count.
        val imported = records.mapNotNull { fields ->
            val title = (fields["TI"] ?: fields["T1"])?.firstOrNull() ?: return@mapNotNull null
            val authors = (fields["AU"] ?: fields["A1"] ?: emptyList()).joinToString("; ")
            saveImportedRecord(
                title,
                authors,
                (fields["PY"] ?: fields["Y1"])?.firstOrNull()?.take(4)?.toIntOrNull(),
                (fields["JO"] ?: fields["JF"] ?: fields["T2"])?.firstOrNull(),
                fields["DO"]?.firstOrNull(),
                fields["AB"]?.firstOrNull(),
                fields["L1"]?.firstOrNull(),
            )
        }
        return if (imported.isEmpty()) ImportResult.Failed("RIS 中没有可导入的文献记录") else ImportResult.ImportedBatch(imported.size)
    }

    private suspend fun importBibtex(uri: Uri): ImportResult {
        // Each entry runs lazily from @type{key, to the first line that starts with a closing
        // brace, and group 1 is the body after the key. Field values are taken lazily up to the
        // first closing brace or quote.
        val text = readText(uri)
        val count = Regex("@\\w+\\s*\\{[^,]+,(.*?)(?=\\n\\})", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)).findAll(text).count { entry ->
            val body = entry.groupValues[1]
            val fields = Regex("(\\w+)\\s*=\\s*[\\{\"](.*?)[\\}\"]\\s*,?", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)).findAll(body).associate {
                // Field names are lowercased, so Title and TITLE both become title; newlines in
                // values become spaces. associate keeps the last value when a field name repeats.
                it.groupValues[1].lowercase(Locale.ROOT) to it.groupValues[2].replace("\n", " ").trim()
            }
            // Entries without a title count as false. Unlike importRis, the total here counts only
            // entries whose database write succeeded.
            val title = fields["title"] ?: return@count false
            saveImportedRecord(
                title = title,
                authors = fields["author"]?.replace(" and ", "; "),
                year = fields["year"]?.toIntOrNull(),
                journal = fields["journal"] ?: fields["booktitle"],
                doi = fields["doi"],
                abstractText = fields["abstract"],
                attachmentHint = null
            )
        }
        return if (count == 0) ImportResult.Failed("BibTeX 中没有可导入的文献记录") else ImportResult.ImportedBatch(count)
    }

    /**
     * Looks for a record that already has a file and whose title or display name matches the
     * incoming title, with attachmentHint as a second candidate; that record is updated, otherwise
     * a new one is inserted. Metadata is replaced as a whole, so a null journal or abstract clears
     * the stored value, and revision grows by one per save.
     */
    private suspend fun saveImportedRecord(title: String, authors: String?, year: Int?, journal: String?, doi: String?, abstractText: String?, attachmentHint: String?): Boolean {
        // A null DOI is treated as empty, which normalizeDoi turns into null.
        val cleanDoi = normalizeDoi(doi ?: "")
        val existing = publicationDao.allForMatching().firstOrNull {
            it.localPath != null && matchesPublication(it, title, attachmentHint)
        }
        val base = existing ?: PublicationEntity(id = UUID.randomUUID().toString(), title = title.trim())
        // An existing record keeps its display name. A new one takes the last path segment of the
        // hint, so an L1 value ending in /paper.pdf gives paper.pdf.
        val saved = base.copy(
            title = title.trim(),
            authors = authors.orEmpty(),
            year = year,
            journal = journal?.trim(),
            doi = cleanDoi,
            normalizedDoi = cleanDoi,
            abstractText = abstractText?.trim(),
            displayName = existing?.displayName ?: attachmentHint?.substringAfterLast('/')?.takeIf { it.isNotBlank() },
            updatedAt = System.currentTimeMillis(),
            revision = (existing?.revision ?: 0L) + 1L
        )
        // Only a failing database write is reported as an unsuccessful import.
        return runCatching {
            if (existing == null) publicationDao.insert(saved) else publicationDao.update(saved)
        }.isSuccess
    }

    /**
     * Throws IllegalStateException when the resolver returns no stream; the whole file is read
     * into memory as UTF-8.
     */
    private fun readText(uri: Uri): String =
        context.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: error("无法读取所选文件")

    /**
     * File name and MIME type are checked first, in the order PDF, RIS, BibTeX. Only when neither
     * decides is the content read.
     */
    private fun detectImportFormat(uri: Uri, displayName: String): ImportFormat {
        val mime = (context.contentResolver.getType(uri).orEmpty()).lowercase(Locale.ROOT)
        if (displayName.endsWith(".pdf") || mime == "application/pdf") return ImportFormat.PDF
        if (displayName.endsWith(".ris") || mime == "application/x-research-info-systems") return ImportFormat.RIS
        if (displayName.endsWith(".bib") || displayName.endsWith(".bibtex") || mime == "application/x-bibtex") return ImportFormat.BIBTEX
        // Neither the name nor the MIME type is conclusive, so sniff the start of the content.
        val sample = context.contentResolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArray(32 * 1024)
            // Only the bytes returned by this single read are examined, at most 32 KiB; a file
            // that yields nothing gives an empty sample and ends as UNSUPPORTED.
            val read = input.read(buffer)
            if (read <= 0) "" else String(buffer, 0, read, Charsets.UTF_8)
        }.orEmpty().trimStart('\uFEFF', ' ', '\t', '\r', '\n')
        // A leading byte-order mark and whitespace are stripped first, so such a PDF still starts
        // with %PDF-. RIS is recognized by a TY tag at the start of any line in the sample, while
        // BibTeX needs @ as the very first character.
        return when {
            sample.startsWith("%PDF-") -> ImportFormat.PDF
            Regex("(?m)^TY\\s{2}-").containsMatchIn(sample) -> ImportFormat.RIS
            sample.startsWith("@") -> ImportFormat.BIBTEX
            else -> ImportFormat.UNSUPPORTED
        }
    }

    suspend fun toggleFavorite(id: String) {
        publicationDao.toggleFavorite(id, System.currentTimeMillis())
    }

    suspend fun setReadingStatus(id: String, status: ReadingStatus) {
        publicationDao.setStatus(id, status, System.currentTimeMillis())
    }

    suspend fun updateMetadata(
        original: PublicationEntity,
        title: String,
        authors: String,
        year: String,
        journal: String,
        doi: String,
        note: String,
    ) {
        val normalizedDoi = normalizeDoi(doi)
        publicationDao.update(
            original.copy(
                title = title.trim().ifBlank { original.title },
                authors = authors.trim(),
                year = year.trim().toIntOrNull(),
                journal = journal.trim().takeIf { it.isNotBlank() },
                doi = normalizedDoi,
                normalizedDoi = normalizedDoi,
                note = note.trim().takeIf { it.isNotBlank() },
                updatedAt = System.currentTimeMillis(),
                revision = original.revision + 1,
            ),
        )
    }

    /**
     * Each progress save also sets the status to READING with a fresh timestamp, whatever the
     * status was before.
     */
    suspend fun saveProgress(publicationId: String, pageIndex: Int, zoom: Float) {
        progressDao.save(
            ReadingProgressEntity(
                publicationId = publicationId,
                pageIndex = pageIndex,
                zoom = zoom,
            ),
        )
        publicationDao.setStatus(publicationId, ReadingStatus.READING, System.currentTimeMillis())
    }

    suspend fun loadProgress(publicationId: String): ReadingProgressEntity? = progressDao.get(publicationId)

    /**
     * Bookmarks and page notes differ only in type and colour key; blank text is stored as null.
     */
    suspend fun addPageNote(publicationId: String, pageIndex: Int, text: String, bookmark: Boolean = false) {
        annotationDao.insert(
            AnnotationEntity(
                id = UUID.randomUUID().toString(),
                publicationId = publicationId,
                pageIndex = pageIndex,
                type = if (bookmark) AnnotationType.BOOKMARK else AnnotationType.PAGE_NOTE,
                noteText = text.trim().takeIf { it.isNotBlank() },
                colorKey = if (bookmark) "purple" else "yellow",
            ),
        )
    }

    suspend fun deleteAnnotation(id: String) {
        annotationDao.delete(id)
    }

    /**
     * Returns false for an unknown id. The file and the sharing check are resolved before the rows
     * are deleted, because the record's path and hash are gone afterwards. The file is removed
     * only after the transaction commits, so a failed delete that throws leaves the file in place.
     */
    suspend fun deletePublication(id: String, deletePdf: Boolean): Boolean = withContext(Dispatchers.IO) {
        val publication = publicationDao.get(id) ?: return@withContext false
        val localFile = localFile(publication)
        // The PDF is only removed when no other publication shares the same file.
        val shouldDeleteFile = deletePdf &&
            publication.sha256 != null &&
            publicationDao.countOtherAttachments(publication.sha256, id) == 0
        // Room rolls the transaction back if deletePublicationCascade throws, and the exception
        // then leaves this method before the file step.
        db.withTransaction {
            deletePublicationCascade(id)
        }
        if (shouldDeleteFile && localFile != null) {
            localFile.delete()
        }
        true
    }

    /**
     * Gives null both when the record has no path and when its file is missing from disk, so
     * callers cannot tell these cases apart.
     */
    fun localFile(item: PublicationEntity): File? {
        val path = item.localPath ?: return null
        return File(context.filesDir, path).takeIf { it.exists() }
    }

    /**
     * Throws IllegalStateException when the PDF is missing; the page text comes from
     * PdfTextExtractor for the given zero-based or reader page index as passed.
     */
    suspend fun extractPageText(item: PublicationEntity, pageIndex: Int): String = withContext(Dispatchers.IO) {
        val file = localFile(item) ?: error("PDF file is unavailable")
        PdfTextExtractor.extractPage(file, pageIndex)
    }

    suspend fun extractPageTranslationSections(
        item: PublicationEntity,
        pageIndex: Int,
    ): TranslationSectionExtraction = withContext(Dispatchers.IO) {
        // Throws IllegalStateException when the PDF file is not on disk.
        val file = localFile(item) ?: error("PDF file is unavailable")
        val embedded = PdfTextExtractor.extractEmbeddedTranslationSections(file, pageIndex)
        // The embedded text is used only when the page has a text layer that yields at least one
        // section. Otherwise the page is run through OCR, and the flag in the result is true only
        // on that path.
        if (embedded.hasTextLayer && embedded.content.sections.isNotEmpty()) {
            return@withContext TranslationSectionExtraction(embedded.content, false)
        }

        val ocrText = PdfPageOcr.extractText(file, pageIndex)
        TranslationSectionExtraction(
            PdfTextExtractor.extractOcrTranslationSections(ocrText),
            true,
        )
    }

    /**
     * Every item is written as type JOUR and null fields are left out. Authors are split on
     * semicolons and blank parts dropped, so A; ; B gives two AU lines.
     */
    suspend fun exportRis(items: List<PublicationEntity>): File = withContext(Dispatchers.IO) {
        val fileName = "solredor-${stamp()}.ris"
        val builder = StringBuilder()
        items.forEach { item ->
            builder.appendLine("TY  - JOUR")
            builder.appendLine("TI  - ${item.title}")
            item.authors.split(";").map { it.trim() }.filter { it.isNotBlank() }.forEach {
                builder.appendLine("AU  - $it")
            }
            item.year?.let { builder.appendLine("PY  - $it") }
            item.journal?.let { builder.appendLine("JO  - $it") }
            item.volume?.let { builder.appendLine("VL  - $it") }
            item.issue?.let { builder.appendLine("IS  - $it") }
            item.pages?.let { builder.appendLine("SP  - $it") }
            item.doi?.let { builder.appendLine("DO  - $it") }
            item.url?.let { builder.appendLine("UR  - $it") }
            item.abstractText?.let { builder.appendLine("AB  - $it") }
            // Each record ends with an ER line and a blank line; importRis accepts this ER line
            // because it keeps the two spaces, hyphen and space after the tag.
            builder.appendLine("ER  - ")
            builder.appendLine()
        }
        exportText(fileName, builder.toString())
    }

    suspend fun exportBibtex(items: List<PublicationEntity>): File = withContext(Dispatchers.IO) {
        val fileName = "solredor-${stamp()}.bib"
        val builder = StringBuilder()
        // Citation keys are a fixed prefix plus the 1-based list position, so they change when the
        // list order changes.
        items.forEachIndexed { index, item ->
            builder.appendLine("@article{solredor${index + 1},")
            builder.appendLine("  title = {${item.title.bibEscape()}},")
            // Replacing each semicolon with a space and and keeps the following space, so A; B
            // becomes A and B.
            item.authors.takeIf { it.isNotBlank() }?.let { builder.appendLine("  author = {${it.replace(";", " and")}},") }
            item.year?.let { builder.appendLine("  year = {$it},") }
            item.journal?.let { builder.appendLine("  journal = {${it.bibEscape()}},") }
            item.doi?.let { builder.appendLine("  doi = {$it},") }
            item.url?.let { builder.appendLine("  url = {${it.bibEscape()}},") }
            // Braces are escaped in title, journal and url, while year and DOI are written as
            // stored.
            builder.appendLine("}")
            builder.appendLine()
        }
        exportText(fileName, builder.toString())
    }

    /**
     * Each table is read once before the archive is opened: three through the flows' first
     * emission and four through all(). The zip goes to cache/exports and holds a manifest, one
     * JSON array per table, each stored PDF under files/, and checksums.json.
     */
    suspend fun createBackup(): File = withContext(Dispatchers.IO) {
        val libraryItems = observeLibrary().first()
        val collectionItems = observeCollections().first()
        val noteTemplateItems = observeNoteTemplates().first()
        val publicationNoteItems = publicationNoteDao.all()
        val publicationNoteFieldItems = publicationNoteFieldDao.all()
        val annotationItems = annotationDao.all()
        val progressItems = progressDao.all()
        val outputDir = File(context.cacheDir, "exports").apply { mkdirs() }
        val backup = File(outputDir, "solredor-${stamp()}.solredor")
        ZipOutputStream(backup.outputStream()).use { zip ->
            val manifest = JSONObject()
                .put("format", "solredor-backup")
                .put("schemaVersion", 4)
                .put("appVersion", "0.6.0")
                .put("createdAt", System.currentTimeMillis())
                .put("backupType", "FULL")
                .put("publicationCount", libraryItems.size)
                .put("collectionCount", collectionItems.size)
                .put("noteTemplateCount", noteTemplateItems.size)
                .put("publicationNoteCount", publicationNoteItems.size)
                .put("publicationNoteFieldCount", publicationNoteFieldItems.size)
                .put("annotationCount", annotationItems.size)
            // manifest.json carries the format marker that previewBackup and restoreBackup
            // require, plus the row counts; it is pretty-printed with an indent of 2.
            zip.writeText("manifest.json", manifest.toString(2))
            zip.writeText("library.json", JSONArray(libraryItems.map { publicationJson(it) }).toString())
            zip.writeText("collections.json", JSONArray(collectionItems.map { collectionJson(it) }).toString())
            zip.writeText("note_templates.json", JSONArray(noteTemplateItems.map { noteTemplateJson(it) }).toString())
            zip.writeText("publication_notes.json", JSONArray(publicationNoteItems.map { publicationNoteJson(it) }).toString())
            zip.writeText("publication_note_fields.json", JSONArray(publicationNoteFieldItems.map { publicationNoteFieldJson(it) }).toString())
            zip.writeText("annotations.json", JSONArray(annotationItems.map { annotationJson(it) }).toString())
            zip.writeText("reading_progress.json", JSONArray(progressItems.map { progressJson(it) }).toString())
            val checksums = JSONObject()
            // Records without a file on disk add no entry. Entries are named by the stored file
            // name, that is the hash plus .pdf, which is the form restoreBackup expects.
            libraryItems.forEach { item ->
                val file = localFile(item) ?: return@forEach
                zip.putNextEntry(ZipEntry("files/${file.name}"))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
                // The checksum reads the file a second time after it has been copied into the
                // archive, and it is keyed by the same entry name.
                checksums.put("files/${file.name}", sha256(file))
            }
            zip.writeText("checksums.json", checksums.toString())
        }
        backup
    }

    /**
     * The backup is copied to a temp file because ZipFile needs a file, not a stream; finally
     * deletes it even when validation throws. Only manifest.json and library.json are required,
     * and missing annotations count as zero.
     */
    suspend fun previewBackup(uri: Uri): BackupPreview = withContext(Dispatchers.IO) {
        val incoming = copyBackupToTemp(uri)
        try {
            ZipFile(incoming).use { zip ->
                val manifest = JSONObject(zip.entryText("manifest.json") ?: error("备份缺少 manifest.json"))
                require(manifest.optString("format") == "solredor-backup") { "这不是 SolreDor 备份文件" }
                val library = JSONArray(zip.entryText("library.json") ?: error("备份缺少 library.json"))
                val annotations = JSONArray(zip.entryText("annotations.json") ?: "[]")
                // Every non-directory entry under files/ is counted. restoreBackup counts only
                // .pdf entries it actually writes, so the two numbers can differ.
                val bundledFileCount = zip.entries().asSequence()
                    .count { !it.isDirectory && it.name.startsWith("files/") }
                BackupPreview(
                    uri = uri,
                    createdAt = manifest.optLong("createdAt", 0L),
                    publicationCount = library.length(),
                    annotationCount = annotations.length(),
                    attachmentCount = bundledFileCount,
                    appVersion = manifest.optString("appVersion", "未知版本")
                )
            }
        } finally {
            incoming.delete()
        }
    }

    /**
     * Validates the format marker and parses every JSON array up front; optional arrays default to
     * empty. The PDFs are then copied, and all records are written in one Room transaction. If
     * that transaction throws, the database changes roll back, but PDFs already copied stay on
     * disk.
     */
    suspend fun restoreBackup(uri: Uri): BackupRestoreResult = withContext(Dispatchers.IO) {
        val tempFile = copyBackupToTemp(uri)
        try {
            ZipFile(tempFile).use { zip ->
                val manifest = zip.entryText("manifest.json")
                    ?: error("备份缺少 manifest.json")
                require(JSONObject(manifest).optString("format") == "solredor-backup") {
                    "这不是 SolreDor 备份文件"
                }
                val itemsJson = JSONArray(zip.entryText("library.json") ?: error("备份缺少 library.json"))
                val collectionsJson = zip.entryText("collections.json")?.let(::JSONArray) ?: JSONArray()
                val templatesJson = zip.entryText("note_templates.json")?.let(::JSONArray) ?: JSONArray()
                val notesJson = zip.entryText("publication_notes.json")?.let(::JSONArray) ?: JSONArray()
                val noteFieldsJson = zip.entryText("publication_note_fields.json")?.let(::JSONArray) ?: JSONArray()
                val annotationsJson = zip.entryText("annotations.json")?.let(::JSONArray) ?: JSONArray()
                val progressJson = zip.entryText("reading_progress.json")?.let(::JSONArray) ?: JSONArray()

                // Copy stored PDFs into the documents directory, skipping invalid names and existing files.
                val filesRestored = zip.entries().toList()
                    .filter { !it.isDirectory && it.name.startsWith("files/") && it.name.endsWith(".pdf") }
                    .count { entry ->
                        val fileName = entry.name.removePrefix("files/").removeSuffix(".pdf")
                        // The name must have at least two characters and contain only letters or
                        // digits, so names containing a slash, a dot or other symbols are skipped
                        // and not counted. The first two characters give the shard folder.
                        if (fileName.length < 2 || !fileName.all(Char::isLetterOrDigit)) return@count false
                        val destination = File(context.filesDir, "documents/${fileName.take(2)}/${fileName}.pdf")
                        // A file already present under this hash name is kept and not counted as
                        // restored.
                        if (destination.exists()) return@count false
                        destination.parentFile?.mkdirs()
                        // The entry is written to a hidden .restore file in the target folder and
                        // then renamed, so a partly written file never appears under the final
                        // name.
                        val temp = File(destination.parentFile, ".${destination.name}.restore")
                        zip.getInputStream(entry).use { input ->
                            temp.outputStream().use { output -> input.copyTo(output) }
                        }
                        if (!temp.renameTo(destination)) {
                            temp.copyTo(destination, overwrite = true)
                            temp.delete()
                        }
                        true
                    }

                // The counters are updated by restoreBackupRecords from inside the transaction.
                val itemsRestored = Ref.IntRef()
                val annotationsRestored = Ref.IntRef()
                // Room commits every record or rolls all of them back if restoreBackupRecords
                // throws, and the exception then propagates out of restoreBackup.
                db.withTransaction {
                    restoreBackupRecords(
                        collectionsJson, templatesJson, itemsJson, itemsRestored, annotationsJson,
                        annotationsRestored, progressJson, notesJson, noteFieldsJson
                    )
                }
                // filesRestored counts only PDFs newly written by this call; records are counted
                // by the references filled inside the transaction.
                BackupRestoreResult(itemsRestored.element, annotationsRestored.element, filesRestored)
            }
        } finally {
            tempFile.delete()
        }
    }

    /**
     * Writes UTF-8 text to cache/exports and overwrites any existing file of the same name.
     */
    internal fun exportText(fileName: String, text: String): File {
        val directory = File(context.cacheDir, "exports").apply { mkdirs() }
        return File(directory, fileName).apply { writeText(text, Charsets.UTF_8) }
    }

    /**
     * Restore and preview copies go to cache/restore with the .solredor suffix and are deleted by
     * their callers in finally.
     */
    private fun copyBackupToTemp(uri: Uri): File =
        copyToTemp(uri, File(context.cacheDir, "restore"), "restore-", ".solredor", "无法读取备份文件")

    /** Copies the picked file into a new temp file in directory; on any failure the temp file is removed. */
    private fun copyToTemp(uri: Uri, directory: File, prefix: String, suffix: String, unreadable: String): File {
        // createTempFile creates an empty file with a unique name at once, so it exists even
        // before any bytes are copied.
        val destination = File.createTempFile(prefix, suffix, directory.apply { mkdirs() })
        try {
            // A null stream from the resolver becomes an error with the given message. This
            // happens inside try, so the empty temp file is still deleted.
            context.contentResolver.openInputStream(uri)?.use { input ->
                destination.outputStream().use { output -> input.copyTo(output) }
            } ?: error(unreadable)
        } catch (e: Exception) {
            destination.delete()
            throw e
        }
        return destination
    }

    private fun queryDisplayName(uri: Uri): String? {
        // Yields null when the provider returns no cursor, the cursor has no rows, or it lacks a
        // display-name column.
        return context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (cursor.moveToFirst() && column >= 0) cursor.getString(column) else null
        }
    }

    // Library storage: reads and hashes PDF files, matches imported documents to stored records,
    // and converts stored entities to and from JSON objects.
    // ---------- files and matching ----------

    private fun getPdfPageCount(file: File): Int {
        // use closes both the renderer and the descriptor. PdfRenderer throws for files it cannot
        // open, and importPdf turns that into a null page count.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
            PdfRenderer(pfd).use { it.pageCount }
        }
    }

    /**
     * Reads in buffer-sized chunks, so a large PDF is never loaded whole.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving the 64-character form that
        // toPublication validates and the restore code uses in file paths.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun normalizeDoi(value: String): String? {
        val normalized = value.trim()
            .lowercase(Locale.ROOT)
            .removePrefix("doi:")
            .removePrefix("https://doi.org/")
            .removePrefix("http://doi.org/")
        return normalized.trim().ifBlank { null }
    }

    /**
     * Local time at one-second resolution; Locale.US keeps the digits ASCII in file names.
     */
    internal fun stamp(): String {
        return SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
    }

    /**
     * Only records with no stored file are considered, and each record's own display name serves
     * as the second name compared with its title. The first match in DAO order wins.
     */
    private suspend fun findMetadataMatch(pdfName: String): PublicationEntity? {
        return publicationDao.allForMatching().firstOrNull { item ->
            item.localPath == null && matchesPublication(item, pdfName, item.displayName)
        }
    }

    // Compares normalized file/hint names against the stored title and display name,
    // accepting exact matches or a prefix match in either direction.
    private fun matchesPublication(
        item: PublicationEntity,
        candidateName: String,
        hint: String?,
    ): Boolean {
        // Example: the title Deep Learning for X normalizes to deeplearningforx and the file
        // deep-learning.pdf to deeplearning. That is a prefix of the title, so they match. Because
        // prefixes count in both directions, a short name can match many titles.
        val candidate = normalizeForMatch(candidateName)
        val hintName = normalizeForMatch(hint.orEmpty())
        val title = normalizeForMatch(item.title)
        val displayName = normalizeForMatch(item.displayName.orEmpty())

        // An empty string would be a prefix of every title, so a blank candidate or title never
        // matches.
        if (candidate.isBlank() || title.isBlank()) return false
        return listOf(candidate, hintName)
            .filter { it.isNotBlank() }
            .any { value ->
                value == title ||
                    value == displayName ||
                    value.startsWith(title) ||
                    title.startsWith(value) ||
                    (displayName.isNotBlank() && (value.startsWith(displayName) || displayName.startsWith(value)))
            }
    }

    /**
     * The .pdf suffix is removed before lowercasing, so Papers/My-Paper.PDF becomes mypaperpdf.
     * After the last path segment is taken, only Unicode letters and digits remain.
     */
    private fun normalizeForMatch(value: String): String {
        return value
            .substringAfterLast('/')
            .removeSuffix(".pdf")
            .lowercase(Locale.ROOT)
            .replace(Regex("[^\\p{L}\\p{N}]"), "")
    }

    // ---------- JSON / helpers ----------

    private fun JSONObject.putIfNotNull(name: String, value: Any?): JSONObject {
        // A null value leaves the key out entirely; the readers detect that with has() or a blank
        // optString.
        if (value != null) put(name, value)
        return this
    }

    /**
     * toPublication derives localPath from sha256 and normalizedDoi from doi, so the stored
     * localPath key is not read back on restore.
     */
    private fun publicationJson(item: PublicationEntity): JSONObject {
        return JSONObject().apply {
            put("id", item.id)
            put("title", item.title)
            put("authors", item.authors)
            putIfNotNull("year", item.year)
            putIfNotNull("journal", item.journal)
            putIfNotNull("doi", item.doi)
            // The reading status is written under the key status as the enum name, which
            // toPublication parses with an UNREAD fallback.
            put("status", item.readingStatus.name)
            put("favorite", item.favorite)
            putIfNotNull("collectionId", item.collectionId)
            putIfNotNull("localPath", item.localPath)
            putIfNotNull("sha256", item.sha256)
            put("fileSize", item.fileSize)
            putIfNotNull("pageCount", item.pageCount)
            put("createdAt", item.createdAt)
            put("updatedAt", item.updatedAt)
        }
    }

    private fun collectionJson(item: CollectionEntity): JSONObject =
        JSONObject().apply {
            put("id", item.id)
            putIfNotNull("parentId", item.parentId)
            put("name", item.name)
            put("sortOrder", item.sortOrder)
            put("createdAt", item.createdAt)
            put("updatedAt", item.updatedAt)
        }

    private fun noteTemplateJson(item: NoteTemplateEntity): JSONObject =
        JSONObject().apply {
            put("id", item.id)
            put("name", item.name)
            put("markdown", item.markdown)
            put("builtIn", item.builtIn)
            put("createdAt", item.createdAt)
            put("updatedAt", item.updatedAt)
        }

    private fun publicationNoteJson(item: PublicationNoteEntity): JSONObject =
        JSONObject().apply {
            put("id", item.id)
            put("publicationId", item.publicationId)
            putIfNotNull("templateId", item.templateId)
            put("title", item.title)
            put("markdown", item.markdown)
            put("createdAt", item.createdAt)
            put("updatedAt", item.updatedAt)
        }

    private fun publicationNoteFieldJson(item: PublicationNoteFieldEntity): JSONObject =
        JSONObject().apply {
            put("id", item.id)
            put("noteId", item.noteId)
            put("heading", item.heading)
            put("guidance", item.guidance)
            put("content", item.content)
            put("sortOrder", item.sortOrder)
            put("updatedAt", item.updatedAt)
        }

    private fun annotationJson(item: AnnotationEntity): JSONObject =
        JSONObject().apply {
            put("id", item.id)
            put("publicationId", item.publicationId)
            put("pageIndex", item.pageIndex)
            put("type", item.type.name)
            putIfNotNull("noteText", item.noteText)
            put("colorKey", item.colorKey)
            put("createdAt", item.createdAt)
        }

    private fun progressJson(item: ReadingProgressEntity): JSONObject =
        JSONObject().apply {
            put("publicationId", item.publicationId)
            put("pageIndex", item.pageIndex)
            put("zoom", item.zoom)
            put("lastReadAt", item.lastReadAt)
        }

    /**
     * Each call opens and closes its own entry, so entries are written one after another and never
     * nested.
     */
    private fun ZipOutputStream.writeText(name: String, value: String) {
        putNextEntry(ZipEntry(name))
        write(value.toByteArray(Charsets.UTF_8))
        closeEntry()
    }

    /**
     * Gives null when the entry is absent, so each caller can choose between error() and a
     * default. The reader decodes as UTF-8, the same charset writeText uses.
     */
    private fun ZipFile.entryText(name: String): String? {
        val entry = getEntry(name) ?: return null
        return getInputStream(entry).bufferedReader().use { it.readText() }
    }

    /**
     * sha256 is accepted only as 64 hex characters; anything else leaves both hash and path null.
     * The path is rebuilt in the documents/<two chars>/<hash>.pdf layout. year and pageCount use
     * has(), so a missing key stays null, while a present non-number becomes 0 through optInt.
     * Missing timestamps default to now.
     */
    internal fun JSONObject.toPublication(): PublicationEntity {
        val sha256 = optString("sha256").ifBlank { null }
            ?.takeIf { Regex("[0-9a-fA-F]{64}").matches(it) }
        val localPath = sha256?.let { "documents/${it.take(2)}/$it.pdf" }
        return PublicationEntity(
            id = getString("id"),
            title = optString("title", "未命名文献"),
            authors = optString("authors"),
            year = if (has("year")) optInt("year") else null,
            journal = optString("journal").ifBlank { null },
            doi = optString("doi").ifBlank { null },
            normalizedDoi = optString("doi").ifBlank { null }?.lowercase(Locale.ROOT),
            readingStatus = runCatching { ReadingStatus.valueOf(optString("status", "UNREAD")) }
                .getOrDefault(ReadingStatus.UNREAD),
            favorite = optBoolean("favorite", false),
            collectionId = optString("collectionId").ifBlank { null },
            localPath = localPath,
            sha256 = sha256,
            fileSize = optLong("fileSize", 0L),
            pageCount = if (has("pageCount")) optInt("pageCount") else null,
            createdAt = optLong("createdAt", System.currentTimeMillis()),
            updatedAt = optLong("updatedAt", System.currentTimeMillis()),
        )
    }

    /**
     * getString throws JSONException when id or name is missing, which fails the restore
     * transaction.
     */
    internal fun JSONObject.toCollection() =
        CollectionEntity(
            id = getString("id"),
            parentId = optString("parentId").ifBlank { null },
            name = getString("name"),
            sortOrder = optInt("sortOrder", 0),
            createdAt = optLong("createdAt", System.currentTimeMillis()),
            updatedAt = optLong("updatedAt", System.currentTimeMillis()),
        )

    /**
     * id, name and markdown are required through getString; builtIn defaults to false.
     */
    internal fun JSONObject.toNoteTemplate() =
        NoteTemplateEntity(
            id = getString("id"),
            name = getString("name"),
            markdown = getString("markdown"),
            builtIn = optBoolean("builtIn", false),
            createdAt = optLong("createdAt", System.currentTimeMillis()),
            updatedAt = optLong("updatedAt", System.currentTimeMillis()),
        )

    /**
     * A missing id or publicationId throws; a missing title gets a default and a missing markdown
     * becomes empty.
     */
    internal fun JSONObject.toPublicationNote() =
        PublicationNoteEntity(
            id = getString("id"),
            publicationId = getString("publicationId"),
            templateId = optString("templateId").ifBlank { null },
            title = optString("title", "未命名笔记"),
            markdown = optString("markdown"),
            createdAt = optLong("createdAt", System.currentTimeMillis()),
            updatedAt = optLong("updatedAt", System.currentTimeMillis()),
        )

    /**
     * id and noteId are required, while heading, guidance, content and sortOrder fall back to
     * defaults.
     */
    internal fun JSONObject.toPublicationNoteField() =
        PublicationNoteFieldEntity(
            id = getString("id"),
            noteId = getString("noteId"),
            heading = optString("heading", "笔记"),
            guidance = optString("guidance"),
            content = optString("content"),
            sortOrder = optInt("sortOrder", 0),
            updatedAt = optLong("updatedAt", System.currentTimeMillis()),
        )

    /**
     * One ## section of a template: its heading text and the trimmed lines under it, which become
     * the field's guidance.
     */
    private data class TemplateSection(
        val heading: String,
        val guidance: String
    )

    // Unknown annotation types fall back to PAGE_NOTE; a blank note becomes null.
    internal fun JSONObject.toAnnotation(): AnnotationEntity {
        return AnnotationEntity(
            id = getString("id"),
            publicationId = getString("publicationId"),
            pageIndex = optInt("pageIndex", 0),
            type = runCatching { AnnotationType.valueOf(optString("type", "PAGE_NOTE")) }.getOrDefault(AnnotationType.PAGE_NOTE),
            noteText = optString("noteText").ifBlank { null },
            colorKey = optString("colorKey", "yellow"),
            createdAt = optLong("createdAt", System.currentTimeMillis())
        )
    }

    /**
     * Lines before the first ## heading, such as the # title line, are dropped. ### lines do not
     * start a section, because the regex needs whitespace right after ##. Example: each built-in
     * template gives one field per ## section, with its bullet lines as guidance.
     */
    private fun parseTemplateSections(markdown: String): List<TemplateSection> {
        val sections = mutableListOf<TemplateSection>()
        var currentHeading: String? = null
        val currentLines = mutableListOf<String>()
        markdown.lineSequence().forEach { line ->
            val match = Regex("^##\\s+(.+)$").find(line)
            if (match != null) {
                currentHeading?.let { heading -> sections += TemplateSection(heading, currentLines.joinToString("\n").trim()) }
                currentHeading = match.groupValues[1]
                currentLines.clear()
            } else if (currentHeading != null) {
                currentLines += line
            }
        }
        currentHeading?.let { sections += TemplateSection(it, currentLines.joinToString("\n").trim()) }
        // Markdown without any ## heading still gives one section under a default heading, holding
        // the whole trimmed text.
        return sections.ifEmpty { listOf(TemplateSection("笔记", markdown.trim())) }
    }

    private fun renderTemplate(markdown: String, publication: PublicationEntity): String {
        // Every occurrence of the title placeholder is replaced with the publication's title; the
        // rest of the template is kept as is.
        return markdown.replace("[输入文献标题]", publication.title)
    }

    private fun safeFileName(value: String): String {
        // Replaces characters that file systems commonly reject with underscores, keeps the first
        // 60 characters and falls back to untitled when blank. Example: A/B: C gives A_B_ C.
        return value.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(60).ifBlank { "untitled" }
    }

    private fun String.bibEscape(): String {
        // Escapes braces with a backslash so they cannot close the surrounding {value} in exported
        // BibTeX.
        return replace("{", "\\{").replace("}", "\\}")
    }

    /**
     * The built-in template ids are fixed strings, so these templates keep the same identity
     * across seeding, edits and backups.
     */
    private companion object {
        private const val PREFS_READER = "reader_settings"
        const val BUILTIN_AI_ENGINEERING_ID = "builtin-ai-engineering"
        const val BUILTIN_ACADEMIC_READING_ID = "builtin-academic-reading"

        /**
         * Starts with a # heading holding the title placeholder that renderTemplate fills. The ##
         * sections below it become note fields through parseTemplateSections, and trimIndent
         * removes the shared indentation.
         */
        val AI_ENGINEERING_TEMPLATE = """
            # 📄 [输入文献标题]

            ## 📌 1. 元数据 (Metadata)
            - **作者 & 年份：** 
            - **期刊/来源：** 
            - **标签/关键词：** #AI+工程管理 #具体技术(如机器学习/数字孪生) #具体场景(如进度/质量/风险)
            - **关联我的课题：** ⭐️⭐️⭐️⭐️⭐️ (1-5星打分，对毕设的参考价值)

            ## 🎯 2. 核心总结 (TL;DR)
            - **一句话总结：** 本文使用【填写具体的AI/ML技术】解决了【填写工程管理中的具体环节】中的【填写核心痛点】问题。

            ## 🔍 3. 传统痛点 vs AI解决方案 (Scenarios)
            | 传统工程管理痛点 | 对应的AI解决方案/应用场景 |
            | :--- | :--- |
            | (例：人工巡检效率低、易漏检) | (例：基于边缘计算的计算机视觉(CV)实时识别) |
            | (例：遇到突发情况翻找图纸规程慢) | (例：基于LLM和RAG技术的专属大模型知识库) |

            ## 🛠️ 4. 技术路径与数据基础 (Methodology)
            - **数据来源：** 模型的训练数据是从哪里来的？(如：传感器物联数据、施工日志文本、无人机图像、BIM模型等)
            - **核心算法/模型：** 使用了什么具体技术？(如：随机森林(RF)、支持向量机(SVM)、图神经网络(GNN)、深度强化学习(DRL)等)
            - **为什么用这个算法：** (简述作者选择该算法的理由，如：为了解决非线性问题、为了提高黑箱模型的可解释性等)

            ## 🚧 5. 落地挑战与未来展望 (Challenges)
            *(注：重点关注文章讨论部分，这往往是提出新Idea的宝库)*
            - **数据层面：** (如：数据壁垒、多源异构数据难以融合、数据涉密可用不可见)
            - **算法层面：** (如：黑箱模型缺乏工程师信任、算力要求高无法在工地边缘端部署)
            - **管理层面：** (如：缺乏统一的技术标准和体制机制)

            ## 💡 6. 对我的启发与切入点 (My Ideas)
            - **课题联想：** 这篇文章的方法能平移到我的“国际油气基础设施运维韧性”研究中吗？(例如：能否用它提到的贝叶斯网络来预测油气管道的灾后恢复时间？)
            - **下一步行动：** 
              - [ ] 去查阅文中提到的 xxx 算法的具体原理
              - [ ] 寻找是否有类似油气领域的开源数据集
        """.trimIndent()

        /**
         * Built the same way as the other built-in template; it has more ## sections, so each note
         * made from it gets more fields.
         */
        val ACADEMIC_READING_TEMPLATE = """
            # 📄 [输入文献标题]

            ## 📌 A. 基础元数据 (Metadata)
            - **作者 & 年份：** 
            - **期刊/会议：** (附上期刊影响因子/中科院分区更佳)
            - **DOI/链接：** 
            - **关键词：** #关键词1 #关键词2 #关键词3
            - **被引次数：** 
            - **课题关联度：** ⭐️⭐️⭐️⭐️⭐️ (1-5星)

            ## 🎯 B. 研究背景与科学问题 (Background & Research Question)
            - **宏观背景：** 这项研究在什么大背景下产生的？(例：建筑业数字化转型、气候变化带来的工程延误等)
            - **文献Gap (痛点)：** 现有研究有什么不足？作者提出了什么别人没解决的问题？
            - **核心科学问题：** 本文试图回答的1-2个核心问题是什么？

            ## 💡 C. 核心创新点 (Core Contributions)
            - **理论创新：** (是否提出了新框架、新指标？)
            - **方法创新：** (是否改进了某种算法？如：将传统网络计划与强化学习结合)
            - **数据/应用创新：** (是否使用了新的数据集？如：某国实际工程缺陷大样本数据)

            ## 🛠️ D. 研究方法与技术路线 (Methodology)
            - **研究对象/样本：** 数据集是什么？规模多大？(例：1015个工程项目的499种缺陷数据)
            - **变量定义：** 
              - 输入变量 (自变量/特征)：
              - 输出变量 (因变量/预测目标)：
            - **核心算法/模型：** (例：多层感知机 MLP、支持向量机 SVM、大语言模型 LLM)
            - **评估指标：** 用什么指标衡量模型好坏？(例：准确率 Accuracy、F1分数、RMSE、R²等)

            ## 📊 E. 核心结果与发现 (Key Findings)
            - **发现 1：** (最重要的模型表现或统计结果)
            - **发现 2：** (不同模型或方法对比的结论)
            - **发现 3：** (作者通过数据得出的管理学或工程学洞见)

            ## 🚧 F. 局限性与未来展望 (Limitations & Future Work)
            *(注：这对寻找你自己的创新点极其重要)*
            - **数据局限：** (例：数据仅来源于单一地区，缺乏跨区域泛化性)
            - **方法局限：** (例：模型属于黑箱，缺乏可解释性；或者分类过于粗糙)
            - **作者建议的未来方向：** (作者在结论中呼吁的未来研究方向是什么？)

            ## 🧠 G. 批判性思考 (Critical Thinking)
            - **逻辑与假设合理性：** 作者的前提假设在现实中成立吗？
            - **指标科学性：** 作者用来评估模型好坏的指标是否足以说明问题？
            - **横向对比：** 与我读过的其他同类文献相比，这篇文章的方法真的更优吗？优势在哪里？

            ## 🚀 H. 对我课题的借鉴与转化 (Actionable Insights for My Research)
            - **痛点共鸣：** 本文解决的问题，在我的“国际油气基础设施运维韧性”研究中存在吗？
            - **方法平移/降维打击：** 本文的算法/框架，能否套用到我的场景和数据上？
            - **寻找我的Idea (填补Gap)：** 本文的“局限性”，能否作为我下一篇论文的“创新点”？

            ## 📚 I. 待追踪文献与扩展 (Follow-up)
            - **重点参考文献追踪：** (记录文中频繁引用、对我也有用的 1-2 篇核心前置文献的作者和年份)
            - **需要学习的技能：** (例：作者开源了代码，我需要去 Github 下载并学习相关的 Python 库)
        """.trimIndent()
    }
}
