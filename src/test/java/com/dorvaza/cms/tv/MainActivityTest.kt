/*
 * Drives MainActivity under Robolectric as a launch would: each case installs DeviceStandIns,
 * builds the activity and waits for the featured banner before acting. Views are found by string
 * tags, and card ids are read by walking the whole view tree and collecting tags of the form
 * card_<id>. Asynchronous steps are waited on with awaitThat and awaitText. A player launch is
 * seen as the next started Intent, whose extras are then compared field by field. The playback
 * case builds PlayerActivity from that very Intent and drives it with remote-control key events.
 */
package com.dorvaza.cms.tv

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dorvaza.cms.tv.MainActivity.Companion.TAG_CARD_PREFIX
import com.dorvaza.cms.tv.MainActivity.Companion.TAG_NAV_PREFIX
import com.dorvaza.cms.tv.stub.DeviceStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Jobs 1-10 through MainActivity as the launcher starts it, against the stand-in CMS. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Set in launch before every case.
     */
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        // Installed before the activity is built, so its setup already runs with DeviceStandIns in
        // place.
        DeviceStandIns.install()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Home fills in asynchronously, so each case starts only once a view tagged as the
        // featured banner exists.
        activity.awaitThat("home loaded") { activity.tagged<View>(MainActivity.TAG_FEATURED) != null }
    }

    /**
     * Null when no view carries the tag for that id.
     */
    private fun card(id: String) = activity.tagged<View>(TAG_CARD_PREFIX + id)

    /**
     * Collects every tag in the window, then takes what follows "card_". \w+ stops at the spaces
     * that tagsOf puts between tags, and the ids come out in view-tree order.
     */
    private fun cardIds() = Regex("card_(\\w+)").findAll(tagsOf(activity.window.decorView)).map { it.groupValues[1] }.toList()

    /**
     * Depth first: the view's own String tag, or nothing for a missing or non-String tag, followed
     * by the tags of all its children, joined by spaces.
     */
    private fun tagsOf(view: View): String = (view.tag as? String).orEmpty() + " " +
        if (view is android.view.ViewGroup) (0 until view.childCount).joinToString(" ") { tagsOf(view.getChildAt(it)) } else ""

    /**
     * A navigation item is tagged TAG_NAV_PREFIX + key; the !! fails the case if the key has no
     * item.
     */
    private fun nav(key: String) = activity.tagged<View>(TAG_NAV_PREFIX + key)!!.performClick()

    private fun openDetail(id: String) {
        // The favourite button is the sign that the detail has rendered, so later clicks find its
        // views.
        activity.openDetail(id)
        activity.awaitThat("detail of $id") { activity.tagged<View>(MainActivity.TAG_DETAIL_FAVORITE) != null }
    }

    private fun startedPlayer(): Intent {
        // peekNextStartedActivity leaves the Intent in the queue; nextStartedActivity then removes
        // it and checks that it targets PlayerActivity.
        activity.awaitThat("player started") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.also { assertEquals(PlayerActivity::class.java.name, it.component!!.className) }
    }

    @Test
    fun startShowsFeaturedBannerAndSectionRows() {
        val banner = activity.tagged<View>(MainActivity.TAG_FEATURED)!!.texts()
        // The banner's texts include the title, a type label with its year, and one further word,
        // all of which must be present.
        assertTrue(banner, banner.contains("星际边缘") && banner.contains("电影 · 2017") && banner.contains("难忘"))
        assertTrue(activity.texts().contains("最新剧集"))
        assertTrue(card("s1") != null && card("c1") != null)
        assertTrue(activity.tagged<View>(TAG_NAV_PREFIX + MainActivity.NAV_HOME)!!.isSelected)
        // A known type maps to its label; an unknown one such as SHORT is returned unchanged.
        assertEquals("纪录片", activity.mediaTypeLabel("DOCUMENTARY"))
        assertEquals("SHORT", activity.mediaTypeLabel("SHORT"))
    }

    @Test
    fun bannerOpensDetailWhoseFavouriteReachesTheFavouritesList() {
        // The banner opens the detail of the featured title; the favourites list checked below
        // then shows m1.
        activity.tagged<View>(MainActivity.TAG_FEATURED)!!.performClick()
        activity.awaitThat("detail with favourite") { activity.tagged<View>(MainActivity.TAG_DETAIL_FAVORITE) != null }
        assertTrue(activity.texts().contains("评分 7.3 · 2017 · 日本 · 电影"))
        val favorite = activity.tagged<TextView>(MainActivity.TAG_DETAIL_FAVORITE)!!
        assertEquals("收藏", favorite.text)
        favorite.performClick()
        // The label flips to the "remove favourite" text only once the toggle completes, so the
        // case waits for it.
        activity.awaitThat("favourite on") { favorite.text == "取消收藏" }

        nav(MainActivity.NAV_FAVORITES)
        activity.awaitThat("favourites list") { card("m1") != null }
        card("m1")!!.performClick()
        // When the detail is reopened from the list, the case waits until the button reflects the
        // saved state before clicking it off again.
        activity.awaitThat("favourite state known") { activity.tagged<TextView>(MainActivity.TAG_DETAIL_FAVORITE)?.text == "取消收藏" }
        activity.tagged<View>(MainActivity.TAG_DETAIL_FAVORITE)!!.performClick()
        activity.awaitThat("favourite off") { activity.tagged<TextView>(MainActivity.TAG_DETAIL_FAVORITE)?.text == "收藏" }
        nav(MainActivity.NAV_FAVORITES)
        // With the only favourite removed, the list shows its empty message.
        activity.awaitText("还没有收藏的内容")
    }

    @Test
    fun failedLoadShowsItsMessageWithARetry() {
        activity.openDetail("nope")
        // The failure text is shown, and the retry button takes focus so the remote can act on it
        // at once.
        activity.awaitText("未找到影片：nope")
        assertTrue(activity.tagged<View>(MainActivity.TAG_RETRY)!!.isFocused)
    }

    @Test
    fun moviePlaysWithItsAcceptedLinesOnly() {
        openDetail("m1")
        activity.tagged<View>(MainActivity.TAG_DETAIL_PLAY)!!.performClick()
        val intent = startedPlayer()
        assertEquals("m1", intent.getStringExtra(PlayerActivity.EXTRA_MEDIA_ID))
        // The first accepted line supplies the starting URL. The protocol and line-name lists
        // cover both accepted lines, and the second line, which has no name of its own, is called
        // "线路 2".
        assertEquals("https://cms-backend.example/media/m1/index.m3u8", intent.getStringExtra(PlayerActivity.EXTRA_SOURCE_URL))
        assertEquals(listOf("HLS", "MP4"), intent.getStringArrayListExtra(PlayerActivity.EXTRA_SOURCE_PROTOCOLS))
        assertEquals(listOf("高清线路", "线路 2"), intent.getStringArrayListExtra(PlayerActivity.EXTRA_SOURCE_LINE_NAMES))
        assertEquals("星际边缘", intent.getStringExtra(PlayerActivity.EXTRA_TITLE))
        // A movie carries no episode id.
        assertNull(intent.getStringExtra(PlayerActivity.EXTRA_EPISODE_ID))
    }

    @Test
    fun episodeOfSeasonsPlaysWithThePlayableEpisodeList() {
        openDetail("s1")
        activity.awaitText("第2集 山河故人")
        // No view is tagged for episode 3.
        assertNull("the last episode is not playable on TV", activity.tagged<View>(MainActivity.TAG_EPISODE_PREFIX + 3))
        activity.tagged<View>(MainActivity.TAG_EPISODE_PREFIX + 2)!!.performClick()
        val intent = startedPlayer()
        assertEquals("s1-e2", intent.getStringExtra(PlayerActivity.EXTRA_EPISODE_ID))
        // The player title joins the media title with the episode number, and the media title also
        // travels on its own. The id and number lists hold only the playable episodes 1 and 2.
        assertEquals("山河故人 · 第 2 集", intent.getStringExtra(PlayerActivity.EXTRA_TITLE))
        assertEquals("山河故人", intent.getStringExtra(PlayerActivity.EXTRA_MEDIA_TITLE))
        assertEquals(listOf("s1-e1", "s1-e2"), intent.getStringArrayListExtra(PlayerActivity.EXTRA_EPISODE_IDS))
        assertEquals(listOf(1, 2), intent.getIntegerArrayListExtra(PlayerActivity.EXTRA_EPISODE_NUMBERS))
        assertEquals("https://cms-backend.example/media/s1/e2/index.m3u8", intent.getStringExtra(PlayerActivity.EXTRA_SOURCE_URL))
    }

    @Test
    fun titleWithoutAcceptedLinesSaysSoAndStartsNothing() {
        openDetail("m3")
        activity.tagged<View>(MainActivity.TAG_DETAIL_PLAY)!!.performClick()
        // Waits for the toast, then checks that no activity was started.
        activity.awaitThat("missing source toast") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.missing_play_source) }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun playerSwitchesLineSeeksSwitchesEpisodeAndSavesProgress() {
        openDetail("s1")
        activity.tagged<View>(MainActivity.TAG_EPISODE_PREFIX + 1)!!.performClick()
        // Built from the Intent that MainActivity started, so the player receives the episode list
        // extras too.
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, startedPlayer()).setup()
        val player = controller.get()
        // Reading player throws until it exists, so a successful read is the readiness signal.
        player.awaitThat("player created") { runCatching { player.player }.isSuccess }
        fun key(code: Int) = player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

        // DPAD_DOWN moves to the next line, here episode 1's MP4 URL.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("https://cms-backend.example/media/s1/e1/video.mp4", player.player.mediaItem!!.uri)
        val position = player.player.currentPosition
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // DPAD_RIGHT seeks forward exactly 10 s.
        assertEquals(position + 10_000, player.player.currentPosition)
        // DPAD_CENTER pauses and MEDIA_PLAY_PAUSE resumes, each toggling playWhenReady.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(player.player.playWhenReady)
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(player.player.playWhenReady)
        // Stopping the activity pauses playback; restarting and resuming it plays again.
        controller.pause().stop()
        assertFalse(player.player.playWhenReady)
        controller.restart().resume()
        assertTrue(player.player.playWhenReady)

        // DPAD_UP shows the episode controls, whose next button is clicked below.
        key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(View.VISIBLE, player.episodeControls!!.visibility)
        player.tagged<View>(PlayerActivity.TAG_PLAYER_NEXT)!!.performClick()
        player.awaitThat("episode 2 loaded") { player.player.mediaItem!!.uri == "https://cms-backend.example/media/s1/e2/index.m3u8" }
        // The overlay adds a notice of the switch after the new episode's title.
        assertEquals("山河故人 · 第 2 集 · 已切换至第 2 集", player.titleOverlay!!.text)

        DeviceStandIns.idle() // the first episode's progress, saved on the switch, arrives first
        // Moves main-looper time on by 21 s so that time-driven progress saving can run for
        // episode 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        var history: List<TvLibraryItem> = emptyList()
        // Each pass fetches history again and runs the device layer. The first entry must be
        // episode 2 with positive progress.
        player.awaitThat("progress saved") {
            TvApiClient(player).history { result -> history = result.getOrThrow() }
            DeviceStandIns.idle()
            history.firstOrNull()?.let { it.episodeId == "s1-e2" && it.progressSeconds!! > 0 } == true
        }
    }

    @Test
    fun playerWithoutAcceptedSourceShowsItsMessage() {
        // A plain http URL is handed to the player directly.
        val player = Robolectric.buildActivity(
            PlayerActivity::class.java,
            Intent().putExtra(PlayerActivity.EXTRA_MEDIA_ID, "m1")
                .putExtra(PlayerActivity.EXTRA_SOURCE_URL, "http://cms-backend.example/media/m1/plain.m3u8")
                .putExtra(PlayerActivity.EXTRA_PROTOCOL, "HLS"),
        ).setup().get()
        // The player refuses that source and shows the missing-source message.
        assertEquals(player.getString(R.string.missing_play_source), player.tagged<TextView>(PlayerActivity.TAG_PLAYER_MESSAGE)!!.text)
    }

    @Test
    fun searchListsResultsAndExplainsQueriesTooShort() {
        nav(MainActivity.NAV_SEARCH)
        val field = activity.tagged<EditText>(MainActivity.TAG_SEARCH_FIELD)!!
        // A single letter is too short to search, so the hint appears instead of results.
        // onEditorAction submits as the keyboard would.
        field.setText("a")
        field.onEditorAction(0)
        activity.awaitText("请输入至少两个字母或数字，或一个汉字")
        field.setText("星光")
        activity.tagged<View>(MainActivity.TAG_SEARCH_BUTTON)!!.performClick()
        activity.awaitThat("results") { card("c1") != null }
        // Only c1 matches the query.
        assertEquals(listOf("c1"), cardIds())
        field.setText("不存在的片名")
        field.onEditorAction(0)
        // A query with no matches shows the no-results message.
        activity.awaitText("没有找到相关内容")
    }

    @Test
    fun categoryListsItsTypeAPageAtATime() {
        // The category nav item is keyed by media type.
        nav("MOVIE")
        // The first page holds 12 cards, all movies.
        activity.awaitThat("first page") { cardIds().size == 12 }
        assertTrue(cardIds().all { it.startsWith("m") })
        activity.tagged<View>(MainActivity.TAG_LOAD_MORE)!!.performClick()
        // Load more appends the remaining 2, for 14 in all, and its button disappears once
        // everything is shown.
        activity.awaitThat("second page appended") { cardIds().size == 14 }
        assertNull(activity.tagged<View>(MainActivity.TAG_LOAD_MORE))
    }

    @Test
    fun filterChoicesNarrowTheCatalog() {
        nav(MainActivity.NAV_FILTER)
        activity.awaitThat("facets and results") { cardIds().size == 12 }
        // Year filter tags must already be in newest-first order.
        val yearTags = Regex("filter_year:(\\d+)").findAll(tagsOf(activity.window.decorView)).map { it.groupValues[1].toInt() }.toList()
        assertEquals(yearTags.sortedDescending(), yearTags)
        // Facet labels carry their counts, here 8 concerts.
        assertTrue(activity.texts().contains("演唱会 8"))
        activity.tagged<View>("filter_mediaType:CONCERT")!!.performClick()
        activity.awaitThat("concerts only") { cardIds().size == 8 && cardIds().all { it.startsWith("c") } }
        // Picks the region 日本 if it is offered, otherwise the region group 欧美. Either one can only
        // narrow the 8 concerts, so the wait allows 0 to 7 cards once the loading text is gone.
        activity.tagged<View>("filter_region:日本")?.performClick() ?: activity.tagged<View>("filter_regionGroup:欧美")!!.performClick()
        activity.awaitThat("narrowed further") {
            !activity.texts().contains(activity.getString(R.string.connecting_content)) && cardIds().size in 0..7
        }
        activity.tagged<View>(MainActivity.TAG_FILTER_CLEAR)!!.performClick()
        // Clearing brings back the first page of 12, no longer concerts only.
        activity.awaitThat("cleared") { cardIds().size == 12 && !cardIds().all { it.startsWith("c") } }
    }

    @Test
    fun historyResumesTheEpisodeAtItsSavedProgress() {
        // saveProgress is given no callback. The idle lets both saves land before the history
        // screen is opened.
        TvApiClient(activity).saveProgress("s2", "s2-e1", 30, null)
        TvApiClient(activity).saveProgress("s1", "s1-e2", 95, null)
        DeviceStandIns.idle()
        nav(MainActivity.NAV_HISTORY)
        // Progress is shown as m:ss, so 30 s becomes 0:30 and 95 s becomes 1:35. An episode that
        // has a title shows that title, while the other shows a numbered label.
        activity.awaitText("第 1 集 · 看到 0:30")
        activity.awaitText("第2集 山河故人 · 看到 1:35")
        card("s1")!!.performClick()
        val intent = startedPlayer()
        // Resuming from history starts at the saved 95 s, passed as 95_000 ms, on the saved
        // episode.
        assertEquals(95_000L, intent.getLongExtra(PlayerActivity.EXTRA_START_POSITION_MS, 0))
        assertEquals("s1-e2", intent.getStringExtra(PlayerActivity.EXTRA_EPISODE_ID))
    }
}
