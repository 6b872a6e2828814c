package com.solredor.app.reader

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File

/**
 * Reads a page's text layer with PDFBox-Android; page indexes are zero-based.
 */
internal object PdfTextExtractor {
    /**
     * The file is opened and closed on every call.
     */
    fun extractPage(file: File, pageIndex: Int): String =
        PDDocument.load(file).use { pageText(it, pageIndex) }

    fun extractEmbeddedTranslationSections(file: File, pageIndex: Int): EmbeddedTranslationSections =
        PDDocument.load(file).use { document ->
            // A blank line between paragraphs gives the sectioner its blocks.
            val text = pageText(document, pageIndex, paragraphs = true)
            // Only neighbours that exist are kept, so the first page is compared with page 2
            // alone.
            val neighbours = listOf(pageIndex - 1, pageIndex + 1)
                .filter { it in 0 until document.numberOfPages }
                .flatMap { edgeLines(pageText(document, it)) }
            // Running headers and footers: an edge line of this page that a neighbouring page
            // repeats at its own top or bottom.
            val furniture = edgeLines(text).filter { it in neighbours }.toSet()
            // The first value is true only when the page has a non-blank text layer.
            EmbeddedTranslationSections(text.isNotBlank(), ScholarlyPageSectioner.section(text, furniture))
        }

    fun extractOcrTranslationSections(text: String): ScholarlyPageSections =
        ScholarlyPageSectioner.sectionOcrWithFallback(text)

    internal fun pageText(document: PDDocument, pageIndex: Int, paragraphs: Boolean = false): String =
        PDFTextStripper().apply {
            // PDFTextStripper pages are one-based and inclusive, so start = end = index + 1 reads
            // exactly one page.
            startPage = pageIndex + 1
            endPage = pageIndex + 1
            if (paragraphs) paragraphEnd = lineSeparator
        }.getText(document)

    /** The first and last non-blank lines, normalised with normalizeFurniture. */
    private fun edgeLines(text: String): List<String> =
        text.lines().filter { it.isNotBlank() }
            .let { listOfNotNull(it.firstOrNull(), it.lastOrNull()) }
            .map { ScholarlyPageSectioner.normalizeFurniture(it) }
            .filter { it.isNotBlank() }
}
