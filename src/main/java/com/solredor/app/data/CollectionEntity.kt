/*
 * Room row for one collection, nested by parentId (null at top level); the parentId index speeds
 * lookups of a parent's children.
 */
package com.solredor.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "collections",
    indices = [Index(value = ["parentId"])]
)
data class CollectionEntity(
    @PrimaryKey val id: String,
    val parentId: String? = null,
    val name: String,
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
