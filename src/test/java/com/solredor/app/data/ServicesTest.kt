/*
 * Tests TranslationRepository and UpdateRepository end to end against a StandInServer on a
 * loopback port. Each test first calls pointAppAtThis, which sets the system properties both
 * repositories read. The stop method, run after each test, clears those properties again. The
 * translation tests cover progress, the length limit and splitting; the update tests cover
 * choosing a manifest and the combined error.
 */
package com.solredor.app.data

import com.solredor.stubs.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    /**
     * Apart from /new, each entry is a temp file from manifest() whose version, URL or hash sets
     * up one case. start() runs in the initializer, so each test instance gets its own listening
     * server.
     */
    private val server = StandInServer(
        mapOf(
            "/new/latest.json" to File("stubs/latest.json"),
            "/current/latest.json" to manifest(18),
            "/old/latest.json" to manifest(17),
            "/http/latest.json" to manifest(19, apkUrl = "http://vault-updates.example/a.apk"),
            "/badhash/latest.json" to manifest(19, sha256 = "1234"),
        ),
    ).start()

    @After
    fun stop() = server.stop()

    @Test
    fun shortTextGoesOutInOneRequestAndOver8000IsRejectedBeforeAny() = runBlocking {
        server.pointAppAtThis()
        val progress = mutableListOf<Pair<Int, Int>>()
        // The server replaces each glossary word and keeps other words unchanged, and one request
        // gives progress (0,1) then (1,1).
        val result = TranslationRepository().translate("The model learns from data.") { done, total -> progress += done to total }
        assertEquals("这个 模型 学习 从 数据.", result.translated)
        assertEquals("SolreDor stand-in glossary", result.engine)
        assertEquals(listOf(0 to 1, 1 to 1), progress)

        progress.clear()
        val error = assertThrows(IllegalArgumentException::class.java) {
            // 8001 characters is one past the limit, so translate throws before the first progress
            // callback.
            runBlocking { TranslationRepository().translate("a".repeat(8001)) { done, total -> progress += done to total } }
        }
        assertTrue(error.message!!.contains("8,000"))
        assertEquals(emptyList<Pair<Int, Int>>(), progress)
    }

    @Test
    fun textOver7000IsSplitIntoSegmentsWithProgressPerChunk() = runBlocking {
        server.pointAppAtThis()
        val progress = mutableListOf<Pair<Int, Int>>()
        // 260 sentences of 27 characters; 23 fit in one 650-character segment, so 12 segments.
        val result = TranslationRepository().translate("The model learns from data. ".repeat(260)) { done, total ->
            progress += done to total
        }
        // The callback fires twice per segment, (i,12) then (i+1,12), which gives 24 pairs from
        // (0,12) to (12,12).
        assertEquals((0 until 12).flatMap { listOf(it to 12, it + 1 to 12) }, progress)
        val segments = result.translated.split("\n\n")
        assertEquals(12, segments.size)
        assertTrue(segments.all { it.startsWith("这个 模型 学习 从 数据.") })
    }

    @Test
    fun dictionaryFindsAWordAndSurfacesTheServiceDetail() = runBlocking {
        server.pointAppAtThis()
        // The server lowercases the word before the lookup, so "Model" finds its entry.
        assertEquals("模型", TranslationRepository().dictionary("Model"))
        val error = assertThrows(IllegalStateException::class.java) {
            runBlocking { TranslationRepository().dictionary("zebra") }
        }
        // On a 404, dictionary throws with a fixed prefix followed by the server's detail text.
        assertEquals("查词服务响应异常：no glossary entry for 'zebra'", error.message)
    }

    @Test
    fun newerManifestIsAvailableAnd18IsCurrent() = runBlocking {
        server.pointAppAtThis(listOf("/new/latest.json"))
        val available = UpdateRepository().check() as UpdateCheck.Available
        assertEquals(19, available.update.versionCode)
        server.pointAppAtThis(listOf("/current/latest.json"))
        assertEquals(UpdateCheck.Current, UpdateRepository().check())
    }

    @Test
    fun errorListsEachManifestWhenAllFailOrAreOlder() = runBlocking {
        val paths = listOf("/old/latest.json", "/http/latest.json", "/badhash/latest.json", "/missing/latest.json")
        server.pointAppAtThis(paths)
        // Each manifest fails for its own reason: 17 is too old, the APK URL is plain HTTP, "1234"
        // is not a 64-character hash, and the last path returns 404.
        val error = assertThrows(IllegalStateException::class.java) { runBlocking { UpdateRepository().check() } }
        val reasons = listOf("版本过旧", "更新地址必须使用 HTTPS", "更新文件校验信息无效", "HTTP 404")
        // The reasons keep the listed order, each after its full URL in full-width brackets.
        val expected = paths.zip(reasons) { path, reason -> "${server.baseUrl}$path（$reason）" }
        assertEquals("无法连接可用的更新清单：${expected.joinToString("；")}", error.message)
    }

    /**
     * The defaults make a valid manifest, and callers override one field to make it fail.
     */
    private fun manifest(versionCode: Int, apkUrl: String = "https://vault-updates.example/a.apk", sha256: String = "ab".repeat(32)) =
        File.createTempFile("manifest", ".json").apply {
            deleteOnExit()
            writeText(
                """{"versionCode":$versionCode,"versionName":"0.$versionCode","apkUrl":"$apkUrl","sha256":"$sha256","releaseNotes":"n"}""",
            )
        }
}
