/*
 * Turns JSON response text from a content service into the TV app's model objects: home rows,
 * catalog pages and facets, media detail, play sources, favorites, history and update info. Each
 * public parser except appUpdate first passes the root through requiredDataObject or
 * requiredDataArray, which throw IllegalArgumentException carrying the server's error message
 * unless "success" is true. The payload is then mapped through the shared card, episode and
 * mapObjects helpers. Optional fields fall back to null, zero or a fixed default. Required fields
 * read with getString, getInt or getJSONObject throw org.json's JSONException when missing. The
 * object keeps no state.
 */
package com.dorvaza.cms.tv

import java.util.Calendar
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

object TvJsonParser {
    fun home(envelope: String): TvHomeData {
        val data = requiredDataObject(JSONObject(envelope))
        return TvHomeData(
            featured = mapObjects(data.optJSONArray("featured")) { card(it) },
            sections = mapObjects(data.optJSONArray("sections")) { obj ->
                TvHomeSection(
                    title = obj.optString("title", "最近更新"),
                    mediaType = obj.optString("mediaType", "UNKNOWN"),
                    items = mapObjects(obj.optJSONArray("items")) { card(it) },
                )
            },
        )
    }

    /**
     * Checks "success" itself because the list sits directly under "data" while the paging numbers
     * come from a sibling "meta" object, which may be absent.
     */
    fun catalog(envelope: String): TvCatalogPage {
        val root = JSONObject(envelope)
        if (!root.optBoolean("success")) {
            throw IllegalArgumentException(errorMessage(root))
        }
        val items = mapObjects(root.getJSONArray("data")) { card(it) }
        val meta = root.optJSONObject("meta") ?: JSONObject()
        // When meta gives no totalPages, it is a ceiling division: total 45 with pageSize 20 gives
        // (45 + 19) / 20 = 3, and a total of zero or less gives 0; without meta, pageSize falls
        // back to the item count, at least 1.
        val pageSize = meta.optInt("pageSize", items.size.coerceAtLeast(1))
        val total = meta.optInt("total", items.size)
        return TvCatalogPage(
            items = items,
            page = meta.optInt("page", 1).coerceAtLeast(1),
            pageSize = pageSize.coerceAtLeast(1),
            total = total.coerceAtLeast(items.size),
            totalPages = meta.optInt("totalPages", if (total <= 0) 0 else (total + pageSize.coerceAtLeast(1) - 1) / pageSize.coerceAtLeast(1)).coerceAtLeast(0),
        )
    }

