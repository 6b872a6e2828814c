/*
 * Implements the reader's PDF operations on PDFBox-Android: opening, page rendering, page text,
 * outline and keyword search. open loads a document, stores it in a map under a random id and
 * returns a handle carrying that id and the page count. Each later call goes through withDocument,
 * which switches to the IO dispatcher, finds the document by the handle's id and runs the work
 * while holding the document's monitor; withPage adds a page-range check on top. close removes the
 * document from the map first and then closes it under the same monitor, so a call already running
 * finishes before the document closes, and any call made afterwards fails with "not open".
 */
package com.solredor.app.reader

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The reader's PdfEngine on PDFBox-Android. Documents are read through the content resolver and
 * stay open under their handle's id until close; a PDFBox document is not thread-safe, so each
 * call works on it under its lock. Page indexes are zero-based.
 */
class PdfBoxEngine(private val resolver: ContentResolver) : PdfEngine {
    /**
     * A concurrent map, because calls arrive on IO dispatcher threads and open, close and lookups
     * can overlap.
     */
    private val documents = ConcurrentHashMap<String, PDDocument>()

    override suspend fun open(uri: Uri): PdfDocumentHandle = withContext(Dispatchers.IO) {
        // openInputStream returning null makes error() throw IllegalStateException; use closes the
        // stream once PDDocument.load returns.
        val document = resolver.openInputStream(uri)?.use { PDDocument.load(it) } ?: error("Cannot read $uri")
        // Each open gets a fresh id, so opening the same uri twice gives two independent documents
        // that must each be closed.
        val id = UUID.randomUUID().toString()
        documents[id] = document
        PdfDocumentHandle(id, document.numberOfPages)
    }

    /** The page fits the asked size, centred and in its own proportions; the rest stays white. */
    override suspend fun renderPage(document: PdfDocumentHandle, pageIndex: Int, width: Int, height: Int): Bitmap =
        withPage(document, pageIndex) { pdf ->
            val page = pdf.getPage(pageIndex)
            // A rotation of 90 or 270 swaps the crop box's sides for fitting. For example, a
            // 612×792 page rotated 90 degrees is fitted as 792 wide and 612 tall.
            val turned = page.rotation % 180 != 0
            val pageWidth = if (turned) page.cropBox.height else page.cropBox.width
            val pageHeight = if (turned) page.cropBox.width else page.cropBox.height
            // This picks the smaller of the two ratios so the whole page fits. For a 1080×1527
            // target and a 612×792 page: 1080/612 ≈ 1.765 and 1527/792 ≈ 1.928, so the scale is
            // 1.765, giving an image about 1080×1398 with about 64 px of white above and below.
            val scale = minOf(width / pageWidth, height / pageHeight)
            // PDFBox treats scale 1 as 72 dpi, one pixel per point, so the scale above maps
            // crop-box points straight to target pixels.
            val image = PDFRenderer(pdf).renderImage(pageIndex, scale)
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap ->
                val canvas = Canvas(bitmap)
                canvas.drawColor(Color.WHITE)
                canvas.drawBitmap(image, (width - image.width) / 2f, (height - image.height) / 2f, null)
                // The intermediate render is recycled right after it is drawn, because only the
                // composed bitmap is returned.
                image.recycle()
            }
        }

    override suspend fun getPageText(document: PdfDocumentHandle, pageIndex: Int): String =
        withPage(document, pageIndex) { PdfTextExtractor.pageText(it, pageIndex) }

    /**
     * A document with no outline gives an empty list instead of null.
     */
    override suspend fun getOutline(document: PdfDocumentHandle): List<PdfOutlineItem> =
        withDocument(document) { pdf -> pdf.documentCatalog.documentOutline?.let { outline(pdf, it) }.orEmpty() }

    /** Each match of the keyword, ignoring case, with the text around it on one line. */
    override suspend fun search(document: PdfDocumentHandle, keyword: String): List<PdfSearchResult> =
        withDocument(document) { pdf ->
            val wanted = keyword.trim()
            // A blank or whitespace-only keyword returns at once without reading any page text.
            if (wanted.isEmpty()) return@withDocument emptyList()
            (0 until pdf.numberOfPages).flatMap { pageIndex ->
                val text = PdfTextExtractor.pageText(pdf, pageIndex).replace(WHITESPACE, " ")
                // Each later search starts at the end of the previous match, so matches never
                // overlap. For example, "aa" in "aaaa" is found at 0 and 2 only.
                generateSequence(text.indexOf(wanted, ignoreCase = true).takeIf { it >= 0 }) {
                    text.indexOf(wanted, it + wanted.length, ignoreCase = true).takeIf { next -> next >= 0 }
                }.map { start ->
                    val excerpt = text.substring(maxOf(0, start - EXCERPT_CONTEXT), minOf(text.length, start + wanted.length + EXCERPT_CONTEXT))
                    PdfSearchResult(pageIndex, excerpt.trim())
                }.toList()
            }
        }

    override suspend fun close(document: PdfDocumentHandle) = withContext(Dispatchers.IO) {
        // An unknown or already-closed id does nothing. Removing before locking makes new calls
        // fail while any running call still completes.
        documents.remove(document.id)?.let { pdf -> synchronized(pdf) { pdf.close() } }
        Unit
    }

    /** Outline entries in order; an entry that leads to no page of this document is left out. */
    private fun outline(pdf: PDDocument, node: PDOutlineNode): List<PdfOutlineItem> =
        node.children().mapNotNull { item ->
            val pageIndex = item.findDestinationPage(pdf)?.let { pdf.pages.indexOf(it) } ?: -1
            // A missing destination or a page not in this document both give -1, and dropping such
            // an entry also drops all of its children.
            if (pageIndex < 0) null else PdfOutlineItem(item.title.orEmpty(), pageIndex, outline(pdf, item))
        }

    private suspend fun <T> withDocument(document: PdfDocumentHandle, block: (PDDocument) -> T): T =
        withContext(Dispatchers.IO) {
            // Throws IllegalStateException for a handle that was never opened here or has already
            // been closed.
            val pdf = documents[document.id] ?: error("Document ${document.id} is not open")
            synchronized(pdf) { block(pdf) }
        }

    private suspend fun <T> withPage(document: PdfDocumentHandle, pageIndex: Int, block: (PDDocument) -> T): T =
        withDocument(document) { pdf ->
            if (pageIndex !in 0 until pdf.numberOfPages) throw IndexOutOfBoundsException("No page ${pageIndex + 1} of ${pdf.numberOfPages}")
            block(pdf)
        }

    private companion object {
        /**
         * The number of characters of context kept on each side of a search match.
         */
        const val EXCERPT_CONTEXT = 40
        val WHITESPACE = Regex("\\s+")
    }
}
