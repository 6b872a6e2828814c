package com.solredor.app.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class LibraryRepository(
    private val context: Context,
    private val publicationNoteDao: PublicationNoteDao,
    private val publicationNoteFieldDao: PublicationNoteFieldDao,
    private val annotationDao: AnnotationDao,
    private val progressDao: ReadingProgressDao
) {
    suspend fun exportAnnotationsMarkdown(items: List<PublicationEntity>): File = withContext(Dispatchers.IO) {
        exportAnnotationsMarkdownFiles(items, this@LibraryRepository)
    }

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
        // Closing the stream in use writes the archive's central directory before the file is
        // returned.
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
            zip.writeText("manifest.json", manifest.toString(2))
            zip.writeText("library.json", JSONArray(libraryItems.map { publicationJson(it) }).toString())
            zip.writeText("collections.json", JSONArray(collectionItems.map { collectionJson(it) }).toString())
            zip.writeText("note_templates.json", JSONArray(noteTemplateItems.map { noteTemplateJson(it) }).toString())
            zip.writeText("publication_notes.json", JSONArray(publicationNoteItems.map { publicationNoteJson(it) }).toString())
            zip.writeText("publication_note_fields.json", JSONArray(publicationNoteFieldItems.map { publicationNoteFieldJson(it) }).toString())
            zip.writeText("annotations.json", JSONArray(annotationItems.map { annotationJson(it) }).toString())
            zip.writeText("reading_progress.json", JSONArray(progressItems.map { progressJson(it) }).toString())
            val checksums = JSONObject()
            // Items without a local file are skipped here but still appear in library.json.
            libraryItems.forEach { item ->
                val file = localFile(item) ?: return@forEach
                // Entries are named by file name alone, and ZipOutputStream throws on a second
                // entry with the same name.
                zip.putNextEntry(ZipEntry("files/${file.name}"))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
                // The checksum key matches the entry name, so each bundled file can be checked
                // against it.
                checksums.put("files/${file.name}", sha256(file))
            }
            zip.writeText("checksums.json", checksums.toString())
        }
        backup
    }

    suspend fun previewBackup(uri: Uri): BackupPreview = withContext(Dispatchers.IO) {
        // ZipFile needs a local file to read from, so the content URI is copied out first.
        val incoming = copyBackupToTemp(uri)
        try {
            ZipFile(incoming).use { zip ->
                val manifest = JSONObject(zip.entryText("manifest.json") ?: error("备份缺少 manifest.json"))
                require(manifest.optString("format") == "solredor-backup") { "这不是 SolreDor 备份文件" }
                val library = JSONArray(zip.entryText("library.json") ?: error("备份缺少 library.json"))
                // Only the manifest and library.json are required; a missing annotations.json
                // counts as zero annotations.
                val annotations = JSONArray(zip.entryText("annotations.json") ?: "[]")
                // The bundled file count comes from the archive entries rather than the manifest,
                // and directory entries are excluded.
                val bundledFileCount = zip.entries().asSequence()
                    .count { !it.isDirectory && it.name.startsWith("files/") }
                // A missing createdAt becomes 0 and a missing appVersion becomes a placeholder
                // label instead of failing.
                BackupPreview(
                    uri = uri,
                    createdAt = manifest.optLong("createdAt", 0L),
                    publicationCount = library.length(),
                    annotationCount = annotations.length(),
                    bundledFileCount = bundledFileCount,
                    appVersion = manifest.optString("appVersion", "未知版本")
                )
            }
        } finally {
            // The temporary copy is deleted whether reading succeeds or throws, so failed previews
            // leave nothing behind.
            incoming.delete()
        }
    }
}
