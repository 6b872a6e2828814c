package com.solredor.app.data

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LibraryRepository(
    private val context: Context,
    private val settings: AppSettingsRepository,
    private val attachmentVault: AttachmentVault,
    private val publicationDao: PublicationDao,
    private val quoteDao: QuoteDao,
    private val noteDao: ZoteroNoteDao,
    private val publicationNoteFieldDao: PublicationNoteFieldDao,
    private val annotationDao: PdfAnnotationDao,
    private val collectionDao: CollectionDao,
    private val ftsDao: FtsDao,
    private val sourceLinkDao: SourceLinkDao,
    private val vectorDao: VectorChunkDao,
    private val projectDao: ProjectDao,
    private val markdownNoteDao: MarkdownNoteDao,
    private val parser: ScholarParser,
    private val mergeRules: MergeRules,
    incomingMergeStrategy: IncomingMergeStrategy,
    httpClient: HttpClient,
) {
    private val library = LocalLibrary(publicationDao, quoteDao, noteDao, publicationNoteFieldDao, markdownNoteDao, collectionDao, ftsDao, sourceLinkDao, annotationDao, vectorDao)

    private val extractor = PdfExtractor()

    suspend fun exportPublicationNote(note: PublicationNoteEntity): File = withContext(Dispatchers.IO) {
        val fields = publicationNoteFieldDao.allForNote(note.id)
        // A note with no fields is exported as its stored markdown, unchanged.
        val markdown = if (fields.isEmpty()) note.markdown else buildString {
            // The heading is the first "#" line of the stored markdown, or one built from the
            // title.
            val title = note.markdown.lineSequence().firstOrNull { it.startsWith("#") } ?: "# ${note.title}"
            appendLine(title)
            appendLine()
            fields.forEach { field ->
                appendLine("## ${field.heading}")
                field.guidance.takeIf { it.isNotBlank() }?.let { appendLine(it); appendLine() }
                appendLine("### 我的笔记")
                appendLine(field.content).appendLine()
            }
        }
        exportText("note-${safeFileName(note.title)}-${stamp()}.md", markdown)
    }

    suspend fun importPdf(uri: Uri, targetPublicationId: String? = null): ImportResult = withContext(Dispatchers.IO) {
        val extracted = extractor.extract(uri)

        val doiForMagnet = extracted.doi
        val fullName = extracted.title
        val displayName = fullName.ifBlank { nameFromGuid(doiForMagnet) }
        // Falls back to "library-import" when both title and DOI give no name. The name is capped
        // at 32 characters.
        val vault = attachmentVault.copy(uri, displayName.ifBlank { "library-import" }.take(32))
        val attachment = vault.entity
        val record = Publication(
            attachmentId = attachment.id,
            title = displayName.ifBlank { "Imported PDF ${stamp()}" }.take(200),
            abstractText = extracted.abstractText,
            publicationYear = extracted.year,
            authors = extracted.authors,
            doi = doiForMagnet,
            collectionPath = listOf("未归类"),
            isPdfImport = true,
            importSource = ImportSource.PDF,
            pdfStatus = if (extracted.text.isBlank()) PdfStatus.EXTRACTION_FAILED else PdfStatus.TEXT_LAYER,
            zoteroKey = generateZoteroKey(),
        )
        val vaultTarget = attachmentVault.prepareStore(attachment, vault.prepared, replaceExisting = false)
        library.saveCommitted(record, vaultTarget)
        ImportResult.Imported
    }

    suspend fun importUri(uri: Uri): ImportResult = withContext(Dispatchers.IO) {
        // A missing display name becomes an empty string and is lowercased before format
        // detection.
        val displayName = queryDisplayName(uri).orEmpty().lowercase()
        when (detectImportFormat(uri, displayName)) {
            ImportFormat.PDF -> importPdf(uri)
            ImportFormat.RIS -> importRis(uri)
            ImportFormat.BIBTEX -> importBibtex(uri)
            ImportFormat.UNSUPPORTED -> ImportResult.Failed("仅支持 PDF、RIS/TXT 和 BibTeX 文件")
        }
    }

    suspend fun attachPdf(publicationId: String, uri: Uri): ImportResult = importPdf(uri, targetPublicationId = publicationId)

    private suspend fun importRis(uri: Uri): ImportResult {
        val records = buildList {
            val fields = LinkedHashMap<String, MutableList<String>>()
            readText(uri).lineSequence().forEach { line ->
                if (line.length < 6 || line.substring(2, 6) != "  - ") return@forEach
                val tag = line.take(2)
                if (tag == "ER") {
                    // The map is copied before clear(), so the stored record keeps its fields. An
                    // ER with no fields before it adds nothing.
                    if (fields.isNotEmpty()) add(LinkedHashMap(fields))
                    fields.clear()
                } else fields.getOrPut(tag) { mutableListOf() } += line.drop(6).trim()
            }
            // A trailing record without an ER line still counts.
            if (fields.isNotEmpty()) add(LinkedHashMap(fields))
        }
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
        // The import fails only when no record was saved. Records without a title are not
        // reported.
        return if (imported.isEmpty()) ImportResult.Failed("RIS 中没有可导入的文献记录") else ImportResult.ImportedBatch(imported.size)
    }

}
