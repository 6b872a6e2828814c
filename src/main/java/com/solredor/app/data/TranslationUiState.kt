/*
 * The possible translation UI states: idle, loading with completed and total chunk counts, a
 * translated text with its engine, a dictionary entry, or an error message.
 */
package com.solredor.app.data

sealed interface TranslationUiState {
    data object Idle : TranslationUiState

    data class Loading(
        val completedChunks: Int = 0,
        val totalChunks: Int = 0
    ) : TranslationUiState

    data class Translation(
        val original: String,
        val translated: String,
        val engine: String
    ) : TranslationUiState

    data class Dictionary(
        val word: String,
        val translation: String
    ) : TranslationUiState

    data class Error(val message: String) : TranslationUiState
}
