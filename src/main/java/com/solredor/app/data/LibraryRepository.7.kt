package com.solredor.app.data

import android.content.Context
import android.net.Uri
import java.util.Locale
import java.util.UUID

class LibraryRepository(
    private val context: Context,
    private val publicationDao: PublicationDao,
) {
    private suspend fun importBibtex(uri: Uri): ImportResult {
        val text = readText(uri)
        // Each entry's body runs from the comma after the citation key to the first line that
        // starts with "}". Only entries that were actually saved are counted.
        val count = Regex("@\\w+\\s*\\{[^,]+,(.*?)(?=\\n\\})", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)).findAll(text).count { entity ->
            val body = entity.groupValues[1]
            // Keys are lowercased, and a repeated field keeps its last value. A value ends at the
            // first closing brace or quote.
            val fields = Regex("(\\w+)\\s*=\\s*[\\{\"](.*?)[\\}\"]\\s*,?", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)).findAll(body).associate {
                it.groupValues[1].lowercase(Locale.ROOT) to it.groupValues[2].replace("\n", " ").trim()
            }
            // An entry without a title is skipped and not counted.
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

    private suspend fun saveImportedRecord(title: String, authors: String?, year: Int?, journal: String?, doi: String?, abstractText: String?, attachmentHint: String?): Boolean {
        val cleanDoi = normalizeDoi(doi ?: "")
        // Only records that already have a local file are candidates for an update.
        val existing = publicationDao.allForMatching().firstOrNull {
            it.localPath != null && matchesPublication(it, title, attachmentHint)
        }
        val base = existing ?: PublicationEntity(id = UUID.randomUUID().toString(), title = title.trim())
        // The revision goes up by one per save, for example 3 to 4; a new record starts at 1.
        val saved = base.copy(
            title = title.trim(),
            authors = authors.orEmpty(),
            year = year,
            publication = journal?.trim(),
            doi = cleanDoi,
            normalizedDoi = cleanDoi,
            abstract = abstractText?.trim(),
            displayName = existing?.displayName ?: attachmentHint?.substringAfterLast('/')?.takeIf { it.isNotBlank() },
            updatedAt = System.currentTimeMillis(),
            revision = (existing?.revision ?: 0L) + 1L
        )
        // Only a failing database write is reported as an unsuccessful import.
        return runCatching {
            if (existing == null) publicationDao.insert(saved) else publicationDao.update(saved)
        }.isSuccess
    }

    private fun readText(uri: Uri): String =
        context.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: error("无法读取所选文件")

    private fun detectImportFormat(uri: Uri, displayName: String): ImportFormat {
        val mime = (context.contentResolver.getType(uri).orEmpty()).lowercase(Locale.ROOT)
        // The name suffix checks are case-sensitive, while the MIME type is lowercased first.
        if (displayName.endsWith(".pdf") || mime == "application/pdf") return ImportFormat.PDF
        if (displayName.endsWith(".ris") || mime == "application/x-research-info-systems") return ImportFormat.RIS
        if (displayName.endsWith(".bib") || displayName.endsWith(".bibtex") || mime == "application/x-bibtex") return ImportFormat.BIBTEX
        // Neither the name nor the MIME type is conclusive, so sniff the start of the content.
        val sample = context.contentResolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArray(32 * 1024)
            // A single read looks at no more than the first 32 KiB, and it may return less.
            val read = input.read(buffer)
            if (read <= 0) "" else String(buffer, 0, read, Charsets.UTF_8)
        }.orEmpty().trimStart('\uFEFF', ' ', '\t', '\r', '\n')
        return when {
            sample.startsWith("%PDF-") -> ImportFormat.PDF
            // RIS is detected by a "TY  -" tag at the start of any line in the sample.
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
}
