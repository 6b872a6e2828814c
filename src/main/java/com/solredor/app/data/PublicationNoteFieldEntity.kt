/*
 * Room row for one headed section of a note, with guidance and content that starts empty, placed
 * by sortOrder.
 */
package com.solredor.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index serves the per-note sorted reads.
 */
@Entity(
    tableName = "publication_note_fields",
    indices = [Index("noteId"), Index(value = ["noteId", "sortOrder"])],
)
data class PublicationNoteFieldEntity(
    @PrimaryKey val id: String,
    val noteId: String,
    val heading: String,
    val guidance: String,
    val content: String = "",
    val sortOrder: Int,
    val updatedAt: Long = System.currentTimeMillis(),
)
