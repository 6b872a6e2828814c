/*
 * Shows one paper in the reader, with its page and zoom, a PDF viewer, outline, search, page text,
 * section translation, word lookup, annotations and paper notes, all in one LazyColumn.
 * ReaderScreen holds the state: page and zoom are loaded from saved progress and saved on every
 * change through goTo and zoomTo. The PDF is opened in produceState and closed when the screen
 * leaves. PdfPages turns the page into a leaf shown in a pager or a list and reports swipes and
 * scrolls back through goTo. PdfLeaf and PdfPageImage render each page bitmap through the engine
 * at its on-screen pixel size. The note dialogs are driven by MutableState holders that the note
 * cards set.
 */
package com.solredor.app.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solredor.app.data.PublicationEntity
import com.solredor.app.data.PublicationNoteEntity
import com.solredor.app.data.TranslationUiState
import com.solredor.app.reader.PdfBoxEngine
import com.solredor.app.reader.PdfDocumentHandle
import com.solredor.app.reader.PdfEngine
import com.solredor.app.reader.PdfOutlineItem
import com.solredor.app.reader.PdfSearchResult
import com.solredor.app.reader.ReaderNavigationMode
import com.solredor.app.reader.ReaderPageLayout
import com.solredor.app.reader.ScholarlyPageSection
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One opened paper: pages from the saved progress, page text, translation and word lookup, page
 * notes and bookmarks, and the paper's notes.
 */
