package com.solredor.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.solredor.app.data.LibraryRepository
import com.solredor.app.data.NoteTemplateEntity
import com.solredor.app.data.PublicationNoteEntity
import kotlinx.coroutines.launch
import java.io.File

/**
 * Each export runs in viewModelScope, so it is cancelled when the ViewModel is cleared; failures
 * only set message and never reach onReady.
 */
class SolreDorViewModel(
    private val repository: LibraryRepository,
) : ViewModel() {
    /**
     * onReady runs on viewModelScope's main dispatcher, so it can touch UI directly.
     */
    fun exportRis(onReady: (File) -> Unit) {
        viewModelScope.launch {
            // library.value is read once, when the coroutine starts, so later changes to the
            // library are not part of this file.
            runCatching { repository.exportRis(library.value) }
                .onSuccess(onReady)
                .onFailure { message = "RIS 导出失败：${it.message}" }
        }
    }

    fun exportBibtex(onReady: (File) -> Unit) {
        viewModelScope.launch {
            runCatching { repository.exportBibtex(library.value) }
                .onSuccess(onReady)
                .onFailure { message = "BibTeX 导出失败：${it.message}" }
        }
    }

    fun exportAnnotationsMarkdown(onReady: (File) -> Unit) {
        viewModelScope.launch {
            runCatching { repository.exportAnnotationsMarkdown(library.value) }
                .onSuccess(onReady)
                .onFailure { message = "标注导出失败：${it.message}" }
        }
    }

    fun exportPublicationNote(note: PublicationNoteEntity, onReady: (File) -> Unit) {
        viewModelScope.launch {
            runCatching { repository.exportPublicationNote(note) }.onSuccess(onReady).onFailure { message = "笔记导出失败：${it.message}" }
        }
    }

    fun exportNoteTemplate(template: NoteTemplateEntity, onReady: (File) -> Unit) {
        viewModelScope.launch {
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
