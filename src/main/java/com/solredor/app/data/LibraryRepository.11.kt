package com.solredor.app.data

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONObject

// Library storage: reads and hashes PDF files, matches imported documents to stored records,
// and converts stored entities to and from JSON objects.
class LibraryRepository(
    private val publicationDao: PublicationDao,
    private val collectionDao: CollectionDao,
    private val annotationDao: AnnotationDao,
    private val noteTemplateDao: NoteTemplateDao,
    private val publicationNoteDao: PublicationNoteDao,
    private val publicationNoteFieldDao: PublicationNoteFieldDao,
    private val progressDao: ReadingProgressDao,
    private val externalMetadataDao: ExternalMetadataDao,
) {
    // ---------- files and matching ----------

    private fun getPdfPageCount(file: File): Int {
        // Both the renderer and the descriptor are closed even when PdfRenderer throws on a file
        // it cannot parse.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
            PdfRenderer(pfd).use { it.pageCount }
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream. The buffer is never empty, so 0 does not occur
                // mid-file.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte is printed as two lowercase hex digits with a leading zero, giving 64
        // characters. This is the form toPublication accepts.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun normalizeDoi(value: String): String? {
        val normalized = value.trim()
            .lowercase(Locale.ROOT)
            .removePrefix("doi:")
            .removePrefix("https://doi.org/")
            .removePrefix("http://doi.org/")
        return normalized.ifBlank { null }
    }

    private fun stamp(): String {
        // A new formatter is created per call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII, and the device's default time zone applies.
        val fmt = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
        return fmt.format(Date())
    }

    /**
     * Only records that still have no local file are candidates, and the first match in
     * allForMatching order wins. The record's own displayName is passed as the hint.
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
        val candidate = normalizeForMatch(candidateName)
        val hintName = normalizeForMatch(hint.orEmpty())
        val title = normalizeForMatch(item.title)
        val displayName = normalizeForMatch(item.displayName.orEmpty())

        // Both sides must be non-blank, because startsWith("") is always true and an empty name
        // would match every record.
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
     * For example, "papers/Deep-Learning_2020.pdf" becomes "deeplearning2020". Unicode letters and
     * digits are kept, so non-Latin titles still compare.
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
        // Null values are left out instead of written as JSON null. Readers rely on opt* defaults
        // and on has() for absent keys.
        if (value != null) put(name, value)
        return this
    }

    private fun publicationJson(item: PublicationEntity): JSONObject {
        return JSONObject().apply {
            put("id", item.id)
            put("title", item.title)
            put("authors", item.authors)
            putIfNotNull("year", item.year)
            putIfNotNull("journal", item.journal)
            putIfNotNull("doi", item.doi)
            // The enum is stored by constant name. Renaming a constant makes older exports import
            // as UNREAD.
            put("status", item.readingStatus.name)
            put("favorite", item.favorite)
            putIfNotNull("collectionId", item.collectionId)
            // This path is written for reference only. Import rebuilds it from sha256.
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
            // The type is stored by constant name, so renaming a constant changes what the export
            // contains.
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

    private fun ZipOutputStream.writeText(name: String, value: String) {
        // Text is stored as UTF-8, matching what entryText's reader expects by default.
        putNextEntry(ZipEntry(name))
        write(value.toByteArray(Charsets.UTF_8))
        closeEntry()
    }

    /**
     * A missing entry yields null instead of throwing, so optional files in an archive can be
     * absent.
     */
    private fun ZipFile.entryText(name: String): String? {
        val entry = getEntry(name) ?: return null
        return getInputStream(entry).bufferedReader().use { it.readText() }
    }

    private fun JSONObject.toPublication(): PublicationEntity {
        // Only a 64-character hex string is kept as the hash. Anything else becomes null rather
        // than producing a bad file path.
        val sha256 = optString("sha256").ifBlank { null }
            ?.takeIf { Regex("[0-9a-fA-F]{64}").matches(it) }
        // The stored localPath is ignored on import and rebuilt from the hash as documents/<first
        // two hex chars>/<hash>.pdf, so a hash starting "3f" lands in documents/3f/. Without a
        // valid hash the record has no local file.
        val localPath = sha256?.let { "documents/${it.take(2)}/$it.pdf" }
        // year and pageCount are null only when the key is absent. An unknown status name falls
        // back to UNREAD, and missing timestamps take the import time.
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

    private fun JSONObject.toCollection() =
        CollectionEntity(
            id = getString("id"),
            parentId = optString("parentId").ifBlank { null },
            name = getString("name"),
            sortOrder = optInt("sortOrder", 0),
            createdAt = optLong("createdAt", System.currentTimeMillis()),
            updatedAt = optLong("updatedAt", System.currentTimeMillis()),
        )

    private fun JSONObject.toNoteTemplate() =
        NoteTemplateEntity(
            id = getString("id"),
            name = getString("name"),
            markdown = getString("markdown"),
            builtIn = optBoolean("builtIn", false),
            createdAt = optLong("createdAt", System.currentTimeMillis()),
            updatedAt = optLong("updatedAt", System.currentTimeMillis()),
        )

    private fun JSONObject.toPublicationNote() =
        PublicationNoteEntity(
            id = getString("id"),
            publicationId = getString("publicationId"),
            templateId = optString("templateId").ifBlank { null },
            title = optString("title", "未命名笔记"),
            markdown = optString("markdown"),
            createdAt = optLong("createdAt", System.currentTimeMillis()),
            updatedAt = optLong("updatedAt", System.currentTimeMillis()),
        )

    private fun JSONObject.toPublicationNoteField() =
        PublicationNoteFieldEntity(
            id = getString("id"),
            noteId = getString("noteId"),
            heading = optString("heading", "笔记"),
            guidance = optString("guidance"),
            content = optString("content"),
            sortOrder = optInt("sortOrder", 0),
            updatedAt = optLong("updatedAt", System.currentTimeMillis()),
        )

}

data class ImportResult(
    val title: String? = null,
    val message: String,
    val imported: Int,
    val skipped: Int,
    val pdfOnly: Boolean = false,
)

data class ExternalImportResult(
    val title: String,
    val message: String,
)

data class MetadataEnrichmentResult(
    val enrichedCount: Int,
)

data class FolderImportResult(
    val message: String,
    val importedPdfs: Int,
    val linkedDocuments: Int,
    val skippedPdfs: Int,
)

data class WebDavBackupResult(
    val url: String,
    val message: String,
)
