/*
 * One search hit: the page index and a text excerpt.
 */
package com.solredor.app.reader

data class PdfSearchResult(
    val pageIndex: Int,
    val excerpt: String,
)
