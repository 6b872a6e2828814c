/*
 * Fetches JSON update manifests and decides whether a newer build exists. check tries each
 * manifest URL in order through fetchManifest, the first usable manifest sets the result, and
 * every failure reason is kept for one final error.
 */
package com.solredor.app.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UpdateRepository {
    suspend fun check(): UpdateCheck = withContext(Dispatchers.IO) {
        // A comma-separated system property replaces the built-in pair; the linked set drops
        // duplicate URLs but keeps their order.
        val manifestUrls = System.getProperty("solredor.update.manifests")?.split(",")?.toCollection(linkedSetOf()) ?: linkedSetOf(
        "https://vault-updates.example/downloads/solredor/latest.json",
        "https://menu.vault-updates.example/solredor/latest.json"
        )
        val failures = mutableListOf<String>()
        for (manifestUrl in manifestUrls) {
            // Any exception from fetching or parsing is recorded with its message, and the loop
            // moves on to the next URL.
            val update = runCatching { fetchManifest(manifestUrl) }
                .onFailure { failures += "$manifestUrl（${it.message ?: "无响应"}）" }
                .getOrNull()
            if (update != null) {
                // 18 is the version code of this build; older manifests are skipped
                if (update.versionCode < 18) {
                    failures += "$manifestUrl（版本过旧）"
                    continue
                }
                // Example: versionCode 19 gives Available and 18 gives Current; 17 was already
                // skipped above.
                return@withContext if (update.versionCode > 18) {
                    UpdateCheck.Available(update)
                } else {
                    UpdateCheck.Current
                }
            }
        }
        // Reached only when no manifest succeeded; throws IllegalStateException listing each URL's
        // failure.
        error("无法连接可用的更新清单：${failures.joinToString("；")}")
    }

    private fun fetchManifest(manifestUrl: String): AppUpdate {
        val connection = URL(manifestUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "SolreDor/0.6.9 (Android)")
        try {
            // A non-200 response throws here, as does a missing required JSON key below, so check
            // records that URL as failed.
            require(connection.responseCode == HttpURLConnection.HTTP_OK) { "HTTP ${connection.responseCode}" }
            val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(text)
            val update = AppUpdate(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                apkUrl = json.getString("apkUrl"),
                sha256 = json.getString("sha256").lowercase(),
                releaseNotes = json.optString("releaseNotes", "功能改进与问题修复")
            )
            require(update.apkUrl.startsWith("https://")) { "更新地址必须使用 HTTPS" }
            // The hash was lowercased above, so uppercase hex passes; it must be exactly 64 hex
            // characters.
            require(update.sha256.matches(Regex("[0-9a-f]{64}"))) { "更新文件校验信息无效" }
            return update
        } finally {
            // Runs whether validation passes or throws.
            connection.disconnect()
        }
    }
}
