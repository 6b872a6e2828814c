/*
 * Pairs a page's scholarly sections with whether the page had a text layer.
 */
package com.solredor.app.reader

internal data class EmbeddedTranslationSections(
    val hasTextLayer: Boolean,
    val content: ScholarlyPageSections,
)
