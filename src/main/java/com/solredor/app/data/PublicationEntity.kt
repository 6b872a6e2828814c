/*
 * Defines the Room row kept in the publications table, holding bibliographic fields, attached-file
 * details, reading state and bookkeeping timestamps; every field except id and title has a
 * default, so a row can be built from those two alone.
 */
package com.solredor.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index on collectionId lets lookups by collection avoid scanning the whole table; createdAt
 * and updatedAt take the clock reading when each instance is constructed, and revision starts at
 * 1.
 */
@Entity(tableName = "publications", indices = [Index("collectionId")])
data class PublicationEntity(
    @PrimaryKey val id: String,
    val type: String = "ARTICLE",
    val title: String,
    val subtitle: String? = null,
    val authors: String = "",
    val year: Int? = null,
    val journal: String? = null,
    val conference: String? = null,
    val volume: String? = null,
    val issue: String? = null,
    val pages: String? = null,
    val doi: String? = null,
    val normalizedDoi: String? = null,
    val pmid: String? = null,
    val isbn: String? = null,
    val issn: String? = null,
    val abstractText: String? = null,
    val publisher: String? = null,
    val url: String? = null,
    val language: String? = null,
    val note: String? = null,
    val readingStatus: ReadingStatus = ReadingStatus.UNREAD,
    val favorite: Boolean = false,
    val collectionId: String? = null,
    val localPath: String? = null,
    val displayName: String? = null,
    val sha256: String? = null,
    val fileSize: Long = 0,
    val pageCount: Int? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val deletedAt: Long? = null,
    val revision: Long = 1
)
