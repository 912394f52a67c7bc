/*
 * Client for a TV backend's JSON HTTP API that runs each call on a three-thread pool and delivers
 * a Result on the main thread. Public methods build a path and pass it to get, which parses the
 * body with a TvJsonParser function, or straight to request, which calls executeRequest and posts
 * the outcome back. Every request carries a device id that is created once and kept in shared
 * preferences. appUpdate skips baseUrl and works through the update manifest endpoints from
 * UpdateEndpointPolicy. Calls with an empty callback ignore the result, failures included.
 */
package com.dorvaza.cms.tv

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TvApiClient(context: Context) {
  private val appContext = context.applicationContext
  private val main = Handler(Looper.getMainLooper())
  private val executor: ExecutorService = Executors.newFixedThreadPool(3)
  private val baseUrl = BuildConfig.TV_API_BASE_URL.trimEnd('/')
  /**
   * Lazy, so the endpoint list is built on the first appUpdate call and then reused.
   */
  private val updateManifestUrls by lazy {
    UpdateEndpointPolicy.endpoints(
      BuildConfig.TV_UPDATE_MANIFEST_URLS,
      baseUrl,
      BuildConfig.DEBUG
    )
  }
  val deviceId: String

  init {
    val prefs = appContext.getSharedPreferences("dorvaza_tv", Context.MODE_PRIVATE)
    // The id is generated only when none is stored, so later instances reuse it; apply() saves it
    // asynchronously.
    deviceId = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
      prefs.edit().putString("device_id", it).apply()
    }
  }

  fun home(callback: (Result<TvHomeData>) -> Unit) = get("/tv/home", TvJsonParser::home, callback)

  fun catalog(
    query: String? = null,
    mediaTypes: Collection<String> = emptyList(),
    genres: Collection<String> = emptyList(),
    regions: Collection<String> = emptyList(),
    regionGroups: Collection<String> = emptyList(),
    years: Collection<Int> = emptyList(),
    yearRanges: Collection<String> = emptyList(),
    page: Int = 1,
    pageSize: Int = 30,
    callback: (Result<TvCatalogPage>) -> Unit
  ) {
    // Each list value gets its own key=value pair, so keys repeat. Blank strings are skipped, and
    // values are trimmed and URL-encoded. For example, genres ["Drama", " "] with page 0 and
    // pageSize 100 gives "genre=Drama&page=1&pageSize=40".
    val params = buildList {
      query?.takeIf(String::isNotBlank)?.let { add("q=${queryValue(it)}") }
      mediaTypes.filter(String::isNotBlank).forEach { add("mediaType=${queryValue(it)}") }
      genres.filter(String::isNotBlank).forEach { add("genre=${queryValue(it)}") }
      regions.filter(String::isNotBlank).forEach { add("region=${queryValue(it)}") }
      regionGroups.filter(String::isNotBlank).forEach { add("regionGroup=${queryValue(it)}") }
      // Years are Ints, so they are added without encoding.
      years.forEach { add("year=$it") }
      yearRanges.filter(String::isNotBlank).forEach { add("yearRange=${queryValue(it)}") }
      add("page=${page.coerceAtLeast(1)}")
      add("pageSize=${pageSize.coerceIn(1, 40)}")
    }
    get("/tv/catalog?${params.joinToString("&")}", TvJsonParser::catalog, callback)
  }

  fun catalogFacets(callback: (Result<TvCatalogFacets>) -> Unit) = get("/tv/catalog/facets", TvJsonParser::catalogFacets, callback)

  fun detail(mediaId: String, callback: (Result<TvMediaDetail>) -> Unit) {
    get("/tv/movies/${path(mediaId)}", TvJsonParser::detail, callback)
  }

  fun recordClick(mediaId: String) {
    // The response and any failure are discarded.
    request("POST", "/movies/${path(mediaId)}/clicks", null) {}
  }

  fun movieSources(mediaId: String, callback: (Result<List<TvPlaySource>>) -> Unit) {
    get("/tv/movies/${path(mediaId)}/play-sources", TvJsonParser::sources, callback)
  }

  fun episodeSources(episodeId: String, callback: (Result<List<TvPlaySource>>) -> Unit) {
    get("/tv/episodes/${path(episodeId)}/play-sources", TvJsonParser::sources, callback)
  }

  fun favorites(callback: (Result<List<TvLibraryItem>>) -> Unit) {
    get("/tv/favorites", TvJsonParser::favorites, callback)
  }

  fun history(callback: (Result<List<TvLibraryItem>>) -> Unit) {
    get("/tv/play-history", TvJsonParser::history, callback)
  }

  fun appUpdate(currentVersionCode: Long, callback: (Result<TvAppUpdateInfo>) -> Unit) {
    executor.execute {
      val result = runCatching {
        // Each endpoint gets the current version code added by withCurrentVersion. The parsed
        // manifest is then normalized against that code. An exception that escapes firstSuccessful
        // becomes a failed Result for the callback.
        UpdateEndpointPolicy.firstSuccessful(updateManifestUrls) { endpoint: String ->
          val urlWithVersion = UpdateEndpointPolicy.withCurrentVersion(endpoint, currentVersionCode)
          AppUpdatePolicy.normalizeForCurrentVersion(
            TvJsonParser.appUpdate(executeRequest("GET", urlWithVersion, null)),
            currentVersionCode
          )
        }
      }
      main.post { callback(result) }
    }
  }

  fun addFavorite(mediaId: String, callback: (Result<Unit>) -> Unit) {
    // The body is {"mediaId": ...}, and map {} discards the response text.
    request("POST", "/favorites", JSONObject().put("mediaId", mediaId).toString()) { result ->
      callback(result.map {})
    }
  }

  fun removeFavorite(mediaId: String, callback: (Result<Unit>) -> Unit) {
    request("DELETE", "/favorites/${path(mediaId)}", null) { result ->
      callback(result.map {})
    }
  }

  fun saveProgress(mediaId: String, episodeId: String?, progressSeconds: Int, durationSeconds: Int?) {
    val request = JSONObject()
      .put("mediaId", mediaId)
      .put("progressSeconds", progressSeconds.coerceAtLeast(0))
      .put("deviceType", "android_tv")
    episodeId?.let { request.put("episodeId", it) }
    // A zero, negative or null duration leaves the field out.
    durationSeconds?.takeIf { it > 0 }?.let { request.put("durationSeconds", it) }
    request("POST", "/play-history", request.toString()) {}
  }

  private fun <T> get(path: String, parser: (String) -> T, callback: (Result<T>) -> Unit) {
    // mapCatching turns a parser exception into a failed Result, so it never throws inside the
    // main-thread callback.
    request("GET", path, null) { result -> callback(result.mapCatching(parser)) }
  }

  private fun request(method: String, path: String, body: String?, callback: (Result<String>) -> Unit) {
    executor.execute {
      val result = runCatching { executeRequest(method, baseUrl + path, body) }
      // Callbacks run on the main looper, so they may touch UI directly.
      main.post { callback(result) }
    }
  }

  private fun executeRequest(method: String, fullUrl: String, body: String?): String {
    val connection = URI.create(fullUrl).toURL().openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.connectTimeout = 8_000
    connection.readTimeout = 15_000
    connection.setRequestProperty("Accept", "application/json")
    connection.setRequestProperty("x-device-id", deviceId)
    if (body != null) {
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    }
    try {
      body?.let { connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer -> writer.write(it) } }
      val code = connection.responseCode
      // errorStream can be null when there is no error body. The safe call and orEmpty() then turn
      // it into "".
      val stream = if (code in 200..299) connection.inputStream else connection.errorStream
      val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
      if (code !in 200..299) {
        // The message is read from {"error":{"message":...}}. If the body is not JSON or the
        // message is blank, the text falls back to the status code, so 404 gives "请求失败 (404)".
        val message = runCatching { JSONObject(text).optJSONObject("error")?.optString("message") }
          .getOrNull()
          ?.takeIf(String::isNotBlank)
          ?: "请求失败 ($code)"
        throw IllegalStateException(message)
      }
      return text
    } finally {
      // Runs on success and on throw, releasing the connection either way.
      connection.disconnect()
    }
  }

  /**
   * URLEncoder uses form encoding, so a space in an id becomes "+" inside the path segment.
   */
  private fun path(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

  /**
   * Unlike path(), this trims the value before encoding it.
   */
  private fun queryValue(value: String): String = URLEncoder.encode(value.trim(), StandardCharsets.UTF_8.name())
}
