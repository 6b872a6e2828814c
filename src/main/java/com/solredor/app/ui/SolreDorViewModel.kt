/*
 * Connects Compose screens to LibraryRepository: screens read the library, collections and note
 * templates as StateFlows, and Compose state holds a status message, a pending restore preview, an
 * update result, reader settings and translation progress. Many actions launch a coroutine in
 * viewModelScope, call one repository method inside runCatching, and turn success or failure into
 * message text, so errors reach the user as messages rather than as thrown exceptions. A backup
 * restore takes two calls: inspectBackup fills restorePreview, then restorePreviewedBackup takes
 * that preview and restores it. Exports work from the current library snapshot and pass the
 * written file to a caller callback.
 */
package com.solredor.app.ui

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.solredor.app.data.AnnotationEntity
import com.solredor.app.data.BackupPreview
import com.solredor.app.data.ImportResult
import com.solredor.app.data.LibraryRepository
import com.solredor.app.data.NoteTemplateEntity
import com.solredor.app.data.PublicationEntity
import com.solredor.app.data.PublicationNoteEntity
import com.solredor.app.data.PublicationNoteFieldEntity
import com.solredor.app.data.ReadingStatus
import com.solredor.app.data.TranslationRepository
import com.solredor.app.data.TranslationUiState
import com.solredor.app.data.UpdateCheck
import com.solredor.app.data.UpdateRepository
import com.solredor.app.data.exportAnnotationsMarkdown
import com.solredor.app.reader.ReaderNavigationMode
import com.solredor.app.reader.ReaderPageLayout
import com.solredor.app.reader.ScholarlyPageSections
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Built through factory, which supplies only the LibraryRepository; the update and translation
 * repositories are created here.
 */
