/*
 * Checks on the plain JVM the pure rule objects the screens rest on: JSON parsing, playback and
 * image URL policies, HTML sanitizing, the image disk cache, search readiness, the parental
 * schedule and session, and the update policies. Each case feeds fixed inputs and compares exact
 * outputs, so changing a rule means changing an expectation here. card builds minimal media JSON,
 * and release builds update info that passes validation, so changing one argument isolates one
 * validation message.
 */
package com.dorvaza.cms.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.Calendar
import java.util.TimeZone

/** The rules the jobs rest on, on the plain JVM. */
class RulesTest {
    /**
     * Each case gets a fresh directory, which JUnit deletes afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * extra is spliced in before the closing brace, so it must begin with a comma.
     */
    private fun card(id: String, extra: String = "") = """{"id":"$id","title":"T$id","mediaType":"SERIES"$extra}"""

    @Test
    fun parserReadsEnvelopesAndReportsTheirErrors() {
        // A failed envelope's message becomes the exception message.
        assertEquals("没找到", assertThrows(IllegalArgumentException::class.java) {
            TvJsonParser.detail("""{"success":false,"error":{"message":"没找到"}}""")
        }.message)
        // A blank message is replaced by a generic invalid-response message.
        assertEquals("内容服务返回了无效响应", assertThrows(IllegalArgumentException::class.java) {
            TvJsonParser.favorites("""{"success":false,"error":{"message":" "}}""")
        }.message)
        // Episodes come from both a top-level list and two seasons.
        val detail = TvJsonParser.detail("""{"success":true,"data":${card("s", ""","doubanScore":8.5,"tvPlaySourceCount":2,
            "episodes":[{"id":"e3","episodeNumber":3}],
            "seasons":[{"episodes":[{"id":"e2","episodeNumber":2,"tvPlayable":true},{"id":"e3","episodeNumber":3}]},
                       {"episodes":[{"id":"e1","episodeNumber":1,"title":"序"}]}],
            "overview":"<p>a&amp;b</p>"""")}}""")
        // Each episode appears once, ordered by number: e3 occurs twice in the input, and e1 comes
        // from the second season but is listed first.
        assertEquals(listOf("e1", "e2", "e3"), detail.episodes.map { it.id })
        assertEquals(8.5, detail.score!!, 0.0)
        assertEquals(2, detail.sourceCount)
        // The HTML overview becomes plain text, with &amp; decoded.
        assertEquals("a&b", detail.card.overview)
        // The first entry's episode has a blank title; the second entry has no episode and no
        // progress.
        val history = TvJsonParser.history("""{"success":true,"data":[{"media":${card("s")},"progressSeconds":75,
            "mediaEpisode":{"id":"e4","episodeNumber":4,"title":""}},{"media":${card("m")}}]}""")
        // A blank episode title falls back to "第 4 集", and a missing episode gives a null label.
        assertEquals(listOf("第 4 集", null), history.map { it.episodeLabel })
        // Missing progress reads as 0.
        assertEquals(listOf(75, 0), history.map { it.progressSeconds })
        // An update manifest without its required fields is refused with this message.
        assertEquals("更新清单字段缺失", assertThrows(IllegalArgumentException::class.java) {
            TvJsonParser.appUpdate("""{"data":{"enabled":true}}""")
        }.message)
    }

    @Test
    fun parserKeepsOnlySourcesTheTvCanPlay() {
        fun source(protocol: String, provider: String, url: String) =
            """{"id":"$protocol$url","mediaId":"m","provider":"$provider","protocol":"$protocol","url":"$url","lineName":""}"""
        val sources = TvJsonParser.sources("""{"success":true,"data":[${source("HLS", "M3U8", "https://h/a.m3u8")},
            ${source("RTMP", "RTMP", "rtmp://h/live")},${source("MP4", "MP4", "http://h/a.mp4")},${source("DASH", "DASH", "https://h/a.mpd")}]}""")
        // RTMP and the plain-http MP4 are dropped; the HTTPS HLS and DASH lines stay, in input
        // order.
        assertEquals(listOf("HLS", "DASH"), sources.map { it.protocol })
        // A blank line name is replaced by the default name.
        assertEquals("默认线路", sources.first().displayName)
    }

