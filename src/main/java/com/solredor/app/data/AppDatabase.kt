/*
 * Room database declaration listing seven entity tables at schema version 4, with one DAO accessor
 * per table. Room generates the implementation, which SolreDorApplication builds together with its
 * migrations.
 */
package com.solredor.app.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [
        PublicationEntity::class,
        ReadingProgressEntity::class,
        AnnotationEntity::class,
        CollectionEntity::class,
        NoteTemplateEntity::class,
        PublicationNoteEntity::class,
        PublicationNoteFieldEntity::class,
    ],
    version = 4,
    exportSchema = false,
)
/**
 * DbConverters supplies mappings for non-primitive columns such as AnnotationType.
 */
@TypeConverters(DbConverters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun publications(): PublicationDao
    abstract fun readingProgress(): ReadingProgressDao
    abstract fun annotations(): AnnotationDao
    abstract fun collections(): CollectionDao
    abstract fun noteTemplates(): NoteTemplateDao
    abstract fun publicationNotes(): PublicationNoteDao
    abstract fun publicationNoteFields(): PublicationNoteFieldDao
}