class SolreDorViewModel(
    internal val repository: LibraryRepository,
) : ViewModel() {

    private val updateRepository = UpdateRepository()
    private val translationRepository = TranslationRepository()
    /**
     * WhileSubscribed(5_000) keeps the upstream query alive for five seconds after the last
     * collector leaves, so short gaps do not restart it. Until the first emission the value is
     * emptyList(), so an empty list can also mean the data has not loaded yet.
     */
    val library = repository.observeLibrary().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val collections = repository.observeCollections().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val noteTemplates = repository.observeNoteTemplates().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * All of these use private setters, so screens change them only through the methods below,
     * such as clearMessage or dismissRestorePreview.
     */
    var message by mutableStateOf<String?>(null)
        private set
    var restorePreview by mutableStateOf<BackupPreview?>(null)
        private set
    var updateCheck by mutableStateOf<UpdateCheck?>(null)
        private set
    /**
     * Read from the repository once, at construction; the choose methods later update the stored
     * setting and this state together.
     */
    var readerNavigationMode by mutableStateOf(repository.readerNavigationMode())
        private set
    var readerPageLayout by mutableStateOf(repository.readerPageLayout())
        private set
    var translationState by mutableStateOf<TranslationUiState>(TranslationUiState.Idle)
        private set

    init {
        viewModelScope.launch {
            // Runs once for each view model instance, in the background, so templates may appear
            // in noteTemplates a little after the screen opens.
            repository.ensureDefaultNoteTemplates()
        }
    }

    fun clearMessage() { message = null }

    fun chooseReaderNavigationMode(mode: ReaderNavigationMode) {
        // The setting is saved before the state changes, so the screen never shows a mode that has
        // not been stored.
        repository.setReaderNavigationMode(mode)
        readerNavigationMode = mode
    }

    fun chooseReaderPageLayout(layout: ReaderPageLayout) {
        repository.setReaderPageLayout(layout)
        readerPageLayout = layout
    }

    fun clearTranslationState() {
        translationState = TranslationUiState.Idle
    }

    /**
     * Returns the Job. State starts as Loading without counts, and the progress callback replaces
     * it with Loading(done, total) as parts finish. Success keeps the source text next to the
     * translation and engine. Failure falls back to a fixed notice that the translation service is
     * unavailable when the exception has no message.
     */
    fun translateText(text: String) = viewModelScope.launch {
        translationState = TranslationUiState.Loading()
        runCatching {
            translationRepository.translate(text) { done, total ->
                translationState = TranslationUiState.Loading(done, total)
            }
        }.onSuccess { result ->
            translationState = TranslationUiState.Translation(text, result.translated, result.engine)
        }.onFailure { failure ->
            translationState = TranslationUiState.Error(failure.message ?: "翻译服务暂时不可用")
        }
    }

    fun lookupWord(word: String) = viewModelScope.launch {
        translationState = TranslationUiState.Loading()
        runCatching {
            // The word is trimmed here and again for the result, so the query and the displayed
            // headword match.
            translationRepository.dictionary(word.trim())
        }.onSuccess { result ->
            translationState = TranslationUiState.Dictionary(word.trim(), result)
        }.onFailure { failure ->
            translationState = TranslationUiState.Error(failure.message ?: "查词服务暂时不可用")
        }
    }

    fun attachPdf(publicationId: String, uri: Uri) = viewModelScope.launch {
        // The repository call is not wrapped in runCatching; the outcome arrives as an
        // ImportResult value and becomes a message.
        showImportResult(repository.attachPdf(publicationId, uri))
    }

    internal fun showImportResult(result: ImportResult) {
        // Each ImportResult kind gets its own text; Duplicate and Failed are reported as messages
        // and are not thrown.
        message = when (result) {
            is ImportResult.Imported -> "已导入：${result.publication.title}"
            is ImportResult.Linked -> "已关联 PDF 与文献信息：${result.publication.title}"
            is ImportResult.ImportedBatch -> "已导入 ${result.count} 条文献记录"
            is ImportResult.Duplicate -> "已存在相同 PDF：${result.publication.title}"
            is ImportResult.Failed -> "导入失败：${result.message}"
        }
    }
    fun toggleFavorite(id: String) = viewModelScope.launch { repository.toggleFavorite(id) }
    fun setReadingStatus(id: String, status: ReadingStatus) = viewModelScope.launch {
        repository.setReadingStatus(id, status)
    }
    fun createCollection(name: String, parentId: String?) = viewModelScope.launch {
        runCatching { repository.createCollection(name, parentId) }
            .onSuccess { message = "文件夹已创建" }
            .onFailure { message = "无法创建文件夹：${it.message ?: "名称无效或重复"}" }
    }
    fun assignCollection(publicationId: String, collectionId: String?) = viewModelScope.launch {
        repository.assignCollection(publicationId, collectionId)
        // A null collectionId removes the publication from its folder, and the message says so.
        message = if (collectionId == null) "已移出文件夹" else "已归入文件夹"
    }
    /**
     * These flows come straight from the repository without stateIn, so the caller controls how
     * long they are collected.
     */
    fun publicationNotes(publicationId: String): Flow<List<PublicationNoteEntity>> =
        repository.observePublicationNotes(publicationId)
    fun publicationNoteFields(noteId: String): Flow<List<PublicationNoteFieldEntity>> =
        repository.observePublicationNoteFields(noteId)
    fun saveNoteTemplate(id: String?, name: String, markdown: String) = viewModelScope.launch {
        runCatching { repository.saveNoteTemplate(id, name, markdown) }
            .onSuccess { message = if (id == null) "笔记模板已创建" else "笔记模板已保存" }
            .onFailure { message = "无法保存模板：${it.message ?: "内容无效"}" }
    }
    fun deleteNoteTemplate(id: String) = viewModelScope.launch {
        repository.deleteNoteTemplate(id)
        message = "笔记模板已删除"
    }
    fun applyNoteTemplate(templateId: String, publications: List<PublicationEntity>) = viewModelScope.launch {
        runCatching { repository.applyTemplate(templateId, publications) }
            .onSuccess { count ->
                message = if (count == 0) "所选文献已有该模板的分区笔记，未覆盖已有内容" else "已为 $count 篇文献设置分区笔记格式"
            }
            .onFailure { message = "无法应用模板：${it.message ?: "未知错误"}" }
    }
    fun savePublicationNote(id: String?, publicationId: String, title: String, markdown: String, templateId: String? = null) = viewModelScope.launch {
        runCatching { repository.savePublicationNote(id, publicationId, title, markdown, templateId) }
            .onSuccess { message = if (id == null) "笔记已创建" else "笔记已保存" }
            .onFailure { message = "无法保存笔记：${it.message ?: "内容不能为空"}" }
    }
    fun deletePublicationNote(id: String) = viewModelScope.launch {
        repository.deletePublicationNote(id)
        message = "笔记已删除"
    }
    fun saveStructuredPublicationNote(noteId: String, title: String, contents: Map<String, String>) = viewModelScope.launch {
        runCatching { repository.saveStructuredPublicationNote(noteId, title, contents) }
            .onSuccess { message = "分区笔记已保存" }
            .onFailure { message = "无法保存笔记：${it.message ?: "未知错误"}" }
    }
    fun importNoteTemplate(uri: Uri) = viewModelScope.launch {
        runCatching { repository.importNoteTemplate(uri) }
            .onSuccess { message = "笔记模板已导入" }
            .onFailure { message = "模板导入失败：${it.message ?: "文件无效"}" }
    }
    fun importPublicationNote(publicationId: String, uri: Uri) = viewModelScope.launch {
        runCatching { repository.importPublicationNote(publicationId, uri) }
            .onSuccess { message = "笔记已导入" }
            .onFailure { message = "笔记导入失败：${it.message ?: "文件无效"}" }
    }
    /**
     * Every field is passed as a raw String, year included; the failure fallback names a DOI clash
     * with an existing publication as the likely cause.
     */
    fun saveMetadata(item: PublicationEntity, title: String, authors: String, year: String, journal: String, doi: String, note: String) =
        viewModelScope.launch {
            runCatching { repository.updateMetadata(item, title, authors, year, journal, doi, note) }
                .onSuccess { message = "文献信息已保存" }
                .onFailure { message = "无法保存：${it.message ?: "DOI 可能与现有文献重复"}" }
        }
    fun saveProgress(id: String, page: Int, zoom: Float) = viewModelScope.launch { repository.saveProgress(id, page, zoom) }
    /**
     * Unlike the launching methods, this suspends and returns the saved progress, so it must be
     * called from a coroutine.
     */
    suspend fun loadProgress(id: String) = repository.loadProgress(id)
    fun localFile(item: PublicationEntity) = repository.localFile(item)

    fun extractPageText(item: PublicationEntity, pageIndex: Int, onReady: (String) -> Unit) =
        viewModelScope.launch {
            // This progress message stays in place when text is found, because success with text
            // only calls onReady. Blank text replaces it with a hint that scanned PDFs need OCR
            // first.
            message = "正在读取本页文字…"
            runCatching { repository.extractPageText(item, pageIndex) }
                .onSuccess { text ->
                    if (text.isBlank()) message = "本页没有可提取文字，扫描版 PDF 需先 OCR"
                    else onReady(text)
                }
                .onFailure { message = "无法读取本页文字：${it.message ?: "PDF 不支持"}" }
        }

    fun extractPageTranslationSections(
        item: PublicationEntity,
        pageIndex: Int,
        onReady: (ScholarlyPageSections) -> Unit
    ) = viewModelScope.launch {
        message = "正在识别可翻译段落…"
        // Whether local OCR ran decides the text shown below, both for an empty result and for a
        // successful one.
        runCatching { repository.extractPageTranslationSections(item, pageIndex) }
            .onSuccess { result ->
                if (result.content.sections.isEmpty()) {
                    // An empty section list reports "nothing to translate" and does not call
                    // onReady; the message says whether OCR had been tried.
                    message = if (result.usedOcr) "已完成本地 OCR，但仍未识别到可翻译的正文"
                    else "本页没有可翻译的正文"
                } else {
                    // On a page that needed OCR, the scanned-page notice is set before the
                    // sections go to onReady.
                    if (result.usedOcr) message = "本页为扫描件，已完成本地 OCR；请勾选需要翻译的段落"
                    onReady(result.content)
                }
            }
            .onFailure { message = "无法识别本页段落或完成 OCR：${it.message ?: "PDF 不支持"}" }
    }

    fun annotations(id: String): Flow<List<AnnotationEntity>> = repository.observeAnnotations(id)
    fun search(query: String): Flow<List<PublicationEntity>> = repository.search(query)
    fun addPageNote(id: String, page: Int, text: String) = viewModelScope.launch {
        repository.addPageNote(id, page, text)
    }
    fun addBookmark(id: String, page: Int) = viewModelScope.launch {
        // A bookmark is stored as a page note with empty text and the extra flag set to true.
        repository.addPageNote(id, page, "", true)
    }
    fun deleteAnnotation(id: String) = viewModelScope.launch { repository.deleteAnnotation(id) }
    fun deletePublication(id: String, deletePdf: Boolean) = viewModelScope.launch {
        runCatching { repository.deletePublication(id, deletePdf) }
            .onSuccess { deleted ->
                if (deleted) message = if (deletePdf) "文献和 PDF 已删除" else "文献已删除，PDF 已保留"
            }
            .onFailure { message = "删除失败：${it.message ?: "未知错误"}" }
    }
    fun createBackup(onReady: (File) -> Unit) = viewModelScope.launch {
        runCatching { repository.createBackup() }
            .onSuccess { file ->
                onReady(file)
                message = "备份已生成，请选择保存位置"
            }
            .onFailure { message = "备份失败：${it.message ?: "未知错误"}" }
    }

    fun inspectBackup(uri: Uri) = viewModelScope.launch {
        // On success only restorePreview is set and no message; the screen reacts to the preview
        // itself.
        runCatching { repository.previewBackup(uri) }
            .onSuccess { restorePreview = it }
            .onFailure { message = "无法读取备份：${it.message ?: "文件可能已损坏"}" }
    }

    fun dismissRestorePreview() { restorePreview = null }

    fun checkForUpdate() = viewModelScope.launch {
        runCatching { updateRepository.check() }
            .onSuccess { updateCheck = it }
            .onFailure { message = "无法检查更新：${it.message ?: "网络不可用"}" }
    }

    fun dismissUpdateCheck() { updateCheck = null }

    fun restorePreviewedBackup() {
        // The preview is read and cleared before launching, so a second call while a restore is
        // running returns here and starts nothing.
        val preview = restorePreview ?: return
        restorePreview = null
        viewModelScope.launch {
            // The restore uses the uri saved in the preview, so the inspected file is the one
            // restored; the failure text says the current library was left unmodified.
            runCatching { repository.restoreBackup(preview.uri) }
                .onSuccess { result ->
                    message = "恢复完成：${result.restoredPublications} 篇文献、${result.restoredFiles} 个 PDF、${result.restoredAnnotations} 条标注"
                }
                .onFailure { message = "恢复失败，当前文献库未被修改：${it.message ?: "备份文件无效"}" }
        }
    }

    fun exportRis(onReady: (File) -> Unit) {
        viewModelScope.launch {
            // Exports library.value as it is right now; if nothing has collected library yet, this
            // snapshot can still be the initial empty list.
            runCatching { repository.exportRis(library.value) }
                .onSuccess(onReady)
                .onFailure { message = "RIS 导出失败：${it.message}" }
        }
    }

    fun exportBibtex(onReady: (File) -> Unit) {
        viewModelScope.launch {
            // Same snapshot rule as exportRis; the written file goes to onReady only on success.
            runCatching { repository.exportBibtex(library.value) }
                .onSuccess(onReady)
                .onFailure { message = "BibTeX 导出失败：${it.message}" }
        }
    }

    fun exportAnnotationsMarkdown(onReady: (File) -> Unit) {
        viewModelScope.launch {
            // Takes the same library snapshot as the other exports.
            runCatching { repository.exportAnnotationsMarkdown(library.value) }
                .onSuccess(onReady)
                .onFailure { message = "标注导出失败：${it.message}" }
        }
    }

    fun exportPublicationNote(note: PublicationNoteEntity, onReady: (File) -> Unit) {
        viewModelScope.launch {
            // Exports one note, not the library snapshot; the failure message uses the exception
            // text.
            runCatching { repository.exportPublicationNote(note) }.onSuccess(onReady).onFailure { message = "笔记导出失败：${it.message}" }
        }
    }

    fun exportNoteTemplate(template: NoteTemplateEntity, onReady: (File) -> Unit) {
        viewModelScope.launch {
            // Exports a single template passed in by the caller.
            runCatching { repository.exportNoteTemplate(template) }.onSuccess(onReady).onFailure { message = "模板导出失败：${it.message}" }
        }
    }

    companion object {
        fun factory(repository: LibraryRepository): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // modelClass is ignored; this factory always builds SolreDorViewModel, so the cast
            // holds only when that class is requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = SolreDorViewModel(repository) as T
        }
    }

}
