// Stand-in for the CMS back end that BuildConfig names (cms-backend.example and tv-updates.example),
// a server that can't be had here. It runs on the JDK's HTTPS server at 127.0.0.1:443 (stubs/hosts
// points both names there) and computes every answer from stubs/host/cms-data.json and the request.
package com.dorvaza.cms.tv.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object CmsStandIn {
    private const val BASE = "https://cms-backend.example"
    private val MEDIA_TYPE_LABELS = mapOf(
        "MOVIE" to "电影", "SERIES" to "剧集", "ANIME" to "动漫",
        "VARIETY" to "综艺", "DOCUMENTARY" to "纪录片", "CONCERT" to "演唱会",
    )
    private lateinit var data: JSONObject
    private lateinit var titles: List<JSONObject>
    private val favorites = mutableMapOf<String, MutableList<String>>()
    private val history = mutableMapOf<String, MutableList<JSONObject>>()
    private val clicks = mutableMapOf<String, Int>()

    /** Starts the server once per JVM; later calls (from other Robolectric sandboxes) find it running. */
    @Synchronized
    fun start() {
        if (System.getProperty("cms.standin.running") != null) return
        data = JSONObject(File("stubs/host/cms-data.json").readText())
        titles = data.getJSONArray("titles").let { array -> (0 until array.length()).map(array::getJSONObject) }
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) }
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newFixedThreadPool(4) { runnable -> Thread(runnable, "cms-stand-in").apply { isDaemon = true } }
            createContext("/") { exchange -> synchronized(this@CmsStandIn) { handle(exchange) } }
            start()
        }
        System.setProperty("cms.standin.running", "true")
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val query = parseQuery(exchange.requestURI.rawQuery)
        val device = exchange.requestHeaders.getFirst("x-device-id").orEmpty()
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val segments = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        try {
            when {
                method == "GET" && path == "/api/tv/home" -> ok(exchange, home())
                method == "GET" && path == "/api/tv/catalog" -> catalog(exchange, query)
                method == "GET" && path == "/api/tv/catalog/facets" -> ok(exchange, facets())
                method == "GET" && segments.size == 4 && segments[1] == "tv" && segments[2] == "movies" ->
                    ok(exchange, detail(title(segments[3])))
                method == "GET" && segments.size == 5 && segments[2] == "movies" && segments[4] == "play-sources" ->
                    ok(exchange, JSONArray(sources(title(segments[3]), null)))
                method == "GET" && segments.size == 5 && segments[2] == "episodes" && segments[4] == "play-sources" -> {
                    val (title, number) = episode(segments[3])
                    ok(exchange, JSONArray(sources(title, number)))
                }
                method == "POST" && segments.size == 4 && segments[1] == "movies" && segments[3] == "clicks" -> {
                    val id = title(segments[2]).getString("id")
                    clicks[id] = (clicks[id] ?: 0) + 1
                    ok(exchange, JSONObject().put("mediaId", id).put("clicks", clicks[id]))
                }
                method == "GET" && path == "/api/tv/favorites" -> ok(exchange, JSONArray(favorites[device].orEmpty().map {
                    JSONObject().put("media", card(title(it)))
                }))
                method == "POST" && path == "/api/favorites" -> {
                    val id = title(JSONObject(body).getString("mediaId")).getString("id")
                    val list = favorites.getOrPut(device) { mutableListOf() }
                    if (id !in list) list.add(0, id)
                    ok(exchange, JSONObject().put("mediaId", id))
                }
                method == "DELETE" && segments.size == 3 && segments[1] == "favorites" -> {
                    favorites[device]?.remove(segments[2])
                    ok(exchange, JSONObject().put("mediaId", segments[2]))
                }
                method == "GET" && path == "/api/tv/play-history" -> ok(exchange, JSONArray(history[device].orEmpty()))
                method == "POST" && path == "/api/play-history" -> ok(exchange, saveHistory(device, JSONObject(body)))
                method == "GET" && segments.size == 3 && segments[1] == "posters" && segments[2].matches(Regex("[a-f0-9]{64}")) ->
                    poster(exchange, segments[2], query["w"]?.firstOrNull()?.toIntOrNull() ?: 256)
                method == "GET" && (path == "/api/tv/app-version" || path == "/update/manifest.json") -> updateManifest(exchange, query)
                method == "GET" && (path == "/update/dorvaza-tv.apk" || path == "/api/tv/app/dorvaza-tv.apk") ->
                    send(exchange, 200, "application/vnd.android.package-archive", updateApk().readBytes())
                else -> fail(exchange, 404, "接口不存在")
            }
        } catch (missing: NoSuchElementException) {
            fail(exchange, 404, missing.message ?: "内容不存在")
        } catch (invalid: Exception) {
            fail(exchange, 400, "请求无效：${invalid.message}")
        }
    }

    private fun home(): JSONObject = JSONObject()
        .put("featured", JSONArray(titles.filter { it.optBoolean("featured") }.map(::card)))
        .put("sections", JSONArray(MEDIA_TYPE_LABELS.map { (type, label) ->
            JSONObject().put("title", "最新$label").put("mediaType", type)
                .put("items", JSONArray(titles.filter { it.getString("mediaType") == type }.sortedByDescending { it.getInt("year") }.take(8).map(::card)))
        }))

    private fun catalog(exchange: HttpExchange, query: Map<String, List<String>>) {
        val q = query["q"]?.firstOrNull()?.trim()?.lowercase()
        fun matches(title: JSONObject, key: String, values: (JSONObject) -> List<String>) =
            query[key].isNullOrEmpty() || values(title).any { it in query.getValue(key) }
        val yearRanges = query["yearRange"].orEmpty().map { range -> range.split('-').let { it[0].toInt()..it[1].toInt() } }
        val found = titles.filter { title ->
            (q == null || title.getString("title").lowercase().contains(q) || title.getString("overview").lowercase().contains(q)) &&
                matches(title, "mediaType") { listOf(it.getString("mediaType")) } &&
                matches(title, "genre") { genres(it) } &&
                matches(title, "region") { listOf(it.getString("region")) } &&
                matches(title, "regionGroup") { listOf(it.getString("regionGroup")) } &&
                matches(title, "year") { listOf(it.getInt("year").toString()) } &&
                (yearRanges.isEmpty() || yearRanges.any { title.getInt("year") in it })
        }.sortedWith(compareByDescending<JSONObject> { it.getInt("year") }.thenBy { it.getString("id") })
        val pageSize = (query["pageSize"]?.firstOrNull()?.toInt() ?: 30).coerceIn(1, 40)
        val page = (query["page"]?.firstOrNull()?.toInt() ?: 1).coerceAtLeast(1)
        val totalPages = (found.size + pageSize - 1) / pageSize
        val items = found.drop((page - 1) * pageSize).take(pageSize).map(::card)
        val meta = JSONObject().put("page", page).put("pageSize", pageSize).put("total", found.size).put("totalPages", totalPages)
        send(exchange, 200, JSONObject().put("success", true).put("data", JSONArray(items)).put("meta", meta))
    }

    private fun facets(): JSONObject {
        fun options(values: List<String>, label: (String) -> String = { it }) = JSONArray(
            values.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.map {
                JSONObject().put("value", it.key).put("label", label(it.key)).put("count", it.value)
            },
        )
        return JSONObject()
            .put("mediaTypes", options(titles.map { it.getString("mediaType") }) { MEDIA_TYPE_LABELS.getValue(it) })
            .put("genres", options(titles.flatMap(::genres)))
            .put("regions", options(titles.map { it.getString("region") }))
            .put("regionGroups", options(titles.map { it.getString("regionGroup") }))
            .put("years", JSONArray(titles.groupingBy { it.getInt("year") }.eachCount().map { (year, count) ->
                JSONObject().put("value", year).put("count", count)
            }))
    }

    private fun detail(title: JSONObject): JSONObject {
        val detail = card(title)
            .put("doubanScore", title.getDouble("score"))
            .put("tvPlayable", title.optBoolean("tvPlayable", true))
            .put("tvPlaySourceCount", sources(title, if (title.has("episodes")) 1 else null).size)
        val episodes = (1..title.optInt("episodes")).map { number ->
            JSONObject().put("id", "${title.getString("id")}-e$number").put("episodeNumber", number)
                // The last episode is not yet playable on TV.
                .put("title", episodeTitle(title, number))
                .put("tvPlayable", number < title.optInt("episodes"))
        }
        if (title.optBoolean("seasons")) {
            val half = (episodes.size + 1) / 2
            detail.put("seasons", JSONArray(listOf(
                JSONObject().put("seasonNumber", 2).put("episodes", JSONArray(episodes.drop(half))),
                JSONObject().put("seasonNumber", 1).put("episodes", JSONArray(episodes.take(half))),
            )))
        } else if (episodes.isNotEmpty()) {
            detail.put("episodes", JSONArray(episodes))
        }
        return detail
    }

    /** Play sources of a title or one of its episodes, built from its "lines"; some are ones the TV refuses. */
    private fun sources(title: JSONObject, episodeNumber: Int?): List<JSONObject> {
        val id = title.getString("id")
        val episodeId = episodeNumber?.let { "$id-e$it" }
        val base = "$BASE/media/$id" + (episodeNumber?.let { "/e$it" } ?: "")
        val lines = title.getJSONArray("lines").let { array -> (0 until array.length()).map(array::getString) }
        return lines.mapIndexed { index, line ->
            val (provider, url, name) = when (line) {
                "HLS" -> Triple("M3U8", "$base/index.m3u8", "高清线路")
                "MP4" -> Triple("MP4", "$base/video.mp4", "")
                "DASH" -> Triple("DASH", "$base/manifest.mpd", "DASH 线路")
                "RTMP" -> Triple("RTMP", "rtmp://cms-backend.example/live/$id", "直播线路")
                "HTTP" -> Triple("HLS", base.replace("https:", "http:") + "/plain.m3u8", "明文线路")
                else -> Triple(line, "$base/video.${line.lowercase()}", "旧线路")
            }
            JSONObject().put("id", "$id-${episodeNumber ?: 0}-$index").put("mediaId", id).put("episodeId", episodeId ?: JSONObject.NULL)
                .put("provider", provider).put("protocol", if (line == "HTTP") "HLS" else line)
                .put("sourceName", "线路 ${index + 1}").put("lineName", name).put("quality", if (line == "MP4") "720p" else "1080p")
                .put("url", url)
        }
    }

    private fun saveHistory(device: String, request: JSONObject): JSONObject {
        val title = title(request.getString("mediaId"))
        val episodeId = request.optString("episodeId").ifEmpty { null }
        val entry = JSONObject().put("media", card(title))
            .put("progressSeconds", request.getInt("progressSeconds"))
            .put("durationSeconds", request.optInt("durationSeconds"))
            .put("deviceType", request.optString("deviceType"))
        episodeId?.let { id ->
            val (_, number) = episode(id)
            entry.put("mediaEpisode", JSONObject().put("id", id).put("episodeNumber", number)
                .put("title", episodeTitle(title, number)))
        }
        val list = history.getOrPut(device) { mutableListOf() }
        list.removeAll { it.getJSONObject("media").getString("id") == title.getString("id") }
        list.add(0, entry)
        return entry
    }

    private fun updateManifest(exchange: HttpExchange, query: Map<String, List<String>>) {
        val current = query["currentVersionCode"]?.firstOrNull()?.toLongOrNull()
            ?: return fail(exchange, 400, "缺少 currentVersionCode")
        val release = data.getJSONObject("update")
        val apk = updateApk()
        val latest = release.getLong("latestVersionCode")
        ok(exchange, JSONObject()
            .put("enabled", true)
            .put("updateAvailable", latest > current)
            .put("latestVersionCode", latest)
            .put("latestVersionName", release.getString("latestVersionName"))
            .put("mandatory", release.getBoolean("mandatory"))
            .put("apkUrl", "https://tv-updates.example/update/dorvaza-tv.apk")
            .put("fallbackApkUrl", "$BASE/api/tv/app/dorvaza-tv.apk")
            .put("apkSha256", MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) })
            .put("apkSizeBytes", apk.length())
            .put("releaseNotes", release.getString("releaseNotes"))
            .put("publishedAt", release.getString("publishedAt")))
    }

    /** The APK that the build makes from stubs/update/AndroidManifest.xml with aapt. */
    private fun updateApk() = File("target/update.apk")

    /** A poster of the requested width (2:3), one colour derived from its hash, as a PNG. */
    private fun poster(exchange: HttpExchange, hash: String, width: Int) {
        val w = width.coerceIn(16, 1920)
        val h = w * 3 / 2
        val rgb = byteArrayOf(hash.substring(0, 2).toInt(16).toByte(), hash.substring(2, 4).toInt(16).toByte(), hash.substring(4, 6).toInt(16).toByte())
        val raw = ByteArrayOutputStream()
        DeflaterOutputStream(raw).use { out ->
            val row = ByteArray(1 + w * 3).also { for (x in 0 until w) rgb.copyInto(it, 1 + x * 3) }
            repeat(h) { out.write(row) }
        }
        val png = ByteArrayOutputStream()
        fun chunk(type: String, payload: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(payload) }
            png.write(java.nio.ByteBuffer.allocate(4).putInt(payload.size).array())
            png.write(type.toByteArray()); png.write(payload)
            png.write(java.nio.ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
        }
        png.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk("IHDR", java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", raw.toByteArray())
        chunk("IEND", ByteArray(0))
        send(exchange, 200, "image/png", png.toByteArray())
    }

    private fun card(title: JSONObject): JSONObject {
        val id = title.getString("id")
        return JSONObject().put("id", id).put("title", title.getString("title")).put("year", title.getInt("year"))
            .put("poster", "/api/posters/" + sha256("$id:poster")).put("backdrop", "/api/posters/" + sha256("$id:backdrop"))
            .put("overview", title.getString("overview")).put("region", title.getString("region"))
            .put("mediaType", title.getString("mediaType"))
    }

    private fun title(id: String): JSONObject =
        titles.firstOrNull { it.getString("id") == id } ?: throw NoSuchElementException("未找到影片：$id")

    /** Odd episodes have no title of their own, in detail and in history alike. */
    private fun episodeTitle(title: JSONObject, number: Int): Any =
        if (number % 2 == 0) "第${number}集 ${title.getString("title")}" else JSONObject.NULL

    private fun episode(id: String): Pair<JSONObject, Int> {
        val title = title(id.substringBeforeLast("-e"))
        val number = id.substringAfterLast("-e").toIntOrNull()?.takeIf { it in 1..title.optInt("episodes") }
            ?: throw NoSuchElementException("未找到剧集：$id")
        return title to number
    }

    private fun genres(title: JSONObject): List<String> = title.getJSONArray("genres").let { array -> (0 until array.length()).map(array::getString) }

    private fun sha256(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun parseQuery(raw: String?): Map<String, List<String>> = raw.orEmpty().split('&').filter(String::isNotEmpty)
        .map { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        .groupBy({ it.first }, { it.second })

    private fun ok(exchange: HttpExchange, data: Any) = send(exchange, 200, JSONObject().put("success", true).put("data", data))

    private fun fail(exchange: HttpExchange, status: Int, message: String) =
        send(exchange, status, JSONObject().put("success", false).put("error", JSONObject().put("message", message)))

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) =
        send(exchange, status, "application/json; charset=utf-8", body.toString().toByteArray())

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
