/*
 * Renders one PDF page to an enlarged bitmap and runs ML Kit Latin text recognition on it.
 * extractText acquires the renderer, page, bitmap and recognizer in turn and releases each in its
 * own finally block in reverse order, so a failure at any step still frees whatever was already
 * opened; renderForOcr supplies the bitmap.
 */
package com.solredor.app.reader

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

internal object PdfPageOcr {
    private const val PREFERRED_SCALE = 3.0
    private const val MAX_PIXELS = 8_000_000.0

    fun extractText(
        file: File,
        pageIndex: Int,
    ): String = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        val renderer = PdfRenderer(descriptor)
        try {
            // An out-of-range index throws IllegalArgumentException, and the outer finally still
            // closes the renderer.
            require(pageIndex in 0 until renderer.pageCount) { "PDF page is unavailable" }
            val page = renderer.openPage(pageIndex)
            try {
                val bitmap = renderForOcr(page)
                try {
                    val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                    try {
                        // Tasks.await blocks the calling thread until recognition finishes, so
                        // this must not be called on the main thread.
                        val result = Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, 0)))
                        result.textBlocks
                            .joinToString(separator = "\n\n") { block -> block.text }
                            .ifBlank { result.text }
                            .trim()
                    } finally {
                        recognizer.close()
                    }
                } finally {
                    bitmap.recycle()
                }
            } finally {
                page.close()
            }
        } finally {
            renderer.close()
        }
    }

    private fun renderForOcr(page: PdfRenderer.Page): Bitmap {
        val pageWidth = page.width.coerceAtLeast(1)
        val pageHeight = page.height.coerceAtLeast(1)
        // Scale is 3 unless that would exceed MAX_PIXELS: a 612x792 page becomes 1836x2376 at 3x,
        // while a 2000x2000 page gets sqrt(2), about 2828x2828.
        val scale = min(
            PREFERRED_SCALE,
            sqrt(MAX_PIXELS / (pageWidth.toDouble() * pageHeight.toDouble())),
        )
        val bitmap = Bitmap.createBitmap(
            (pageWidth * scale).roundToInt().coerceAtLeast(1),
            (pageHeight * scale).roundToInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        // A new bitmap starts transparent, and the white fill gives recognition a white background
        // behind the rendered page.
        bitmap.eraseColor(Color.WHITE)
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        return bitmap
    }
}
