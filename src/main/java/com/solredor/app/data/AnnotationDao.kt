/*
 * Room data-access interface for the annotations table. observeForPublication returns a Flow that
 * emits again whenever the table changes. The other members are one-shot suspending reads, inserts
 * and deletes.
 */
package com.solredor.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AnnotationDao {
    @Query("SELECT * FROM annotations WHERE publicationId = :publicationId ORDER BY pageIndex")
    fun observeForPublication(publicationId: String): Flow<List<AnnotationEntity>>

    @Query("SELECT * FROM annotations")
    suspend fun all(): List<AnnotationEntity>

    /**
     * REPLACE makes inserting an existing id overwrite that row, so this one call serves for both
     * create and update.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: AnnotationEntity)

    @Query("DELETE FROM annotations WHERE id = :id")
    suspend fun delete(id: String)

    @Query("DELETE FROM annotations WHERE publicationId = :publicationId")
    suspend fun deleteForPublication(publicationId: String)
}