@Composable
fun ReaderScreen(
    viewModel: SolreDorViewModel,
    item: PublicationEntity,
    onPickFile: (Array<String>, (Uri) -> Unit) -> Unit,
    onSaveFile: (File) -> Unit,
) {
    // page and zoom are keyed on item.id, so they reset to page 0 at 100% when another paper is
    // shown, until its saved progress loads.
    var page by remember(item.id) { mutableIntStateOf(0) }
    var zoom by remember(item.id) { mutableFloatStateOf(1f) }
    // Saved progress replaces both values when it exists; otherwise the defaults stay.
    LaunchedEffect(item.id) { viewModel.loadProgress(item.id)?.let { page = it.pageIndex; zoom = it.zoom } }
    // Every page change goes through here, so the progress is saved with the zoom current at that
    // moment.
    val goTo: (Int) -> Unit = { page = it; viewModel.saveProgress(item.id, it, zoom) }
    val zoomTo: (Float) -> Unit = { zoom = it; viewModel.saveProgress(item.id, page, it) }
    val resolver = LocalContext.current.contentResolver
    // Remembered with no keys, so one engine, together with its map of open documents, lasts as
    // long as this screen stays in composition.
    val engine = remember<PdfEngine> { PdfBoxEngine(resolver) }
    // Recomputed only when localPath changes; a null result means the paper has no file to open.
    val file = remember(item.localPath) { viewModel.localFile(item) }
    // Null while the PDF opens or when the paper has none; the document is closed when the reader leaves.
    val opened by produceState<Result<PdfDocumentHandle>?>(null, engine, file) {
        // With no file, the producer returns before setting a value, so opened stays null. A
        // failed open is stored as a failure, and the screen shows it below.
        val result = runCatching { engine.open(Uri.fromFile(file ?: return@produceState)) }
        value = result
        // On success, the producer waits until it is cancelled by a key change or by leaving.
        // NonCancellable lets close run although the coroutine is already cancelled.
        result.onSuccess { handle ->
            try { awaitCancellation() } finally { withContext(NonCancellable) { engine.close(handle) } }
        }
    }
    // handle is null while the PDF opens, after a failed open, or when there is no file.
    val handle = opened?.getOrNull()
    // The open document's count wins; until then, the stored pageCount is used, which may be null,
    // and null means the next button stays enabled.
    val pageCount = handle?.pageCount ?: item.pageCount
    // Facing pages put two pages on each leaf, so page and leaf differ. For example, page 5 is on
    // leaf 2.
    val perLeaf = if (viewModel.readerPageLayout == ReaderPageLayout.DOUBLE_PAGE) 2 else 1
    val scope = rememberCoroutineScope()
    var outline by remember(item.id) { mutableStateOf<List<PdfOutlineItem>?>(null) }
    var showSearch by remember(item.id) { mutableStateOf(false) }
    var keyword by remember(item.id) { mutableStateOf("") }
    var hits by remember(item.id) { mutableStateOf<List<PdfSearchResult>?>(null) }
    var pageText by remember(item.id) { mutableStateOf<String?>(null) }
    var sections by remember(item.id) { mutableStateOf<List<ScholarlyPageSection>>(emptyList()) }
    // Holds the ids of the checked sections; it is cleared whenever a new set of sections arrives.
    val selected = remember(item.id) { mutableStateListOf<String>() }
    // word and noteText are not keyed on item.id, so their typed text carries over to the next
    // paper.
    var word by remember { mutableStateOf("") }
    var noteText by remember { mutableStateOf("") }
    // The flows are remembered per item, so recomposition does not start a new query for each
    // frame.
    val annotations by remember(item.id) { viewModel.annotations(item.id) }.collectAsState(emptyList())
    val notes by remember(item.id) { viewModel.publicationNotes(item.id) }.collectAsState(emptyList())
    val templates by viewModel.noteTemplates.collectAsState()
    // These dialog states are passed as MutableState objects, so the note cards can open the
    // editor or the structured dialog by setting them.
    val editingNote = remember { mutableStateOf<PublicationNoteEntity?>(null) }
    val showEditor = remember { mutableStateOf(false) }
    val structuredNote = remember { mutableStateOf<PublicationNoteEntity?>(null) }
    val showTemplatePicker = remember { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(item.title, style = MaterialTheme.typography.titleMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // In a facing spread the buttons move by a whole spread.
                    val leaf = page / perLeaf
                    // The button jumps to the first page of the previous leaf. With two pages per
                    // leaf, from page 5 (leaf 2) it goes to page 2.
                    OutlinedButton(enabled = leaf > 0, onClick = { goTo((leaf - 1) * perLeaf) }) { Text("上一页") }
                    Text("第 ${page + 1}" + (pageCount?.let { " / $it" } ?: "") + " 页", Modifier.padding(horizontal = 12.dp))
                    // The button is enabled when the next leaf's first page exists. With 7 pages
                    // and two per leaf, page 5 gives 6 < 7, so it is enabled; page 6 gives 8 < 7,
                    // so it is disabled.
                    OutlinedButton(enabled = pageCount?.let { (leaf + 1) * perLeaf < it } ?: true, onClick = { goTo((leaf + 1) * perLeaf) }) { Text("下一页") }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Zoom moves in steps of 0.25 between 0.5 and 3; these values are exact in
                    // binary floating point, so the limits compare exactly.
                    OutlinedButton(enabled = zoom > MIN_ZOOM, onClick = { zoomTo(zoom - ZOOM_STEP) }) { Text("缩小") }
                    // Shown as a rounded percentage; for example, 1.25 shows as 125%.
                    Text("${(zoom * 100).roundToInt()}%", Modifier.padding(horizontal = 12.dp))
                    OutlinedButton(enabled = zoom < MAX_ZOOM, onClick = { zoomTo(zoom + ZOOM_STEP) }) { Text("放大") }
                }
                ChoiceRow(ReaderNavigationMode.entries, viewModel.readerNavigationMode, { if (it == ReaderNavigationMode.HORIZONTAL_PAGING) "左右翻页" else "上下滚动" }, viewModel::chooseReaderNavigationMode)
                ChoiceRow(ReaderPageLayout.entries, viewModel.readerPageLayout, { if (it == ReaderPageLayout.SINGLE_PAGE) "单页" else "双页" }, viewModel::chooseReaderPageLayout)
            }
        }
        item {
            when {
                // Keying on mode and perLeaf throws away the old pager or list state, so the new
                // viewer starts on the current leaf.
                handle != null -> key(viewModel.readerNavigationMode, perLeaf) {
                    // Gives the nested scrolling viewer a bounded height, which a vertically
                    // scrolling list inside a LazyColumn needs.
                    PdfPages(engine, handle, viewModel.readerNavigationMode, perLeaf, page, zoom, goTo, Modifier.fillParentMaxHeight(0.75f))
                }
                // The order of the branches matters: handle is checked first, then a missing file;
                // a non-null opened with no handle can only be a failure. While the PDF is still
                // opening, nothing is shown.
                file == null -> Text("此文献没有 PDF 文件", style = MaterialTheme.typography.bodySmall)
                opened != null -> Text("无法打开 PDF：${opened?.exceptionOrNull()?.message ?: "文件无效"}", color = MaterialTheme.colorScheme.error)
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (handle != null) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A second press hides the outline. A failed load counts as an empty outline,
                    // so the "no outline" text appears.
                    OutlinedButton(onClick = {
                        if (outline != null) outline = null
                        else scope.launch { outline = runCatching { engine.getOutline(handle) }.getOrDefault(emptyList()) }
                    }) { Text("目录") }
                    // Toggling search also clears the old results, so reopening the panel does not
                    // show stale hits.
                    OutlinedButton(onClick = { showSearch = !showSearch; hits = null }) { Text("搜索本文") }
                }
                outline?.let { entries ->
                    if (entries.isEmpty()) Text("本文档没有目录", style = MaterialTheme.typography.bodySmall)
                    // Jumping to an entry also closes the outline.
                    OutlineEntries(entries, 0) { goTo(it); outline = null }
                }
                if (showSearch && handle != null) {
                    Field("关键词", keyword) { keyword = it }
                    // A failed search shows as no results rather than as an error.
                    OutlinedButton(onClick = { scope.launch { hits = runCatching { engine.search(handle, keyword) }.getOrDefault(emptyList()) } }) { Text("查找") }
                    hits?.let { found ->
                        if (found.isEmpty()) Text("没有找到“$keyword”", style = MaterialTheme.typography.bodySmall)
                        found.forEach { hit ->
                            TextButton(onClick = { goTo(hit.pageIndex) }) { Text("第 ${hit.pageIndex + 1} 页：${hit.excerpt}", style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { viewModel.extractPageText(item, page) { pageText = it } }) { Text("本页文字") }
                    // The new sections replace the old ones, and the selection is cleared because
                    // its ids belonged to the previous sections.
                    OutlinedButton(onClick = { viewModel.extractPageTranslationSections(item, page) { sections = it.sections; selected.clear() } }) { Text("翻译") }
                }
                pageText?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { pageText = null }) { Text("收起") }
                }
            }
        }
        items(sections.size) { i ->
            val section = sections[i]
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Checking adds the section's id and unchecking removes it; the translate button
                // below reads these ids.
                Checkbox(section.id in selected, { if (it) selected.add(section.id) else selected.remove(section.id) })
                Text(section.preview, style = MaterialTheme.typography.bodySmall)
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (sections.isNotEmpty()) Button(
                    enabled = selected.isNotEmpty(),
                    onClick = { viewModel.translateText(sections.filter { it.id in selected }.joinToString("\n\n") { it.text }) },
                ) { Text("翻译所选段落") }
                Field("查词", word) { word = it }
                OutlinedButton(onClick = { viewModel.lookupWord(word) }) { Text("查询") }
                TranslationPanel(viewModel.translationState, viewModel::clearTranslationState)
                Field("页面笔记", noteText) { noteText = it }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The typed note is attached to the current page, and the field is cleared
                    // after it is handed to the view model.
                    Button(onClick = { viewModel.addPageNote(item.id, page, noteText); noteText = "" }) { Text("添加笔记") }
                    OutlinedButton(onClick = { viewModel.addBookmark(item.id, page) }) { Text("添加书签") }
                }
                Text("标注", style = MaterialTheme.typography.titleSmall)
            }
        }
        // Tapping an annotation goes to its page; deleting it removes it by id through the view
        // model.
        items(annotations.size) { AnnotationItem(annotations, it, { a -> goTo(a.pageIndex) }, { a -> viewModel.deleteAnnotation(a.id) }) }
        item {
            Column {
                Text("文献笔记", style = MaterialTheme.typography.titleSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { editingNote.value = null; showEditor.value = true }) { Text("新建笔记") }
                    OutlinedButton(onClick = { showTemplatePicker.value = true }) { Text("应用模板") }
                    // The picker accepts any MIME type; the chosen uri is handed to the view model
                    // as a note for this paper.
                    OutlinedButton(onClick = { onPickFile(arrayOf("*/*")) { viewModel.importPublicationNote(item.id, it) } }) { Text("导入") }
                }
            }
        }
        // Keying by note id keeps each card's state attached to its note when a save reorders the
        // list by updatedAt.
        items(notes.size, key = { notes[it].id }) { i ->
            Card {
                PublicationNoteCardContent(notes[i], { viewModel.exportPublicationNote(it, onSaveFile) }, { viewModel.deletePublicationNote(it) }, editingNote, showEditor, structuredNote)
            }
        }
    }
    // Closing resets editingNote, so the next "new note" press starts from an empty editor.
    if (showEditor.value) MarkdownNoteDialog(viewModel, item.id, editingNote.value) { showEditor.value = false; editingNote.value = null }
    // The structured dialog is shown for as long as a card has put a note into structuredNote.
    structuredNote.value?.let { StructuredNoteDialog(viewModel, it) { structuredNote.value = null } }
    if (showTemplatePicker.value) AlertDialog(
        onDismissRequest = { showTemplatePicker.value = false },
        title = { Text("应用笔记模板") },
        text = {
            Column {
                // Each template button applies the template to this paper only, and it receives
                // showTemplatePicker so it can close the picker.
                templates.forEach { template ->
                    TextButton(onClick = PublicationNoteTemplateApply({ viewModel.applyNoteTemplate(it, listOf(item)) }, template, showTemplatePicker)) { Text(template.name) }
                }
            }
        },
        confirmButton = { TextButton(onClick = { showTemplatePicker.value = false }) { Text("取消") } },
    )
}

