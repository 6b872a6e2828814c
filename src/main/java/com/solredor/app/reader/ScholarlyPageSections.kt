/*
 * The sections found on a page, plus how many blocks were excluded.
 */
package com.solredor.app.reader

data class ScholarlyPageSections(
    val sections: List<ScholarlyPageSection>,
    val excludedBlockCount: Int,
)
