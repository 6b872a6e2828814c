package com.solredor.app.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solredor.app.data.PublicationEntity
import com.solredor.app.data.PublicationNoteEntity
import com.solredor.app.data.TranslationUiState
import com.solredor.app.reader.ReaderNavigationMode
import com.solredor.app.reader.ReaderPageLayout
import com.solredor.app.reader.ScholarlyPageSection
import java.io.File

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
    var page by remember(item.id) { mutableIntStateOf(0) }
    var zoom by remember(item.id) { mutableFloatStateOf(1f) }
    LaunchedEffect(item.id) { viewModel.loadProgress(item.id)?.let { page = it.pageIndex; zoom = it.zoom } }
    val goTo: (Int) -> Unit = { page = it; viewModel.saveProgress(item.id, it, zoom) }
    var pageText by remember(item.id) { mutableStateOf<String?>(null) }
    var sections by remember(item.id) { mutableStateOf<List<ScholarlyPageSection>>(emptyList()) }
    val selected = remember(item.id) { mutableStateListOf<String>() }
    var word by remember { mutableStateOf("") }
    var noteText by remember { mutableStateOf("") }
    val annotations by remember(item.id) { viewModel.annotations(item.id) }.collectAsState(emptyList())
    val notes by remember(item.id) { viewModel.publicationNotes(item.id) }.collectAsState(emptyList())
    val templates by viewModel.noteTemplates.collectAsState()
    val editingNote = remember { mutableStateOf<PublicationNoteEntity?>(null) }
    val showEditor = remember { mutableStateOf(false) }
    val structuredNote = remember { mutableStateOf<PublicationNoteEntity?>(null) }
    val showTemplatePicker = remember { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(item.title, style = MaterialTheme.typography.titleMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(enabled = page > 0, onClick = { goTo(page - 1) }) { Text("上一页") }
                    Text("第 ${page + 1} 页" + (item.pageCount?.let { " / $it" } ?: ""), Modifier.padding(horizontal = 12.dp))
                    OutlinedButton(enabled = item.pageCount?.let { page + 1 < it } ?: true, onClick = { goTo(page + 1) }) { Text("下一页") }
                }
                ChoiceRow(ReaderNavigationMode.entries, viewModel.readerNavigationMode, { if (it == ReaderNavigationMode.HORIZONTAL_PAGING) "左右翻页" else "上下滚动" }, viewModel::chooseReaderNavigationMode)
                ChoiceRow(ReaderPageLayout.entries, viewModel.readerPageLayout, { if (it == ReaderPageLayout.SINGLE_PAGE) "单页" else "双页" }, viewModel::chooseReaderPageLayout)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { viewModel.extractPageText(item, page) { pageText = it } }) { Text("本页文字") }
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
                    Button(onClick = { viewModel.addPageNote(item.id, page, noteText); noteText = "" }) { Text("添加笔记") }
                    OutlinedButton(onClick = { viewModel.addBookmark(item.id, page) }) { Text("添加书签") }
                }
                Text("标注", style = MaterialTheme.typography.titleSmall)
            }
        }
        items(annotations.size) { AnnotationItem(annotations, it, { a -> goTo(a.pageIndex) }, { a -> viewModel.deleteAnnotation(a.id) }) }
        item {
            Column {
                Text("文献笔记", style = MaterialTheme.typography.titleSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { editingNote.value = null; showEditor.value = true }) { Text("新建笔记") }
                    OutlinedButton(onClick = { showTemplatePicker.value = true }) { Text("应用模板") }
                    OutlinedButton(onClick = { onPickFile(arrayOf("*/*")) { viewModel.importPublicationNote(item.id, it) } }) { Text("导入") }
                }
            }
        }
        items(notes.size, key = { notes[it].id }) { i ->
            Card {
                PublicationNoteCardContent(notes[i], { viewModel.exportPublicationNote(it, onSaveFile) }, { viewModel.deletePublicationNote(it) }, editingNote, showEditor, structuredNote)
            }
        }
    }
    if (showEditor.value) MarkdownNoteDialog(viewModel, item.id, editingNote.value) { showEditor.value = false; editingNote.value = null }
    structuredNote.value?.let { StructuredNoteDialog(viewModel, it) { structuredNote.value = null } }
    if (showTemplatePicker.value) AlertDialog(
        onDismissRequest = { showTemplatePicker.value = false },
        title = { Text("应用笔记模板") },
        text = {
            Column {
                templates.forEach { template ->
                    TextButton(onClick = PublicationNoteTemplateApply({ viewModel.applyNoteTemplate(it, listOf(item)) }, template, showTemplatePicker)) { Text(template.name) }
                }
            }
        },
        confirmButton = { TextButton(onClick = { showTemplatePicker.value = false }) { Text("取消") } },
    )
}

@Composable
private fun TranslationPanel(state: TranslationUiState, onClear: () -> Unit) {
    when (state) {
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
    var title by remember(note) { mutableStateOf(note?.title.orEmpty()) }
    var markdown by remember(note) { mutableStateOf(note?.markdown.orEmpty()) }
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
    val fields by remember(note.id) { viewModel.publicationNoteFields(note.id) }.collectAsState(emptyList())
    var title by remember(note.id) { mutableStateOf(note.title) }
    val contents = remember(note.id) { mutableStateMapOf<String, String>() }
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
