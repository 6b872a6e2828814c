/*
 * A classified text section; preview collapses whitespace, trims, and keeps at most 220
 * characters.
 */
package com.solredor.app.reader

data class ScholarlyPageSection(
    val id: String,
    val kind: ScholarlySectionKind,
    val text: String,
) {
    val preview: String
        get() = text.replace(Regex("\\s+"), " ").trim().take(220)
}
