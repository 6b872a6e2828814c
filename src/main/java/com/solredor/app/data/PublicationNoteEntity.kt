/*
 * Room table of notes on a publication, each with a title and markdown body and optionally tied to
 * a template.
 */
package com.solredor.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "publication_notes",
    indices = [Index("publicationId"), Index("templateId"), Index("updatedAt")],
)
/**
 * Both timestamps default to the time the object is built.
 */
data class PublicationNoteEntity(
    @PrimaryKey val id: String,
    val publicationId: String,
    val templateId: String? = null,
    val title: String,
    val markdown: String,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