/**
 * The zoom limits and step used by the zoom buttons in ReaderScreen.
 */
private const val MIN_ZOOM = 0.5f
private const val MAX_ZOOM = 3f
private const val ZOOM_STEP = 0.25f

/** Width over height of a page's place on screen (A4); the engine fits each page into it. */
private const val PAGE_ASPECT_RATIO = 0.707f

/**
 * The document's leaves, one page each or two as a facing spread: sideways in a pager or down a
 * list. The leaf of the current page is shown, and a swipe or scroll to another leaf moves the
 * page through onPage.
 */
@Composable
private fun PdfPages(
    engine: PdfEngine,
    handle: PdfDocumentHandle,
    mode: ReaderNavigationMode,
    perLeaf: Int,
    page: Int,
    zoom: Float,
    onPage: (Int) -> Unit,
    modifier: Modifier,
) {
    // Ceiling division: 7 pages at two per leaf gives 4 leaves, and the last leaf holds only page
    // 6.
    val leafCount = (handle.pageCount + perLeaf - 1) / perLeaf
    val leaf = page / perLeaf
    // These let the long-running effects below read the latest leaf and callback without
    // restarting.
    val currentLeaf by rememberUpdatedState(leaf)
    val currentOnPage by rememberUpdatedState(onPage)
    val content: @Composable (Int) -> Unit = { index ->
        PdfLeaf(engine, handle, (index * perLeaf until minOf((index + 1) * perLeaf, handle.pageCount)).toList(), perLeaf, zoom)
    }
    if (mode == ReaderNavigationMode.HORIZONTAL_PAGING) {
        val state = rememberPagerState(leaf) { leafCount }
        // A page change made elsewhere, such as a button or the outline, scrolls the pager; the
        // check avoids scrolling when the pager is already there.
        LaunchedEffect(leaf) { if (state.currentPage != leaf) state.scrollToPage(leaf) }
        // A swipe is reported only once the pager settles, as the first page of the new leaf; the
        // leaf change then reaches the effect above, which finds the pager already in place.
        LaunchedEffect(state) { snapshotFlow { state.settledPage }.collect { if (it != currentLeaf) currentOnPage(it * perLeaf) } }
        // Each leaf scrolls vertically inside the pager's height, so a zoomed page taller than the
        // viewer can still be read.
        HorizontalPager(state, modifier.fillMaxWidth()) { index ->
            Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) { content(index) }
        }
    } else {
        val state = rememberLazyListState(leaf)
        // Scrolls the list to the leaf when the page changes from outside it.
        LaunchedEffect(leaf) { if (state.firstVisibleItemIndex != leaf) state.scrollToItem(leaf) }
        // The page stays while its leaf is on screen (the list's last leaves never reach its top);
        // once it is gone, the first leaf shown becomes the page.
        LaunchedEffect(state) {
            // For example, if leaves 3 and 4 are shown and the current leaf is 3, nothing happens;
            // once leaves 4 and 5 are shown, the page becomes 4 × perLeaf.
            snapshotFlow { state.layoutInfo.visibleItemsInfo.map { it.index } }
                .collect { shown -> if (shown.isNotEmpty() && currentLeaf !in shown) currentOnPage(shown.first() * perLeaf) }
        }
        LazyColumn(modifier.fillMaxWidth(), state, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(leafCount) { content(it) }
        }
    }
}

