/*
 * Row model for the annotations table, keyed by id and tied to a publication and page. The
 * rectangle bounds and text fields are optional. The second index serves lookups by publication
 * together with updatedAt.
 */
package com.solredor.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "annotations",
    indices = [Index("publicationId"), Index(value = ["publicationId", "updatedAt"])],
)
data class AnnotationEntity(
    @PrimaryKey val id: String,
    val publicationId: String,
    val pageIndex: Int,
    val type: AnnotationType,
    val left: Float? = null,
    val top: Float? = null,
    val right: Float? = null,
    val bottom: Float? = null,
    val selectedText: String? = null,
    val noteText: String? = null,
    val colorKey: String = "yellow",
    val rotation: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val deletedAt: Long? = null,
    val revision: Long = 1,
)
