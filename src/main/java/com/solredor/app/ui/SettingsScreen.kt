package com.solredor.app.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solredor.app.data.NoteTemplateEntity
import java.io.File

/**
 * Note templates, backup and restore, the library exports and the update check.
 */
@Composable
fun SettingsScreen(viewModel: SolreDorViewModel, onPickFile: (Array<String>, (Uri) -> Unit) -> Unit, onSaveFile: (File) -> Unit) {
    val templates by viewModel.noteTemplates.collectAsState()
    var editing by remember { mutableStateOf<NoteTemplateEntity?>(null) }
    var showEditor by remember { mutableStateOf(false) }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("笔记模板", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { editing = null; showEditor = true }) { Text("新建模板") }
            OutlinedButton(onClick = { onPickFile(arrayOf("*/*")) { viewModel.importNoteTemplate(it) } }) { Text("导入模板") }
        }
        templates.forEach { template ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(template.name, fontWeight = FontWeight.SemiBold)
                    Row {
                        TextButton(onClick = { editing = template; showEditor = true }) { Text("编辑") }
                        TextButton(onClick = { viewModel.exportNoteTemplate(template, onSaveFile) }) { Text("导出") }
                        TextButton(onClick = { viewModel.deleteNoteTemplate(template.id) }) { Text("删除") }
                    }
                }
            }
        }
        Text("备份与恢复", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { viewModel.createBackup(onSaveFile) }) { Text("创建备份") }
            OutlinedButton(onClick = { onPickFile(arrayOf("*/*")) { viewModel.inspectBackup(it) } }) { Text("打开备份") }
        }
        Text("导出", style = MaterialTheme.typography.titleMedium)
        OutlinedButton(onClick = { viewModel.exportRis(onSaveFile) }) { Text("导出 RIS") }
        OutlinedButton(onClick = { viewModel.exportBibtex(onSaveFile) }) { Text("导出 BibTeX") }
        OutlinedButton(onClick = { viewModel.exportAnnotationsMarkdown(onSaveFile) }) { Text("导出标注 Markdown") }
        Text("更新", style = MaterialTheme.typography.titleMedium)
        OutlinedButton(onClick = { viewModel.checkForUpdate() }) { Text("检查更新") }
    }
    if (showEditor) TemplateEditorDialog(viewModel, editing) { showEditor = false }
}

@Composable
private fun TemplateEditorDialog(viewModel: SolreDorViewModel, template: NoteTemplateEntity?, onDismiss: () -> Unit) {
    var name by remember(template) { mutableStateOf(template?.name.orEmpty()) }
    var markdown by remember(template) { mutableStateOf(template?.markdown.orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (template == null) "新建模板" else "编辑模板") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Field("模板名称", name) { name = it }
                Field("模板内容（Markdown，## 标题分区）", markdown, minLines = 6) { markdown = it }
            }
        },
        confirmButton = { TextButton(onClick = { viewModel.saveNoteTemplate(template?.id, name, markdown); onDismiss() }) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
