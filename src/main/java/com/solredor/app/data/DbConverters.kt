/*
 * Room converters that store ReadingStatus and AnnotationType as their constant names and pass
 * null through unchanged.
 */
package com.solredor.app.data

import androidx.room.TypeConverter

class DbConverters {
    @TypeConverter
    fun statusToString(value: ReadingStatus?): String? = value?.name

    @TypeConverter
    fun stringToStatus(value: String?): ReadingStatus? = value?.let(ReadingStatus::valueOf)

    @TypeConverter
    fun typeToString(value: AnnotationType?): String? = value?.name

    @TypeConverter
    fun stringToType(value: String?): AnnotationType? = value?.let(AnnotationType::valueOf)
}
