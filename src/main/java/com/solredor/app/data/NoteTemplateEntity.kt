/*
 * Room row for one note template in note_templates. Both timestamps default to the current time in
 * milliseconds when the object is built.
 */
package com.solredor.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "note_templates", indices = [Index("updatedAt")])
data class NoteTemplateEntity(
    @PrimaryKey val id: String,
    val name: String,
    val markdown: String,
    val builtIn: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
