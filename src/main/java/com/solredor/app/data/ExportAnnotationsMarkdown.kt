/*
 * Builds a Markdown document from the stored annotations on the IO dispatcher, with one section
 * for each publication found in items, then passes the text to exportText.
 */
package com.solredor.app.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Groups every annotation by publication and writes them as readable Markdown. */
suspend fun LibraryRepository.exportAnnotationsMarkdown(items: List<PublicationEntity>): File = withContext(Dispatchers.IO) {
    val byId = items.associateBy { it.id }
    val byPub = annotationDao.all().groupBy { it.publicationId }
    val name = "solredor-annotations-${stamp()}.md"
    val out = StringBuilder()
    out.appendLine("# SolreDor 标注导出")
    out.appendLine()
    for ((publicationId, annotations) in byPub) {
        // Annotations whose publication is not in items are skipped, so passing a subset limits
        // the export to those papers.
        val pub = byId[publicationId] ?: continue
        out.appendLine("## ${pub.title}")
        if (pub.authors.isNotBlank()) out.appendLine("作者：${pub.authors}")
        pub.doi?.let { out.appendLine("DOI：$it") }
        out.appendLine()
        for (annotation in annotations) {
            val kind = if (annotation.type == AnnotationType.BOOKMARK) "书签" else "笔记"
            // pageIndex counts from zero, so pageIndex 0 prints as page 1.
            val page = annotation.pageIndex + 1
            // A null noteText leaves the line with only the kind and the page.
            val note = annotation.noteText?.let { "：$it" }.orEmpty()
            out.appendLine("- **$kind · 第 $page 页**$note")
        }
        out.appendLine()
    }
    exportText(name, out.toString())
}
