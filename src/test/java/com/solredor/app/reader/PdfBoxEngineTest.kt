/*
 * Builds an outlined three-page PDF with PdfBox and runs PdfBoxEngine through opening it, reading
 * its outline, searching, extracting text and rendering. The handle returned by open is passed to
 * every later call. The range and closed-handle errors are checked last, because close makes the
 * handle unusable.
 */
package com.solredor.app.reader

import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.solredor.app.SolreDorApplication
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Writes a 3-page PDF: each page a black block and two lines of text; the outline holds
 * Introduction (page 1), Methods (page 2) with Results (page 3) under it, and an entry with no page.
 */
internal fun writeOutlinedPdf(file: File) {
    // Each pair becomes one page, heading above body, so page indices follow this order.
    val texts = listOf(
        "Alpha" to "Introduction to the study.",
        "Beta" to "Methods are described here.",
        "Gamma" to "Results follow the method.",
    )
    PDDocument().use { doc ->
        val pages = texts.map { (heading, body) ->
            PDPage().also { page ->
                doc.addPage(page)
                PDPageContentStream(doc, page).use { stream ->
                    stream.addRect(50f, 50f, 200f, 100f)
                    // Fills the 200 by 100 point rectangle at (50, 50), measured from the page's
                    // bottom left; the render check looks for this block.
                    stream.fill()
                    listOf(heading to 700f, body to 680f).forEach { (line, y) ->
                        stream.beginText()
                        stream.setFont(PDType1Font.HELVETICA, 12f)
                        stream.newLineAtOffset(50f, y)
                        stream.showText(line)
                        stream.endText()
                    }
                }
            }
        }
        // An entry gets a destination only when a page is given, so "Cover note" has none, and
        // getOutline leaves it out.
        fun entry(title: String, page: PDPage?) = PDOutlineItem().apply { this.title = title; page?.let(::setDestination) }
        doc.documentCatalog.documentOutline = PDDocumentOutline().apply {
            addLast(entry("Introduction", pages[0]))
            addLast(entry("Methods", pages[1]).apply { addLast(entry("Results", pages[2])) })
            addLast(entry("Cover note", null))
        }
        doc.save(file)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfBoxEngineTest {
    private val app = ApplicationProvider.getApplicationContext<SolreDorApplication>()

    @Test
    fun readsPagesOutlineAndSearchAndRendersFittedPages() = runBlocking<Unit> {
        val file = File(app.cacheDir, "outlined.pdf").also(::writeOutlinedPdf)
        val engine = PdfBoxEngine(app.contentResolver)
        val handle = engine.open(Uri.fromFile(file))
        assertEquals(3, handle.pageCount)

        assertEquals(
            listOf(
                PdfOutlineItem("Introduction", 0),
                PdfOutlineItem("Methods", 1, listOf(PdfOutlineItem("Results", 2))),
            ),
            engine.getOutline(handle),
        )

        // Search ignores case and matches substrings, so "METHOD" hits "Methods" on page 1 and
        // "method." on page 2.
        val hits = engine.search(handle, "METHOD")
        assertEquals(listOf(1, 2), hits.map { it.pageIndex })
        // The excerpt joins the heading line and the body line with a space.
        assertEquals("Beta Methods are described here.", hits[0].excerpt)
        assertEquals(emptyList<PdfSearchResult>(), engine.search(handle, "zebra"))
        assertTrue(engine.getPageText(handle, 2).contains("Results follow"))

        // A letter page fitted into 200 x 300 at scale 200/612 and centred: its block sits 21 px lower.
        val bitmap = engine.renderPage(handle, 0, 200, 300)
        assertEquals(200 to 300, bitmap.width to bitmap.height)
        assertEquals(Color.WHITE, bitmap.getPixel(150, 150))
        // The scale is 200/612 ≈ 0.327, because 300/792 is larger; the block then covers about x
        // 16–82 and y 230–263, so (49, 246) is black and (150, 150) is white page.
        assertEquals(Color.BLACK, bitmap.getPixel(49, 246))

        // Index 3 is one past the last page.
        assertThrows(IndexOutOfBoundsException::class.java) { runBlocking { engine.renderPage(handle, 3, 200, 300) } }
        assertThrows(IndexOutOfBoundsException::class.java) { runBlocking { engine.getPageText(handle, -1) } }
        engine.close(handle)
        assertThrows(IllegalStateException::class.java) { runBlocking { engine.getOutline(handle) } }
    }
}
