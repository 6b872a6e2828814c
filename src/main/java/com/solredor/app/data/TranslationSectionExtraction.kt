/*
 * Page sections extracted for translation, with a flag for whether OCR produced them.
 */
package com.solredor.app.data

import com.solredor.app.reader.ScholarlyPageSections

data class TranslationSectionExtraction(
    val content: ScholarlyPageSections,
    val usedOcr: Boolean,
)
