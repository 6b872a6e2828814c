/*
 * Room queries over the fields of a note, where each read returns them by sortOrder so callers get
 * headings in a stable sequence.
 */
package com.solredor.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PublicationNoteFieldDao {
    @Query("SELECT * FROM publication_note_fields WHERE noteId = :noteId ORDER BY sortOrder")
    fun observeForNote(noteId: String): Flow<List<PublicationNoteFieldEntity>>

    @Query("SELECT * FROM publication_note_fields WHERE noteId = :noteId ORDER BY sortOrder")
    suspend fun allForNote(noteId: String): List<PublicationNoteFieldEntity>

    @Query("SELECT * FROM publication_note_fields ORDER BY noteId, sortOrder")
    suspend fun all(): List<PublicationNoteFieldEntity>

    /**
     * REPLACE means a row whose id already exists is overwritten instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<PublicationNoteFieldEntity>)

    /**
     * An upsert like insertAll, so an unknown id is inserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(item: PublicationNoteFieldEntity)

    /**
     * Finds the notes through publication_notes, so it must run before those note rows are
     * deleted.
     */
    @Query(
        "DELETE FROM publication_note_fields WHERE noteId IN " +
            "(SELECT id FROM publication_notes WHERE publicationId = :publicationId)"
    )
    suspend fun deleteForPublication(publicationId: String)

    @Query("DELETE FROM publication_note_fields WHERE noteId = :noteId")
    suspend fun deleteForNote(noteId: String)
}
