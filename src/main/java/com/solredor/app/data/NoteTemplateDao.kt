/*
 * Declares the Room queries for the note_templates table: a live list sorted by name ignoring
 * case, lookup and delete by id, and two inserts that differ in how they treat an existing key.
 */
package com.solredor.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface NoteTemplateDao {
    @Query("SELECT * FROM note_templates ORDER BY name COLLATE NOCASE")
    fun observeAll(): Flow<List<NoteTemplateEntity>>

    @Query("SELECT * FROM note_templates WHERE id = :id")
    suspend fun get(id: String): NoteTemplateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: NoteTemplateEntity)

    /**
     * Keeps the existing row when the key clashes, and Room then returns -1 instead of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfMissing(item: NoteTemplateEntity): Long

    @Update
    suspend fun update(item: NoteTemplateEntity)

    @Query("DELETE FROM note_templates WHERE id = :id")
    suspend fun delete(id: String)
}
