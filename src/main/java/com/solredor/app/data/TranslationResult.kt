/*
 * Pairs translated text with the engine string reported for it.
 */
package com.solredor.app.data

data class TranslationResult(
    val translated: String,
    val engine: String,
)
