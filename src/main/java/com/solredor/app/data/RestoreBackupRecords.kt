/*
 * Copies rows from parsed backup JSON arrays into the library tables in a fixed order, so each
 * child row can be checked against its parent. Collections, templates and publications go first.
 * Annotations, reading progress and publication notes follow, and each needs a stored publication.
 * Note fields come last and need a stored note. Rows already stored are kept, and only new
 * publications and annotations are counted in the two IntRef holders the caller passes in.
 */
package com.solredor.app.data

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first
import org.json.JSONArray

// Restores backup rows; rows whose publication or note is not present are skipped.
internal suspend fun LibraryRepository.restoreBackupRecords(
    collectionsJson: JSONArray,
    noteTemplatesJson: JSONArray,
    publicationsJson: JSONArray,
    restoredPublications: Ref.IntRef,
    annotationsJson: JSONArray,
    restoredAnnotations: Ref.IntRef,
    progressJson: JSONArray,
    publicationNotesJson: JSONArray,
    publicationNoteFieldsJson: JSONArray
) {
    // The ids come from a single emission of the observed list, giving a snapshot of the
    // collections stored before this loop runs.
    val storedCollectionIds = collectionDao.observeAll().first().map { it.id }.toSet()
    for (index in 0 until collectionsJson.length()) {
        // Stored rows are skipped before inserting: inside the restore's transaction a failed
        // insert, even one caught by runCatching, rolls the whole restore back.
        if (collectionsJson.getJSONObject(index).optString("id") in storedCollectionIds) continue
        runCatching { collectionDao.insert(collectionsJson.getJSONObject(index).toCollection()) }
    }
    for (index in 0 until noteTemplatesJson.length()) {
        // A template whose key is already stored is left as it is, because this insert ignores the
        // conflict.
        runCatching { noteTemplateDao.insertIfMissing(noteTemplatesJson.getJSONObject(index).toNoteTemplate()) }
    }
    for (index in 0 until publicationsJson.length()) {
        val json = publicationsJson.getJSONObject(index)
        val id = json.optString("id")
        // A row without an id or with an id already stored is skipped, so this loop never
        // overwrites a publication. Only rows it inserts raise the restored count.
        if (id.isBlank() || publicationDao.get(id) != null) continue
        publicationDao.insert(json.toPublication())
        restoredPublications.element += 1
    }
    val storedAnnotationIds = annotationDao.all().map { it.id }.toSet()
    for (index in 0 until annotationsJson.length()) {
        val json = annotationsJson.getJSONObject(index)
        val publicationId = json.optString("publicationId")
        // Annotations are checked against publications already stored, so the publications loop
        // must run first; a row for a skipped or blank id, or one already stored, is not counted.
        if (publicationId.isBlank() || publicationDao.get(publicationId) == null || json.optString("id") in storedAnnotationIds) continue
        annotationDao.insert(json.toAnnotation())
        restoredAnnotations.element += 1
    }
    for (index in 0 until progressJson.length()) {
        val json = progressJson.getJSONObject(index)
        val publicationId = json.optString("publicationId")
        if (publicationId.isBlank() || publicationDao.get(publicationId) == null) continue
        // Missing fields fall back to page 0, zoom 1.0 and the current time. For example, a row
        // with only publicationId and pageIndex 12 is saved as page 12 at zoom 1.0f.
        progressDao.save(
            ReadingProgressEntity(
                publicationId = publicationId,
                pageIndex = json.optInt("pageIndex", 0),
                zoom = json.optDouble("zoom", 1.0).toFloat(),
                lastReadAt = json.optLong("lastReadAt", System.currentTimeMillis())
            )
        )
    }
    for (index in 0 until publicationNotesJson.length()) {
        val json = publicationNotesJson.getJSONObject(index)
        val publicationId = json.optString("publicationId")
        if (publicationId.isBlank() || publicationDao.get(publicationId) == null) continue
        // A note whose id is already stored is left unchanged.
        if (publicationNoteDao.get(json.optString("id")) == null) runCatching { publicationNoteDao.insert(json.toPublicationNote()) }
    }
    for (index in 0 until publicationNoteFieldsJson.length()) {
        val json = publicationNoteFieldsJson.getJSONObject(index)
        val noteId = json.optString("noteId")
        // Fields are attached only to notes stored by now, either before the restore or by the
        // loop above, so this loop must follow the notes loop.
        if (noteId.isBlank() || publicationNoteDao.get(noteId) == null) continue
        publicationNoteFieldDao.insertAll(listOf(json.toPublicationNoteField()))
    }
}