/** One leaf: its pages side by side, each perLeaf-th of the width times the zoom, panned sideways. */
@Composable
private fun PdfLeaf(engine: PdfEngine, handle: PdfDocumentHandle, pages: List<Int>, perLeaf: Int, zoom: Float) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // For a 400 dp wide viewer at zoom 1.5 with two pages per leaf, each page is 300 dp and
        // the row is 600 dp, which scrolls sideways.
        val pageWidth = maxWidth * zoom / perLeaf
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            pages.forEach { PdfPageImage(engine, handle, it, Modifier.width(pageWidth)) }
        }
    }
}

@Composable
private fun PdfPageImage(engine: PdfEngine, handle: PdfDocumentHandle, pageIndex: Int, modifier: Modifier) {
    // The aspect ratio sets each page's height from its width, and the white background fills the
    // slot until the bitmap arrives.
    BoxWithConstraints(modifier.aspectRatio(PAGE_ASPECT_RATIO).background(Color.White)) {
        // The constraints are in pixels, so each page is rendered at the size it takes on screen
        // and rendered again when that size changes.
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        val bitmap by produceState<Bitmap?>(null, handle, pageIndex, width, height) {
            // A failed render leaves the page blank and white instead of showing an error.
            value = runCatching { engine.renderPage(handle, pageIndex, width, height) }.getOrNull()
        }
        bitmap?.let { Image(it.asImageBitmap(), "第 ${pageIndex + 1} 页", Modifier.fillMaxSize()) }
    }
}

