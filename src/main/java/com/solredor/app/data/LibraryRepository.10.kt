package com.solredor.app.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.room.withTransaction
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class LibraryRepository(
    private val context: Context,
    private val db: AppDatabase
) {

    suspend fun restoreBackup(uri: Uri): BackupRestoreResult = withContext(Dispatchers.IO) {
        val tempFile = copyBackupToTemp(uri)
        try {
            // ZipFile needs a real file, so the Uri content is first copied into the cache.
            ZipFile(tempFile).use { zip ->
                val manifest = zip.entryText("manifest.json")
                    ?: error("备份缺少 manifest.json")
                require(JSONObject(manifest).optString("format") == "solredor-backup") {
                    "这不是 SolreDor 备份文件"
                }
                val itemsJson = JSONArray(zip.entryText("library.json") ?: error("备份缺少 library.json"))
                // Only the manifest and library entries are required. Missing optional entries
                // restore as empty lists.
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
                        // Names need at least two characters for the shard folder, and letters or
                        // digits only, so '/' and '.' can never leave the documents directory.
                        if (fileName.length < 2 || !fileName.all(Char::isLetterOrDigit)) return@count false
                        // For example, "files/ab12.pdf" restores to documents/ab/ab12.pdf.
                        val destination = File(context.filesDir, "documents/${fileName.take(2)}/${fileName}.pdf")
                        // An existing file is kept as it is and is not counted as restored.
                        if (destination.exists()) return@count false
                        destination.parentFile?.mkdirs()
                        // Writing to a hidden temp file first means a partly copied PDF never
                        // appears under the final name.
                        val temp = File(destination.parentFile, ".${destination.name}.restore")
                        zip.getInputStream(entry).use { input ->
                            temp.outputStream().use { output -> input.copyTo(output) }
                        }
                        // If the rename fails, fall back to a copy and then remove the temp file.
                        if (!temp.renameTo(destination)) {
                            temp.copyTo(destination, overwrite = true)
                            temp.delete()
                        }
                        true
                    }

                // The counters are updated from inside the transaction.
                var itemsRestored = 0
                var collectionsRestored = 0
                // All rows are restored in one transaction, so a failure leaves no partial rows.
                // PDFs copied above stay on disk either way.
                db.withTransaction {
                    restoreBackupRows(
                        collectionsJson, templatesJson, itemsJson, annotationsJson,
                        progressJson, notesJson, noteFieldsJson,
                        onItemRestored = { itemsRestored++ },
                        onCollectionRestored = { collectionsRestored++ }
                    )
                }
                BackupRestoreResult(itemsRestored, collectionsRestored, filesRestored)
            }
        } finally {
            // The temporary copy is removed whether or not the restore succeeds.
            tempFile.delete()
        }
    }

    private fun exportText(fileName: String, text: String): File {
        val directory = File(context.cacheDir, "exports").apply { mkdirs() }
        return File(directory, fileName).apply { writeText(text, Charsets.UTF_8) }
    }

    private fun copyBackupToTemp(uri: Uri): File {
        val directory = File(context.cacheDir, "restore").apply { mkdirs() }
        val destination = File.createTempFile("restore-", ".solredor", directory)
        context.contentResolver.openInputStream(uri)?.use { input ->
            destination.outputStream().use { output -> input.copyTo(output) }
        } ?: error("无法读取备份文件")
        return destination
    }

    private fun queryDisplayName(uri: Uri): String? {
        return context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // Returns null when there is no row or the provider has no display-name column.
            if (cursor.moveToFirst() && column >= 0) cursor.getString(column) else null
        }
    }

}