    fun catalogFacets(envelope: String): TvCatalogFacets {
        val data = requiredDataObject(JSONObject(envelope))
        // The current year is taken in the Asia/Shanghai zone; year facets outside 1888 up to that
        // year, such as 2099 or 0, are dropped, and each year entry must carry an integer "value"
        // or parsing throws.
        val currentYear = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).get(Calendar.YEAR)
        return TvCatalogFacets(
            mediaTypes = catalogFacetsOptions(data, "mediaTypes"),
            genres = catalogFacetsOptions(data, "genres"),
            regions = catalogFacetsOptions(data, "regions"),
            regionGroups = catalogFacetsOptions(data, "regionGroups"),
            years = mapObjects(data.optJSONArray("years")) { obj ->
                TvYearFacet(
                    value = obj.getInt("value"),
                    count = obj.optInt("count"),
                )
            }.filter { it.value in 1888..currentYear },
        )
    }

    /**
     * An absent array yields an empty list; "value" and "label" are required, while "count"
     * defaults to 0.
     */
    private fun catalogFacetsOptions(data: JSONObject, name: String): List<TvFacetOption> =
        mapObjects(data.optJSONArray(name)) { obj ->
            TvFacetOption(
                value = obj.getString("value"),
                label = obj.getString("label"),
                count = obj.optInt("count"),
            )
        }

    fun detail(envelope: String): TvMediaDetail {
        val data = requiredDataObject(JSONObject(envelope))
        val episodes = mutableListOf<TvEpisode>()
        episodes += mapObjects(data.optJSONArray("episodes")) { episode(it) }
        // Episodes nested in seasons are merged into the flat list
        mapObjects(data.optJSONArray("seasons")) { season ->
            episodes += mapObjects(season.optJSONArray("episodes")) { episode(it) }
            // The lambda's result is discarded; it runs only to append each season's episodes
            // after the top-level ones.
            season
        }
        // distinctBy keeps the first episode with a given id, so a top-level episode wins over a
        // season copy; the stable sort then orders by episode number.
        return TvMediaDetail(
            card = card(data),
            score = optDoubleOrNull(data, "doubanScore"),
            tvPlayable = data.optBoolean("tvPlayable"),
            sourceCount = data.optInt("tvPlaySourceCount"),
            episodes = episodes
                .distinctBy { it.id }
                .sortedBy { it.number },
        )
    }

    /**
     * Every field read with getString is required, and sources that PlaybackPolicy.accepts rejects
     * are removed after parsing.
     */
    fun sources(envelope: String): List<TvPlaySource> {
        val data = requiredDataArray(JSONObject(envelope))
        return mapObjects(data) { source ->
            TvPlaySource(
                id = source.getString("id"),
                mediaId = source.getString("mediaId"),
                episodeId = optNullableString(source, "episodeId"),
                provider = source.getString("provider"),
                protocol = source.getString("protocol"),
                sourceName = source.optString("sourceName", "默认线路"),
                lineName = optNullableString(source, "lineName"),
                quality = optNullableString(source, "quality"),
                url = source.getString("url"),
            )
        }.filter { PlaybackPolicy.accepts(it) }
    }

    fun favorites(envelope: String): List<TvLibraryItem> {
        val data = requiredDataArray(JSONObject(envelope))
        return mapObjects(data) { item ->
            TvLibraryItem(card = card(item.getJSONObject("media")))
        }
    }

    fun history(envelope: String): List<TvLibraryItem> {
        val data = requiredDataArray(JSONObject(envelope))
        return mapObjects(data) { item ->
            val episode = item.optJSONObject("mediaEpisode")
            // The episode fields stay null when "mediaEpisode" is absent; without a usable title
            // the label is built from episodeNumber, which becomes 0 if that is missing.
            TvLibraryItem(
                card = card(item.getJSONObject("media")),
                progressSeconds = item.optInt("progressSeconds"),
                episodeId = episode?.let { optNullableString(it, "id") },
                episodeLabel = episode?.let { optNullableString(it, "title") ?: "第 ${it.optInt("episodeNumber")} 集" },
            )
        }
    }

    /**
     * Accepts either a wrapped envelope or a bare manifest, does not check "success", and rejects
     * input lacking either "enabled" or "updateAvailable".
     */
    fun appUpdate(envelope: String): TvAppUpdateInfo {
        val root = JSONObject(envelope)
        val data = root.optJSONObject("data") ?: root
        if (!data.has("enabled") || !data.has("updateAvailable")) {
            throw IllegalArgumentException("更新清单字段缺失")
        }
        return TvAppUpdateInfo(
            enabled = data.optBoolean("enabled"),
            updateAvailable = data.optBoolean("updateAvailable"),
            latestVersionCode = optLongOrNull(data, "latestVersionCode"),
            latestVersionName = optNullableString(data, "latestVersionName"),
            mandatory = data.optBoolean("mandatory"),
            apkUrl = optNullableString(data, "apkUrl"),
            fallbackApkUrl = optNullableString(data, "fallbackApkUrl"),
            apkSha256 = optNullableString(data, "apkSha256"),
            apkSizeBytes = optLongOrNull(data, "apkSizeBytes"),
            releaseNotes = optNullableString(data, "releaseNotes"),
            publishedAt = optNullableString(data, "publishedAt"),
        )
    }

    /**
     * "id" and "title" are required; the overview text goes through TvTextSanitizer.plainText
     * before being stored.
     */
    private fun card(data: JSONObject): TvMediaCard = TvMediaCard(
        id = data.getString("id"),
        title = data.getString("title"),
        year = optIntOrNull(data, "year"),
        poster = optNullableString(data, "poster"),
        backdrop = optNullableString(data, "backdrop"),
        overview = TvTextSanitizer.plainText(optNullableString(data, "overview")),
        region = optNullableString(data, "region"),
        mediaType = data.optString("mediaType", "UNKNOWN"),
    )

    private fun episode(data: JSONObject): TvEpisode = TvEpisode(
        id = data.getString("id"),
        number = data.getInt("episodeNumber"),
        title = optNullableString(data, "title"),
        tvPlayable = data.optBoolean("tvPlayable"),
    )

    private fun requiredDataObject(root: JSONObject): JSONObject {
        if (!root.optBoolean("success")) throw IllegalArgumentException(errorMessage(root))
        return root.getJSONObject("data")
    }

    private fun requiredDataArray(root: JSONObject): JSONArray {
        if (!root.optBoolean("success")) throw IllegalArgumentException(errorMessage(root))
        return root.getJSONArray("data")
    }

    /**
     * Falls back to a fixed message when there is no "error" object or its message is blank.
     */
    private fun errorMessage(root: JSONObject): String =
        root.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() } ?: "内容服务返回了无效响应"

    /**
     * org.json's isNull is also true for absent keys, so missing, JSON null and blank values all
     * give null; non-string values come back as their string form.
     */
    private fun optNullableString(obj: JSONObject, name: String): String? =
        if (obj.isNull(name)) null else obj.optString(name).takeIf { it.isNotBlank() }

    /**
     * A present value that cannot be read as a number gives optInt's default 0 rather than null,
     * and the double and long variants behave the same way (NaN for doubles).
     */
    private fun optIntOrNull(obj: JSONObject, name: String): Int? =
        if (obj.isNull(name)) null else obj.takeIf { it.has(name) }?.optInt(name)

    private fun optDoubleOrNull(obj: JSONObject, name: String): Double? =
        if (obj.isNull(name)) null else obj.takeIf { it.has(name) }?.optDouble(name)

    private fun optLongOrNull(obj: JSONObject, name: String): Long? =
        if (obj.isNull(name)) null else obj.takeIf { it.has(name) }?.optLong(name)

    /**
     * Keeps array order, and any element that is not a JSON object makes getJSONObject throw,
     * failing the whole parse.
     */
    private fun <T> mapObjects(array: JSONArray?, block: (JSONObject) -> T): List<T> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                add(block(array.getJSONObject(index)))
            }
        }
    }
}
