/*
 * Room DAO for the publications table. The two Flow queries supply live lists, and the suspend
 * calls read single rows or all rows. The single-column UPDATEs stamp updatedAt with the value the
 * caller passes.
 */
package com.solredor.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PublicationDao {
    /**
     * Favorites come first because true is stored as 1, then the most recently updated rows. Room
     * re-emits whenever the table changes.
     */
    @Query("SELECT * FROM publications ORDER BY isFavorite DESC, updatedAt DESC")
    fun observeAll(): Flow<List<PublicationEntity>>

    @Query("SELECT * FROM publications WHERE id = :id")
    suspend fun get(id: String): PublicationEntity?

    @Query("SELECT * FROM publications WHERE sha256 = :sha256 LIMIT 1")
    suspend fun findBySha256(sha256: String): PublicationEntity?

    @Query("SELECT * FROM publications")
    suspend fun allForMatching(): List<PublicationEntity>

    /**
     * Counts the other rows with the same hash. A result of 0 means id is the only row holding
     * that sha256.
     */
    @Query("SELECT COUNT(*) FROM publications WHERE sha256 = :sha256 AND id != :id")
    suspend fun countOtherAttachments(sha256: String, id: String): Int

    /**
     * The query text is bound unchanged, so callers must add % wildcards themselves. Without them,
     * a column matches only if it equals the query exactly.
     */
    @Query(
        "SELECT * FROM publications WHERE title LIKE :query OR authors LIKE :query OR tags LIKE :query " +
            "OR year LIKE :query OR keywords LIKE :query OR doi LIKE :query OR abstract LIKE :query " +
            "ORDER BY isFavorite DESC, updatedAt DESC",
    )
    fun search(query: String): Flow<List<PublicationEntity>>

    /**
     * ABORT makes a duplicate id throw instead of replacing the existing row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(item: PublicationEntity)

    @Update
    suspend fun update(item: PublicationEntity)

    /**
     * Flips the flag in SQL without reading the row first. Any value other than 1 becomes 1.
     */
    @Query("UPDATE publications SET isFavorite = CASE WHEN isFavorite = 1 THEN 0 ELSE 1 END, updatedAt = :updatedAt WHERE id = :id")
    suspend fun toggleFavorite(id: String, updatedAt: Long)

    @Query("UPDATE publications SET readingStatus = :status, updatedAt = :updatedAt WHERE id = :id")
    suspend fun setStatus(id: String, status: ReadingStatus, updatedAt: Long)

    @Query("UPDATE publications SET collectionId = :collectionId, updatedAt = :updatedAt WHERE id = :id")
    suspend fun setCollection(id: String, collectionId: String?, updatedAt: Long)

    @Query("DELETE FROM publications WHERE id = :id")
    suspend fun delete(id: String)
}
