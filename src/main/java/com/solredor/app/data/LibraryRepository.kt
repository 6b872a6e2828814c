package com.solredor.app.data

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID

class LibraryRepository {
    /**
     * Runs on the IO dispatcher; every failure, including a thrown exception, is returned as
     * ImportResult.Failed rather than propagated.
     */
    suspend fun importPdf(targetPublicationId: String?, uri: Uri): ImportResult = withContext(Dispatchers.IO) {
        try {
            val target = targetPublicationId?.let {
                // An unknown target id aborts before any file is copied.
                publicationDao.get(it) ?: return@withContext ImportResult.Failed("找不到要关联的文献")
            }
            val temp = File(context.filesDir, "temp").apply { mkdirs() }
            val tempFile = File.createTempFile("import-", ".pdf", temp)
            context.contentResolver.openInputStream(uri)?.use { input ->
                tempFile.outputStream().use(input::copyTo)
            } ?: return@withContext ImportResult.Failed("无法读取所选文件")
            val sha = sha256(tempFile)
            publicationDao.findBySha256(sha)?.let {
                // The same file already exists: attach it to the requested publication if that is another one
                if (target != null && it.id != target.id) {
                    val sourceName = queryDisplayName(uri) ?: it.displayName
                    val linked = target.copy(
                        localPath = it.localPath, displayName = sourceName, sha256 = it.sha256,
                        fileSize = it.fileSize, pageCount = it.pageCount, updatedAt = System.currentTimeMillis()
                    )
                    publicationDao.update(linked)
                    tempFile.delete()
                    return@withContext ImportResult.Linked(linked)
                }
                tempFile.delete()
                return@withContext ImportResult.Duplicate(it)
            }
            // Stored files are grouped in folders named after the first two hash characters
            val shard = File(context.filesDir, "documents/${sha.take(2)}").apply { mkdirs() }
            val stored = File(shard, "$sha.pdf")
            // Files are named by their hash, so an existing stored file already holds identical
            // bytes and the new copy is dropped.
            if (!stored.exists()) {
                // A rename fails across filesystems, so the file is copied and the temp removed;
                // the temp file is always gone after this block.
                if (!tempFile.renameTo(stored)) {
                    tempFile.copyTo(stored, overwrite = true)
                    tempFile.delete()
                }
            } else tempFile.delete()
            // A page count that cannot be read becomes null instead of failing the import.
            val pages = runCatching { getPdfPageCount(stored) }.getOrNull()
            val now = System.currentTimeMillis()
            val fileName = queryDisplayName(uri) ?: "未命名 PDF"
            // "paper.pdf" gives the title "paper"; a name that is only ".pdf" falls back to the
            // default title.
            val defaultTitle = fileName.removeSuffix(".pdf").ifBlank { "未命名文献" }
            // An explicit target takes precedence over a metadata match; only when both are absent
            // is a new publication inserted.
            val match = target ?: findMetadataMatch(fileName)
            (match ?: PublicationEntity(UUID.randomUUID().toString(), title = defaultTitle, importedAt = now, updatedAt = now)).copy(
                localPath = stored.relativeTo(context.filesDir).path, displayName = fileName, sha256 = sha,
                fileSize = stored.length(), pageCount = pages, updatedAt = now
            ).let {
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

}
