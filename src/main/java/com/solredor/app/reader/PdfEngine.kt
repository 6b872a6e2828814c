/*
 * Declares the suspending operations a reader backend provides: open a URI into a
 * PdfDocumentHandle, then render pages, read text, outline and search through that handle, and
 * close it when done.
 */
package com.solredor.app.reader

import android.graphics.Bitmap
import android.net.Uri

/**
 * Abstraction over the PDF backend used by the reader.
 */
interface PdfEngine {
    suspend fun open(uri: Uri): PdfDocumentHandle
    suspend fun renderPage(document: PdfDocumentHandle, pageIndex: Int, width: Int, height: Int): Bitmap
    suspend fun getPageText(document: PdfDocumentHandle, pageIndex: Int): String
    suspend fun getOutline(document: PdfDocumentHandle): List<PdfOutlineItem>
    suspend fun search(document: PdfDocumentHandle, keyword: String): List<PdfSearchResult>
    suspend fun close(document: PdfDocumentHandle)
}
