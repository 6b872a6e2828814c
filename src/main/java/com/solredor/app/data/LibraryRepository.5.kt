package com.solredor.app.data

import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class LibraryRepository(
    private val db: AppDatabase
) {
    internal val publicationNoteDao = db.publicationNoteDao()
    internal val publicationNoteFieldDao = db.publicationNoteFieldDao()

    suspend fun savePublicationNote(
        id: String?,
        publicationId: String,
        title: String,
        markdown: String,
        templateId: String? = null
    ) {
        val cleanTitle = title.trim().ifBlank { "未命名笔记" }
        val cleanContent = markdown.trim()
        require(cleanContent.isNotBlank()) { "笔记内容不能为空" }
        val now = System.currentTimeMillis()
        if (id == null) {
            publicationNoteDao.insert(
                PublicationNoteEntity(
                    id = UUID.randomUUID().toString(),
                    publicationId = publicationId,
                    title = cleanTitle,
                    markdown = cleanContent,
                    noteTemplateId = templateId,
                    createdAt = now,
                    updatedAt = now
                )
            )
        } else {
            // The note is looked up only among this publication's notes, so an id from another
            // publication fails here. The copy keeps createdAt and noteTemplateId, and templateId
            // is ignored on update.
            val current = publicationNoteDao.observeForPublication(publicationId).first()
                .find { it.id == id } ?: error("找不到笔记")
            publicationNoteDao.update(current.copy(title = cleanTitle, markdown = cleanContent, updatedAt = now))
        }
    }

    suspend fun deletePublicationNote(id: String) {
        // Fields go before their note, so no field row is left pointing at a deleted note.
        publicationNoteFieldDao.deleteForNote(id)
        publicationNoteDao.delete(id)
    }

    suspend fun saveStructuredPublicationNote(noteId: String, title: String, contents: Map<String, String>) {
        val note = publicationNoteDao.get(noteId) ?: error("找不到笔记")
        val cleanTitle = title.trim()
        // A blank title keeps the stored one instead of a default.
        publicationNoteDao.update(note.copy(title = cleanTitle.ifBlank { note.title }, updatedAt = System.currentTimeMillis()))
        val fields = publicationNoteFieldDao.allForNote(noteId)
        for (field in fields) {
            // A field missing from contents is cleared to an empty string. Keys that match no
            // field are ignored.
            val value = contents[field.id] ?: ""
            publicationNoteFieldDao.update(field.copy(value = value, updatedAt = System.currentTimeMillis()))
        }
    }

    suspend fun importNoteTemplate(uri: Uri) {
        val markdown = readText(uri).trim()
        require(markdown.isNotBlank()) { "模板文件为空" }
        // Only the last extension is dropped: "paper.v2.md" becomes "paper.v2".
        val name = queryDisplayName(uri)?.substringBeforeLast('.')?.takeIf { it.isNotBlank() } ?: "导入的笔记模板"
        saveNoteTemplate(id = null, name = name, markdown = markdown)
    }

    suspend fun importPublicationNote(publicationId: String, uri: Uri) {
        val markdown = readText(uri).trim()
        require(markdown.isNotBlank()) { "笔记文件为空" }
        val name = queryDisplayName(uri)?.substringBeforeLast('.')?.takeIf { it.isNotBlank() } ?: "导入的笔记"
        savePublicationNote(id = null, publicationId = publicationId, title = name, markdown = markdown)
    }

    suspend fun exportNoteTemplate(template: NoteTemplateEntity): File = withContext(Dispatchers.IO) {
        exportText("template-${safeFileName(template.name)}-${stamp()}.md", template.markdown)
    }

}
