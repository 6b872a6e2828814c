/*
 * Stores and reads the last reading position per publication, with at most one row each since
 * publicationId is the key.
 */
package com.solredor.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ReadingProgressDao {
    @Query("SELECT * FROM reading_progress")
    suspend fun all(): List<ReadingProgressEntity>

    /**
     * Returns null when the publication has no saved position yet.
     */
    @Query("SELECT * FROM reading_progress WHERE publicationId = :publicationId")
    suspend fun get(publicationId: String): ReadingProgressEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(item: ReadingProgressEntity)

    @Query("DELETE FROM reading_progress WHERE publicationId = :publicationId")
    suspend fun delete(publicationId: String)
}
