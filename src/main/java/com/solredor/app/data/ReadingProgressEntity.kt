/*
 * One saved reading position per publication: page, offset and zoom, defaulting to no offset and
 * zoom 1.
 */
package com.solredor.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "reading_progress")
data class ReadingProgressEntity(
    @PrimaryKey val publicationId: String,
    val pageIndex: Int,
    val offset: Float = 0f,
    val zoom: Float = 1f,
    val lastReadAt: Long = System.currentTimeMillis(),
)
