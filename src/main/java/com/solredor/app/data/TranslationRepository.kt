/*
 * Sends text to a remote translation service by HTTP POST and builds the result from the JSON
 * replies. translate checks and splits the text, posts each piece in turn with retries, and joins
 * the translated pieces with blank lines. dictionary posts one word with shorter timeouts and
 * retries only on I/O errors. Every request goes through post on the IO dispatcher, which throws
 * when the status is outside 200..299, and retry wraps post with waits that grow after each
 * failure.
 */
package com.solredor.app.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val TRANSLATION_ENDPOINT = "https://translate.example/solredor/api"
private const val MAX_TEXT_CHARACTERS = 8000
/**
 * Trimmed text up to this length goes out as one request; longer text is split into segments of at
 * most CHUNK_SEGMENT_CHARACTERS.
 */
private const val PRIMARY_CHUNK_CHARACTERS = 7000
private const val CHUNK_SEGMENT_CHARACTERS = 650

class TranslationRepository {
    suspend fun translate(
        text: String,
        onProgress: (completed: Int, total: Int) -> Unit = { _, _ -> },
    ): TranslationResult {
        val chunks = splitForTranslation(text)
        val responses = chunks.mapIndexed { index, chunk ->
            onProgress(index, chunks.size)
            // Progress is reported before and after each piece, so three pieces give 0/3, 1/3,
            // 1/3, 2/3, 2/3, 3/3.
            retry(attempts = 3) { post("translate", chunk) }.also {
                onProgress(index + 1, chunks.size)
            }
        }
        // Engine names drop blanks and duplicates and are joined with " / ". If no reply names an
        // engine, "SolreDor" is used.
        return TranslationResult(
            translated = responses.joinToString("\n\n") { it.getString("translatedText") },
            engine = responses.map { it.optString("engine") }
                .filter(String::isNotBlank)
                .distinct()
                .joinToString(" / ")
                .ifBlank { "SolreDor" },
        )
    }

    /**
     * With two attempts there is at most one retry, after 250 ms. Any error that is not an
     * IOException is rethrown at once.
     */
    suspend fun dictionary(word: String): String = retry(
        attempts = 2,
        initialDelayMillis = 250L,
        shouldRetry = { it is IOException },
    ) { post("dictionary", word, connectTimeout = 4000, readTimeout = 8000) }.getString("translation")

    private suspend fun post(
        path: String,
        text: String,
        connectTimeout: Int = 12_000,
        readTimeout: Int = 35_000,
    ): JSONObject = withContext(Dispatchers.IO) {
        // A system property, when set, replaces the built-in endpoint.
        val connection = (URL("${System.getProperty("solredor.translation.endpoint") ?: TRANSLATION_ENDPOINT}/$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            this.connectTimeout = connectTimeout
            this.readTimeout = readTimeout
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "SolreDor/0.6.9 (Android)")
        }
        try {
            connection.outputStream.bufferedWriter().use {
                it.write(JSONObject().put("text", text).toString())
            }
            val response = (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }
                .orEmpty()
                .let { runCatching { JSONObject(it) }.getOrDefault(JSONObject()) }
            if (connection.responseCode !in 200..299) {
                val detail = response.optString("detail").ifBlank { "HTTP ${connection.responseCode}" }
                val service = if (path == "dictionary") "查词服务" else "翻译服务"
                throw TranslationServiceException("${service}响应异常：$detail")
            }
            response
        } finally {
            // Runs on success and on failure, so the connection is always released.
            connection.disconnect()
        }
    }

    private suspend fun <T> retry(
        attempts: Int = 3,
        initialDelayMillis: Long = 700L,
        shouldRetry: (Throwable) -> Boolean = { true },
        block: suspend () -> T,
    ): T {
        require(attempts >= 1)
        var lastError: Throwable? = null
        // With the defaults, failures wait 700 ms and then 1400 ms. No wait follows the last
        // attempt.
        repeat(attempts) { attempt ->
            try {
                return block()
            } catch (error: Throwable) {
                lastError = error
                if (!shouldRetry(error)) throw error
                // Wait a little longer after each failed attempt.
                if (attempt < attempts - 1) delay(initialDelayMillis * (attempt + 1))
            }
        }
        // Rethrows the last caught error.
        throw lastError ?: IllegalStateException("翻译服务暂时不可用")
    }

    private fun splitForTranslation(text: String): List<String> {
        val normalized = text.trim()
        if (normalized.isBlank()) throw IllegalArgumentException("没有可翻译的文字")
        if (normalized.length > MAX_TEXT_CHARACTERS) {
            throw IllegalArgumentException("当前页文字超过 8,000 字符，请在翻译窗口中删减后重试")
        }
        if (normalized.length <= PRIMARY_CHUNK_CHARACTERS) return listOf(normalized)
        val chunks = mutableListOf<String>()
        // Break after sentence-ending punctuation or at blank lines.
        val sentences = normalized.split(Regex("(?<=[.!?。！？])\\s+|\\n{2,}"))
        var current = ""
        // Sentences are packed into pieces, joined by single spaces, while a piece stays within
        // 650 characters.
        sentences.map { it.trim() }.filter(String::isNotBlank).forEach { sentence ->
            if (sentence.length > CHUNK_SEGMENT_CHARACTERS) {
                if (current.isNotBlank()) {
                    chunks += current
                    current = ""
                }
                // Cuts at exact 650-character boundaries, even in the middle of a word.
                chunks += sentence.chunked(CHUNK_SEGMENT_CHARACTERS)
                return@forEach
            }
            if (current.length + sentence.length + 1 > CHUNK_SEGMENT_CHARACTERS) {
                chunks += current
                current = sentence
            } else {
                current = "$current $sentence".trim()
            }
        }
        if (current.isNotBlank()) chunks += current
        // Returns the whole text as one piece if no segment was produced.
        return chunks.ifEmpty { listOf(normalized) }
    }
}
