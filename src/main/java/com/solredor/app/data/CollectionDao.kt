/*
 * Room access to the collections table: a live sorted list, single inserts and a count of children
 * under one parent.
 */
package com.solredor.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CollectionDao {
    /**
     * Sorts by sortOrder first, then by name ignoring case, so collections with equal sortOrder
     * appear alphabetically.
     */
    @Query("SELECT * FROM collections ORDER BY sortOrder ASC, name COLLATE NOCASE ASC")
    fun observeAll(): Flow<List<CollectionEntity>>

    /**
     * ABORT makes inserting an already existing id throw rather than replace the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(item: CollectionEntity)

    /**
     * SQL equality never matches NULL, so the second clause lets a null parentId count top-level
     * collections.
     */
    @Query(
        """
        SELECT COUNT(*)
        FROM collections
        WHERE (parentId = :parentId)
           OR (parentId IS NULL AND :parentId IS NULL)
        """
    )
    suspend fun childCount(parentId: String?): Int
}
