package com.solredor.app.data

import android.content.Context
import androidx.room.withTransaction
import com.solredor.app.reader.PdfPageOcr
import com.solredor.app.reader.PdfTextExtractor
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LibraryRepository(
    private val context: Context,
    private val db: AppDatabase,
    private val publicationDao: PublicationDao,
    private val annotationDao: AnnotationDao,
    private val progressDao: ReadingProgressDao,
) {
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
        // A blank title keeps the old one, a non-numeric year becomes null, and every save bumps
        // revision by one.
        publicationDao.update(
            original.copy(
                title = title.trim().ifBlank { original.title },
                authors = authors.trim(),
                year = year.trim().toIntOrNull(),
                journal = journal.trim().takeIf { it.isNotBlank() },
                doi = normalizedDoi,
                normalizedDoi = normalizedDoi,
                notes = note.trim().takeIf { it.isNotBlank() },
                updatedAt = System.currentTimeMillis(),
                revision = original.revision + 1,
            ),
        )
    }

    suspend fun saveProgress(publicationId: String, pageIndex: Int, zoom: Float) {
        progressDao.save(
            ReadingProgressEntity(
                publicationId = publicationId,
                pageIndex = pageIndex,
                zoom = zoom,
            ),
        )
        // Any saved position marks the publication as being read.
        publicationDao.setStatus(publicationId, ReadingStatus.READING, System.currentTimeMillis())
    }

    suspend fun loadProgress(publicationId: String): ReadingProgressEntity? = progressDao.get(publicationId)

    suspend fun addPageNote(publicationId: String, pageIndex: Int, text: String, bookmark: Boolean = false) {
        annotationDao.insert(
            AnnotationEntity(
                id = UUID.randomUUID().toString(),
                publicationId = publicationId,
                pageIndex = pageIndex,
                type = if (bookmark) AnnotationType.BOOKMARK else AnnotationType.PAGE_NOTE,
                noteText = text.trim().takeIf { it.isNotBlank() },
                color = if (bookmark) "purple" else "yellow",
            ),
        )
    }

    suspend fun deleteAnnotation(id: String) {
        annotationDao.delete(id)
    }

    suspend fun deletePublication(id: String, deletePdf: Boolean): Boolean = withContext(Dispatchers.IO) {
        val publication = publicationDao.get(id) ?: return@withContext false
        // Resolved before the rows are deleted, while the publication's path is still at hand.
        val localFile = localFile(publication)
        // The PDF is only removed when no other publication shares the same file.
        val shouldDeleteFile = deletePdf &&
            publication.sha256 != null &&
            publicationDao.countOtherAttachments(publication.sha256, id) == 0
        // Records go in one transaction, and the file is removed only after it commits, so a
        // failed delete never leaves rows pointing at a missing PDF.
        db.withTransaction {
            deletePublicationRecords(id)
        }
        if (shouldDeleteFile && localFile != null) {
            localFile.delete()
        }
        true
    }

    fun localFile(item: PublicationEntity): File? {
        val path = item.localPath ?: return null
        // Paths are relative to app storage; a file missing on disk gives null.
        return File(context.filesDir, path).takeIf { it.exists() }
    }

    suspend fun extractPageText(item: PublicationEntity, pageIndex: Int): String = withContext(Dispatchers.IO) {
        val file = localFile(item) ?: error("PDF file is unavailable")
        PdfTextExtractor.extractPage(file, pageIndex)
    }

    suspend fun extractPageTranslationSections(
        item: PublicationEntity,
        pageIndex: Int,
    ): TranslationSectionExtraction = withContext(Dispatchers.IO) {
        val file = localFile(item) ?: error("PDF file is unavailable")
        val embedded = PdfTextExtractor.extractEmbeddedTranslationSections(file, pageIndex)
        // A text layer with no sections falls through to OCR too; the flag is true only when OCR
        // produced the result.
        if (embedded.hasTextLayer && embedded.content.sections.isNotEmpty()) {
            return@withContext TranslationSectionExtraction(embedded.content, false)
        }

        val ocrText = PdfPageOcr.extractText(file, pageIndex)
        TranslationSectionExtraction(
            PdfTextExtractor.extractOcrTranslationSections(ocrText),
            true,
        )
    }

    suspend fun exportRis(items: List<PublicationEntity>): File = withContext(Dispatchers.IO) {
        val fileName = "solredor-${stamp()}.ris"
        val builder = StringBuilder()
        // An empty list still writes a file, just an empty one.
        items.forEach { item ->
            builder.appendLine("TY  - JOUR")
            builder.appendLine("TI  - ${item.title}")
            // Authors are semicolon-separated, so "Smith; ; Lee" gives two AU lines.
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
            builder.appendLine("ER  - ")
            builder.appendLine()
        }
        exportText(fileName, builder.toString())
    }

    suspend fun exportBibtex(items: List<PublicationEntity>): File = withContext(Dispatchers.IO) {
        val fileName = "solredor-${stamp()}.bib"
        val builder = StringBuilder()
        items.forEachIndexed { index, item ->
            builder.appendLine("@article{solredor${index + 1},")
            builder.appendLine("  title = {${bibEscape(item.title)}},")
            // Semicolons become BibTeX separators: "Smith; Lee" gives "Smith and Lee".
            item.authors.takeIf { it.isNotBlank() }?.let { builder.appendLine("  author = {${it.replace(";", " and")}},") }
            item.year?.let { builder.appendLine("  year = {$it},") }
            item.journal?.let { builder.appendLine("  journal = {${bibEscape(it)}},") }
            item.doi?.let { builder.appendLine("  doi = {$it},") }
            item.url?.let { builder.appendLine("  url = {${bibEscape(it)}},") }
            builder.appendLine("}")
            builder.appendLine()
        }
        exportText(fileName, builder.toString())
    }

}