    @Test
    fun catalogPageArithmeticAndFacetYearBounds() {
        val page = TvJsonParser.catalog("""{"success":true,"data":[${card("a")},${card("b")}],"meta":{"page":2,"pageSize":2,"total":5}}""")
        // totalPages is 5 items over pages of 2, rounded up to 3; page 2 of 3 still has more.
        assertEquals(3, page.totalPages)
        assertTrue(page.hasMore)
        val bare = TvJsonParser.catalog("""{"success":true,"data":[]}""")
        // With no meta the page reads as page 1, size 1, 0 total and 0 pages, with nothing more to
        // load.
        assertEquals(listOf(1, 1, 0, 0), listOf(bare.page, bare.pageSize, bare.total, bare.totalPages))
        assertFalse(bare.hasMore)
        // The current year is taken in Asia/Shanghai, the same zone in which the parser's upper
        // bound is expected.
        val year = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).get(Calendar.YEAR)
        val facets = TvJsonParser.catalogFacets("""{"success":true,"data":{"genres":[{"value":"g","label":"G","count":2}],
            "years":[{"value":1887},{"value":1888,"count":1},{"value":$year},{"value":${year + 1}}]}}""")
        // 1887 is dropped even though the current year, also without a count, is kept, so the
        // lower bound is 1888. The year after the current one is dropped as well.
        assertEquals(listOf(1888, year), facets.years.map { it.value })
        assertEquals(listOf(TvFacetOption("g", "G", 2)), facets.genres)
    }

    @Test
    fun playbackPolicyAcceptsOnlyHttpsStreamsOfKnownKinds() {
        fun source(protocol: String, provider: String, url: String) =
            TvPlaySource("1", "m", null, provider, protocol, "s", null, null, url)
        // Accepted only when all of these hold: HTTPS, no user info, a known protocol, a provider
        // that fits it and a well-formed URL. Each case below breaks one of them.
        assertTrue(PlaybackPolicy.accepts(source("HLS", "M3U8", "https://cdn.example/a.m3u8")))
        assertFalse(PlaybackPolicy.accepts(source("HLS", "M3U8", "http://cdn.example/a.m3u8")))
        assertFalse(PlaybackPolicy.accepts(source("HLS", "M3U8", "https://user:pw@cdn.example/a.m3u8")))
        assertFalse(PlaybackPolicy.accepts(source("FLV", "FLV", "https://cdn.example/a.flv")))
        assertFalse(PlaybackPolicy.accepts(source("MP4", "YOUTUBE", "https://cdn.example/a.mp4")))
        assertFalse(PlaybackPolicy.accepts(source("MP4", "MP4", "https://cdn example/a b")))
        assertEquals("application/dash+xml", PlaybackPolicy.mimeType("DASH"))
        // mimeType throws for a protocol it does not know.
        assertThrows(IllegalArgumentException::class.java) { PlaybackPolicy.mimeType("FLV") }
    }

    @Test
    fun imageUrlsResolveSizeAndSample() {
        val base = "https://cms.example/api"
        // A path starting with / resolves against the base's origin, and a relative one resolves
        // under the base path /api.
        assertEquals("https://cms.example/api/posters/a.png", TvImageUrlPolicy.resolve("/api/posters/a.png", base))
        assertEquals("https://cms.example/api/img/a.png", TvImageUrlPolicy.resolve("img/a.png", base))
        // Plain http and blank input both give null.
        assertNull(TvImageUrlPolicy.resolve("http://cms.example/a.png", base))
        assertNull(TvImageUrlPolicy.resolve("  ", base))
        val poster = "https://cms.example/api/posters/" + "a".repeat(64)
        // Only poster URLs gain a width: a request of 300 becomes w=384 and 2500 becomes w=1920.
        // An existing query is kept, with &w added after it.
        assertEquals("$poster?w=384", TvImageUrlPolicy.sizedUrl(poster, 300))
        assertEquals("$poster?v=1&w=1920", TvImageUrlPolicy.sizedUrl("$poster?v=1", 2500))
        // A URL outside the posters path comes back unchanged.
        assertEquals("https://cms.example/other.png", TvImageUrlPolicy.sizedUrl("https://cms.example/other.png", 300))
        // At a sample size of 4, the 4000×3000 image decodes to 1000×750, which still covers
        // 640×360. A zero dimension gives 1.
        assertEquals(4, TvImageUrlPolicy.sampleSize(4000, 3000, 640, 360))
        assertEquals(1, TvImageUrlPolicy.sampleSize(0, 3000, 640, 360))
    }

    @Test
    fun sanitizerTurnsHtmlIntoPlainText() {
        // Style and script content is dropped. A closing p and each br turn into line breaks, and
        // the three breaks collapse to one blank line. &nbsp; becomes a space. The doubly encoded
        // &amp;lt; decodes only one level, to <. &#x2603; becomes ☃, and &#1114112;, one above the
        // highest Unicode code point, stays as written.
        assertEquals("第一段\n第二 行\n\n末尾 <b> & ☃ &#1114112;",
            TvTextSanitizer.plainText("<style>p{}</style><p>第一段</p><div>第二&nbsp;行<br/><br><br></div><script>x()</script>末尾 &amp;lt;b&amp;gt; &amp; &#x2603; &#1114112;"))
        // Markup that holds only whitespace gives null.
        assertNull(TvTextSanitizer.plainText("<p> </p>"))
    }

    @Test
    fun diskCacheCommitsKeepsTheFirstAndEvictsTheOldest() {
        // The cache holds at most 10 bytes.
        val cache = TvImageDiskCache(folder.newFolder("cache"), maxBytes = 10)
        fun download(bytes: Int) = cache.newTemporaryFile().apply { writeBytes(ByteArray(bytes)) }
        // An empty download is not committed.
        assertNull(cache.commit("u0", download(0)))
        val first = cache.commit("u1", download(4))!!
        // A second commit under the same key returns the first file and keeps its 4 bytes.
        assertEquals(first, cache.commit("u1", download(6)))
        assertEquals(4L, cache.get("u1")!!.length())
        // Marks u1 as the oldest entry. Adding 8 bytes brings the total to 12, over the limit of
        // 10, so u1 is removed.
        first.setLastModified(1_000)
        cache.commit("u2", download(8))
        assertNull("the oldest entry goes when the cache is over its size", cache.get("u1"))
        // 11 bytes exceed the whole cache, so nothing is kept.
        assertNull("an entry larger than the cache is not kept", cache.commit("u3", download(11)))
    }

    @Test
    fun searchQueriesNeedTwoCharactersOrOneIdeograph() {
        // Input is trimmed first. " a " is one letter and "--" has no letters or digits, so both
        // fail. "a1", the single ideograph and " ab " pass.
        assertEquals(
            listOf(false, false, false, true, true, true),
            listOf("", " a ", "--", "a1", "星", " ab ").map(TvSearchQueryPolicy::isReady),
        )
    }

    @Test
    fun parentalScheduleWindows() {
        fun scheduled(start: Int, end: Int) = ParentalLockConfig(ParentalLockMode.SCHEDULED, start, end)
        // Overnight window from 20:00 to 07:00. 23:00 and 06:59 are inside, 07:00 is out because
        // the end is exclusive, 12:00 is out, and 20:00 is in because the start is inclusive.
        val overnight = scheduled(20 * 60, 7 * 60)
        assertEquals(
            listOf(true, true, false, false, true),
            listOf(23 * 60, 6 * 60 + 59, 7 * 60, 12 * 60, 20 * 60).map { ParentalLockPolicy.requiresPin(overnight, it) },
        )
        // When start equals end, the lock covers the whole day.
        assertTrue("equal bounds lock the whole day", ParentalLockPolicy.requiresPin(scheduled(300, 300), 1000))
        // The end minute itself is outside the window.
        assertFalse(ParentalLockPolicy.requiresPin(scheduled(60, 120), 120))
        // The default config is OFF and never asks; ALWAYS asks at any minute.
        assertFalse(ParentalLockPolicy.requiresPin(ParentalLockConfig(), 23 * 60))
        assertTrue(ParentalLockPolicy.requiresPin(ParentalLockConfig(ParentalLockMode.ALWAYS), 12 * 60))
        // Negative minutes wrap into the day: -60 formats as 23:00.
        assertEquals("23:00", ParentalLockPolicy.formatMinute(-60))
        // An unknown stored mode reads as OFF.
        assertEquals(ParentalLockMode.OFF, ParentalLockMode.fromStored("SOMETIMES"))
        // Exactly six digits are required, and a leading zero is allowed.
        assertEquals(listOf(true, false, false), listOf("012345", "12345", "12345a").map(ParentalLockPolicy::isSixDigitPin))
    }

    @Test
    fun sessionRelocksAfterFiveMinutesAway() {
        val tracker = ParentalLockSessionTracker()
        tracker.unlock()
        // Coming to the foreground with no background time recorded keeps the session unlocked.
        tracker.onForeground(1_000_000)
        assertTrue("no recorded background time never relocks", tracker.isUnlocked())
        tracker.onBackground(0)
        // 299_999 ms away is under five minutes, so the session stays unlocked.
        tracker.onForeground(299_999)
        assertTrue(tracker.isUnlocked())
        tracker.onBackground(300_000)
        // Exactly 300_000 ms away relocks it.
        tracker.onForeground(600_000)
        assertFalse(tracker.isUnlocked())
    }

    /**
     * The defaults form a valid, mandatory update to version 18, checked against current version
     * 17.
     */
    private fun release(
        apkUrl: String? = "https://u.example/a.apk",
        fallback: String? = "https://u.example/b.apk",
        sha: String? = "a".repeat(64),
        size: Long? = 10,
        name: String? = "0.4.11",
        latest: Long? = 18,
        mandatory: Boolean = true,
    ) = TvAppUpdateInfo(true, true, latest, name, mandatory, apkUrl, fallback, sha, size, null, null)

    @Test
    fun updatePolicyNormalizesValidatesAndFallsBackOnce() {
        // A disabled release is not offered.
        assertFalse(AppUpdatePolicy.normalizeForCurrentVersion(release().copy(enabled = false), 17).updateAvailable)
        val same = AppUpdatePolicy.normalizeForCurrentVersion(release(latest = 17), 17)
        // A release at the current version is neither offered nor mandatory.
        assertFalse(same.updateAvailable || same.mandatory)
        assertTrue(AppUpdatePolicy.normalizeForCurrentVersion(release(), 17).mandatory)
        // A missing latest version code is refused.
        assertThrows(IllegalArgumentException::class.java) { AppUpdatePolicy.normalizeForCurrentVersion(release(latest = null), 17) }
        // Each entry changes one field of an otherwise valid release and expects its own message.
        mapOf(
            release(apkUrl = "http://u.example/a.apk") to "更新地址必须使用无凭据的 HTTPS",
            release(fallback = "https://u.example/a.apk") to "备用更新地址不能与主地址相同",
            release(sha = "xyz") to "更新包校验值无效",
            release(size = 0) to "更新包大小无效",
            release(name = " ") to "更新版本名称缺失",
            release(latest = 17) to "更新版本号必须高于当前版本",
        ).forEach { (info, message) ->
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { AppUpdatePolicy.requireValid(info, 17) }.message)
        }
        // The fallback uses the backup URL.
        val fallback = AppUpdatePolicy.fallback(release())!!
        assertEquals("https://u.example/b.apk", fallback.apkUrl)
        // Asking that fallback for another gives null, so at most one fallback is tried.
        assertNull(AppUpdatePolicy.fallback(fallback))
        val file = folder.newFile().apply { writeText("abc") }
        // The well-known SHA-256 of "abc", as lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", AppUpdatePolicy.sha256(file))
    }

    @Test
    fun updateEndpointsAreCheckedAndTriedInOrder() {
        // A list of only blanks and commas falls back to tv/app-version under the base URL; the
        // trailing slash adds no double slash.
        assertEquals(listOf("https://a.example/api/tv/app-version"), UpdateEndpointPolicy.endpoints(" , ", "https://a.example/api/"))
        // Four endpoints are refused, as is plain http unless debug cleartext is allowed.
        assertThrows(IllegalArgumentException::class.java) { UpdateEndpointPolicy.endpoints("https://a,https://b,https://c,https://d", "https://a") }
        assertThrows(IllegalArgumentException::class.java) { UpdateEndpointPolicy.endpoints("http://a.example/m", "https://a") }
        assertEquals(listOf("http://a.example/m"), UpdateEndpointPolicy.endpoints("http://a.example/m", "https://a", allowDebugCleartext = true))
        // The version parameter is added with & when the URL already has a query.
        assertEquals("https://a/m?x=1&currentVersionCode=17", UpdateEndpointPolicy.withCurrentVersion("https://a/m?x=1", 17))
        val tried = mutableListOf<String>()
        // Endpoints are tried in order, and trying stops at the first success, so c is never
        // called.
        assertEquals("b", UpdateEndpointPolicy.firstSuccessful(listOf("a", "b", "c")) { tried += it; if (it == "a") error("down") else it })
        assertEquals(listOf("a", "b"), tried)
        // When every endpoint fails, the last endpoint's error is the one thrown.
        assertEquals("c down", assertThrows(IllegalStateException::class.java) {
            UpdateEndpointPolicy.firstSuccessful(listOf("a", "c")) { error("$it down") }
        }.message)
    }

    @Test
    fun downloadProgressPercent() {
        // 512 of 2048 is 25. A download past the total shows 100. A total of 0 or a negative count
        // gives null.
        assertEquals(
            listOf(25, 100, null, null),
            listOf(512L to 2048L, 4096L to 2048L, 1L to 0L, -1L to 10L).map { AppUpdateCoordinator.downloadProgressPercent(it.first, it.second) },
        )
    }
}
