/*
 * Outcome of one import: a publication imported, linked or found duplicate, a batch count, or a
 * failure message.
 */
package com.solredor.app.data

sealed interface ImportResult {
    data class Imported(val publication: PublicationEntity) : ImportResult
    data class Linked(val publication: PublicationEntity) : ImportResult
    data class Duplicate(val publication: PublicationEntity) : ImportResult
    data class ImportedBatch(val count: Int) : ImportResult
    data class Failed(val message: String) : ImportResult
}
