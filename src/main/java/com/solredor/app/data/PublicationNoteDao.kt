/*
 * Declares the Room reads and writes for notes tied to a publication through publicationId, with
 * each note also findable by its own id or by publication and template together.
 */
package com.solredor.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PublicationNoteDao {
    /**
     * The Flow emits again whenever the table changes, listing the newest-updated notes first.
     */
    @Query("SELECT * FROM publication_notes WHERE publicationId = :publicationId ORDER BY updatedAt DESC")
    fun observeForPublication(publicationId: String): Flow<List<PublicationNoteEntity>>

    /**
     * Without ORDER BY, LIMIT 1 picks an unspecified row if several notes share both ids, and
     * yields null when none match.
     */
    @Query("SELECT * FROM publication_notes WHERE publicationId = :publicationId AND templateId = :templateId LIMIT 1")
    suspend fun findForTemplate(
        publicationId: String,
        templateId: String
    ): PublicationNoteEntity?

    @Query("SELECT * FROM publication_notes WHERE id = :id LIMIT 1")
    suspend fun get(id: String): PublicationNoteEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(item: PublicationNoteEntity)

    /**
     * Matches the row by primary key and changes nothing if no row has that key.
     */
    @Update
    suspend fun update(item: PublicationNoteEntity)

    @Query("DELETE FROM publication_notes WHERE id = :id")
    suspend fun delete(id: String)

    @Query("DELETE FROM publication_notes WHERE publicationId = :publicationId")
    suspend fun deleteForPublication(publicationId: String)

    @Query("SELECT * FROM publication_notes")
    suspend fun all(): List<PublicationNoteEntity>
}
