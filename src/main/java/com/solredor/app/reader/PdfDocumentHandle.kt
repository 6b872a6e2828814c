/*
 * Identifies an opened PDF by id and records its page count.
 */
package com.solredor.app.reader

data class PdfDocumentHandle(
    val id: String,
    val pageCount: Int,
)
