package com.solredor.app.data

import java.util.UUID

class LibraryRepository(
    internal val noteTemplateDao: NoteTemplateDao,
    internal val publicationNoteDao: PublicationNoteDao,
    internal val publicationNoteFieldDao: PublicationNoteFieldDao
) {
    // Creates a note from the template for each publication that has none, and adds the template's
    // sections to existing notes that have no fields yet. Returns how many notes were filled.
    suspend fun applyTemplate(templateId: String, publications: List<PublicationEntity>): Int {
        // A missing template throws before any note or field is written.
        val template = noteTemplateDao.get(templateId)
            ?: throw IllegalStateException("找不到笔记模板")
        var appliedCount = 0
        for (publication in publications) {
            val existing = publicationNoteDao.findForTemplate(publication.id, template.id)
            if (existing == null) {
                val noteId = UUID.randomUUID().toString()
                publicationNoteDao.insert(
                    PublicationNoteEntity(
                        id = noteId,
                        publicationId = publication.id,
                        templateId = template.id,
                        templateName = template.name,
                        markdown = renderTemplate(template.markdown, publication)
                    )
                )
                // Fields are parsed from the raw template markdown, not from the rendered note
                // text.
                insertFields(noteId, template.markdown)
                appliedCount++
            } else if (publicationNoteFieldDao.allForNote(existing.id).isEmpty()) {
                // An existing note with no fields gets the template's sections, while notes that
                // already have fields are left unchanged and not counted.
                insertFields(existing.id, template.markdown)
                appliedCount++
            }
        }
        // An empty publications list returns 0.
        return appliedCount
    }

    /**
     * Each section's index becomes its sortOrder, so fields keep the template's order starting at
     * 0.
     */
    private suspend fun insertFields(noteId: String, markdown: String) {
        val sections = parseTemplateSections(markdown)
        publicationNoteFieldDao.insertAll(
            sections.mapIndexed { index, section ->
                PublicationNoteFieldEntity(
                    id = UUID.randomUUID().toString(),
                    noteId = noteId,
                    heading = section.heading,
                    prompt = section.guidance,
                    sortOrder = index
                )
            }
        )
    }
}
