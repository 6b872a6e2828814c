// A stand-in for the translation service and the update manifest servers, which cannot be had here.
// It runs in-process on a free loopback port (JDK only) and serves:
//   POST /solredor/api/translate  {"text": …} -> 200 {"translatedText", "engine"}, translated word by word
//        with stubs/glossary.tsv (English word -> Chinese; unknown words kept as they are); blank text -> 400 {"detail"}
//   POST /solredor/api/dictionary {"text": word} -> 200 {"translation"}; unknown word -> 404 {"detail"}
//   GET  each path of `manifests` (path -> file; by default /solredor/latest.json -> stubs/latest.json);
//        any other path -> 404
// pointAppAtThis() sets the system properties that TranslationRepository and UpdateRepository read;
// stop() clears them. Files are read relative to the project root (the working directory of tests).
package com.solredor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class StandInServer(
    private val manifests: Map<String, File> = mapOf("/solredor/latest.json" to File("stubs/latest.json")),
) {
    private val glossary = File("stubs/glossary.tsv").readLines(Charsets.UTF_8)
        .filter { '\t' in it && !it.startsWith("#") }
        .associate { it.substringBefore('\t').trim().lowercase() to it.substringAfter('\t').trim() }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): StandInServer {
        server.createContext("/solredor/api/translate") { exchange ->
            val text = requestText(exchange)
            if (text.isBlank()) {
                reply(exchange, 400, """{"detail":"text is blank"}""")
            } else {
                val translated = Regex("[A-Za-z]+").replace(text) { glossary[it.value.lowercase()] ?: it.value }
                reply(exchange, 200, """{"translatedText":${quote(translated)},"engine":"SolreDor stand-in glossary"}""")
            }
        }
        server.createContext("/solredor/api/dictionary") { exchange ->
            val word = requestText(exchange).trim()
            val translation = glossary[word.lowercase()]
            when {
                word.isBlank() -> reply(exchange, 400, """{"detail":"text is blank"}""")
                translation == null -> reply(exchange, 404, """{"detail":${quote("no glossary entry for '$word'")}}""")
                else -> reply(exchange, 200, """{"translation":${quote(translation)}}""")
            }
        }
        server.createContext("/") { exchange ->
            val file = manifests[exchange.requestURI.path]
            if (file != null) reply(exchange, 200, file.readText()) else reply(exchange, 404, """{"detail":"not found"}""")
        }
        server.start()
        return this
    }

    /** Points the app's translation endpoint and update manifests (in the given order) at this server. */
    fun pointAppAtThis(manifestPaths: Collection<String> = manifests.keys): StandInServer {
        System.setProperty("solredor.translation.endpoint", "$baseUrl/solredor/api")
        System.setProperty("solredor.update.manifests", manifestPaths.joinToString(",") { baseUrl + it })
        return this
    }

    fun stop() {
        server.stop(0)
        System.clearProperty("solredor.translation.endpoint")
        System.clearProperty("solredor.update.manifests")
    }

    private fun reply(exchange: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    // Reads the "text" string of the request's JSON body; "" when there is none.
    private fun requestText(exchange: HttpExchange): String {
        val body = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        var i = Regex("\"text\"\\s*:\\s*\"").find(body)?.range?.last?.plus(1) ?: return ""
        val out = StringBuilder()
        while (body[i] != '"') {
            if (body[i] != '\\') {
                out.append(body[i++])
                continue
            }
            when (val escaped = body[i + 1]) {
                'u' -> out.append(body.substring(i + 2, i + 6).toInt(16).toChar()).also { i += 4 }
                'n' -> out.append('\n')
                'r' -> out.append('\r')
                't' -> out.append('\t')
                'b' -> out.append('\b')
                'f' -> out.append('\u000c')
                else -> out.append(escaped)
            }
            i += 2
        }
        return out.toString()
    }

    private fun quote(text: String) = buildString {
        append('"')
        text.forEach { c ->
            when {
                c == '"' || c == '\\' -> append('\\').append(c)
                c == '\n' -> append("\\n")
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
        }
        append('"')
    }
}