@Composable
private fun OutlineEntries(entries: List<PdfOutlineItem>, depth: Int, onJump: (Int) -> Unit) {
    entries.forEach { entry ->
        TextButton(onClick = { onJump(entry.pageIndex) }, Modifier.padding(start = 16.dp * depth)) {
            Text("${entry.title}（第 ${entry.pageIndex + 1} 页）")
        }
        // Children are drawn right after their parent, so the list reads in outline order.
        OutlineEntries(entry.children, depth + 1, onJump)
    }
}

@Composable
private fun TranslationPanel(state: TranslationUiState, onClear: () -> Unit) {
    when (state) {
        // Idle returns early, so the clear button is not shown when there is nothing to clear.
        TranslationUiState.Idle -> return
        is TranslationUiState.Loading -> Text("正在翻译…" + if (state.totalChunks > 0) " ${state.completedChunks}/${state.totalChunks}" else "")
        is TranslationUiState.Translation -> Text("${state.translated}\n（${state.engine}）")
        is TranslationUiState.Dictionary -> Text("${state.word}：${state.translation}")
        is TranslationUiState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
    }
    TextButton(onClick = onClear) { Text("清除") }
}

@Composable
private fun MarkdownNoteDialog(viewModel: SolreDorViewModel, publicationId: String, note: PublicationNoteEntity?, onDismiss: () -> Unit) {
    // Both fields are keyed on the note, so opening a different note refills them from that note.
    var title by remember(note) { mutableStateOf(note?.title.orEmpty()) }
    var markdown by remember(note) { mutableStateOf(note?.markdown.orEmpty()) }
    // Saving passes a null id for a new note and keeps the edited note's templateId.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (note == null) "新建笔记" else "编辑笔记") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Field("标题", title) { title = it }
                Field("Markdown", markdown, minLines = 6) { markdown = it }
            }
        },
        confirmButton = { TextButton(onClick = { viewModel.savePublicationNote(note?.id, publicationId, title, markdown, note?.templateId); onDismiss() }) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

@Composable
private fun StructuredNoteDialog(viewModel: SolreDorViewModel, note: PublicationNoteEntity, onDismiss: () -> Unit) {
    // The section fields come from a flow per note; until the first emission the list is empty and
    // no sections are shown.
    val fields by remember(note.id) { viewModel.publicationNoteFields(note.id) }.collectAsState(emptyList())
    var title by remember(note.id) { mutableStateOf(note.title) }
    // Holds only the sections that have been edited; the rest show and save their stored content.
    val contents = remember(note.id) { mutableStateMapOf<String, String>() }
    // Saving sends every section, using the edited text where there is some and the stored content
    // otherwise, together with the title.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("分区笔记") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Field("标题", title) { title = it }
                fields.forEach { field ->
                    Text(field.heading, fontWeight = FontWeight.SemiBold)
                    field.guidance.lines().filter(AcademicGuidanceBlankFilter).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                    Field("内容", contents[field.id] ?: field.content, minLines = 2) { contents[field.id] = it }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                viewModel.saveStructuredPublicationNote(note.id, title, fields.associate { it.id to (contents[it.id] ?: it.content) })
                onDismiss()
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
