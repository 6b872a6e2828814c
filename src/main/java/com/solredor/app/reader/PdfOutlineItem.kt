/*
 * An outline entry pointing at a page, with nested child entries (none by default).
 */
package com.solredor.app.reader

data class PdfOutlineItem(
    val title: String,
    val pageIndex: Int,
    val children: List<PdfOutlineItem> = emptyList(),
)
