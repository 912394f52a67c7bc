/*
 * Builds the whole TV interface in code: a fixed-width navigation rail on the left and a scrolling
 * page column on the right, which each screen function clears and refills. Screens first show a
 * status line, then request data from TvApiClient and, in its callback, rebuild the page or show
 * an error with a retry that re-runs the same screen. On startup, onCreate builds the views and
 * posts the parental gate. Once the gate grants access, the home screen loads, and only the first
 * grant also runs a silent update check. Update progress from AppUpdateCoordinator flows through
 * handleUpdateEvent into a single reused dialog. Playback hands off to PlayerActivity through
 * intent extras that carry every accepted source line and every playable episode, and views carry
 * string tags so that code can find them again, for example for rail selection, focus restore and
 * stale-answer checks.
 */
package com.dorvaza.cms.tv

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.dorvaza.cms.tv.TvDesign.dp
import java.util.AbstractMap

/**
 * Launcher activity: a navigation rail beside a content area that shows Home, Detail, Search, the
 * catalog by category or filter, favourites, history and settings, behind the parental gate.
 */
class MainActivity : Activity() {
    /**
     * These three lateinit fields are assigned at the top of onCreate, before any view or callback
     * exists, so every later method can use them; touching them earlier would throw.
     */
    private lateinit var api: TvApiClient
    private lateinit var parentalLockController: ParentalLockController
    private lateinit var updateCoordinator: AppUpdateCoordinator
    /**
     * Holds the logo followed by one row per navigation entry, each row tagged TAG_NAV_PREFIX plus
     * its key; selectNav matches on those tags, and the untagged logo never matches.
     */
    private lateinit var rail: LinearLayout
    /**
     * The single content column that every screen empties and refills. It sits inside a
     * ScrollView, so tall grids scroll vertically.
     */
    private lateinit var page: LinearLayout
    /**
     * The one update dialog, reused across every update state. It is reset to null when dismissed,
     * so the next showUpdatePanel creates a fresh dialog.
     */
    private var updateDialog: Dialog? = null
    /**
     * Set only when a check finds an available update. handleUpdateEvent reads it, so download and
     * install panels stay non-cancelable for a mandatory update.
     */
    private var updateMandatory = false
    /**
     * Keeps the silent startup check to one run, even if the gate calls loadInitialContent again.
     */
    private var initialUpdateCheckDone = false
    /**
     * Maps a facet key to its selected option values. showFilter never clears it, so selections
     * survive leaving and returning to the filter screen within this activity instance; only the
     * clear button empties it.
     */
    private val filterSelection = mutableMapOf<String, MutableSet<String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = TvApiClient(this)
        parentalLockController = ParentalLockController(this)
        updateCoordinator = AppUpdateCoordinator(this)
        rail = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(18), dp(12), dp(18))
            setBackgroundColor(TvDesign.SURFACE)
        }
        page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(24), dp(28), dp(24))
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(TvDesign.BG)
            // The rail gets a fixed 170dp width. The page gets width 0 with weight 1, so it takes
            // all the remaining width.
            addView(ScrollView(this@MainActivity).apply { addView(rail) }, LinearLayout.LayoutParams(dp(170), MATCH))
            addView(ScrollView(this@MainActivity).apply { addView(page) }, LinearLayout.LayoutParams(0, MATCH, 1f))
        }
        buildRail()
        setContentView(root)
        TvDesign.transparentStatusBar(root)
        showStatus(getString(R.string.connecting_content))
        // Posting defers the gate until after onCreate returns with the content view set. Content
        // loads only through onGranted, so nothing but the status line shows until access is
        // granted.
        window.decorView.post { parentalLockController.requireAccess(onGranted = ::loadInitialContent) }
        // Registers handleUpdateEvent as soon as the activity exists, so coordinator events are
        // shown in the update panel.
        updateCoordinator.attach(::handleUpdateEvent)
    }

    override fun onResume() {
        super.onResume()
        parentalLockController.onResume()
        // Runs on every return to the foreground, giving the coordinator a chance to continue an
        // install it left pending.
        updateCoordinator.continuePendingInstall()
    }

    override fun onPause() {
        // The lock controller is told about the pause before the framework's own pause work, the
        // mirror image of onResume.
        parentalLockController.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Closes the coordinator before the activity is torn down, so it is released while the
        // activity is still valid.
        updateCoordinator.close()
        super.onDestroy()
    }

    /**
     * Used as the gate's onGranted. Home reloads on every grant, while the flag limits the update
     * check to the first grant only.
     */
    fun loadInitialContent() {
        loadHome()
        if (!initialUpdateCheckDone) {
            initialUpdateCheckDone = true
            checkForUpdates(silent = true)
        }
    }

    /**
     * Shows the status line, then rebuilds the page from the home response: one banner for the
     * first featured card, then one heading and one horizontally scrolling row per section. On
     * failure it shows an error whose retry calls loadHome again.
     */
    fun loadHome() {
        selectNav(NAV_HOME)
        showStatus(getString(R.string.connecting_content))
        api.home { result ->
            result.onSuccess { home ->
                clearPage()
                home.featured.firstOrNull()?.let { page.addView(featuredBanner(it)) }
                // Child 0 is the banner when there is a featured card. Otherwise it is a section
                // heading, which is not made focusable here, so the request may not take.
                page.getChildAt(0)?.requestFocus()
                home.sections.forEach { section ->
                    page.addView(heading(section.title))
                    // Each section row scrolls sideways with its scrollbar hidden. The posterCard
                    // defaults make every card open its detail screen.
                    page.addView(HorizontalScrollView(this).apply {
                        isHorizontalScrollBarEnabled = false
                        addView(LinearLayout(this@MainActivity).apply {
                            section.items.forEach { addView(posterCard(it)) }
                        })
                    })
                }
            }.onFailure { showError(it, ::loadHome) }
        }
    }

    /**
     * Looks the code up in MEDIA_TYPES and falls back to the raw code. For example, "SERIES" gives
     * 剧集, while "SHORT" stays "SHORT".
     */
    fun mediaTypeLabel(code: String): String = MEDIA_TYPES.firstOrNull { it.first == code }?.second ?: code

    fun openDetail(mediaId: String) {
        // The click is recorded before the detail request, so it counts even if loading fails. The
        // retry calls openDetail again, which records the click a second time.
        api.recordClick(mediaId)
        showStatus("正在加载详情…")
        api.detail(mediaId) { result ->
            result.onSuccess(::renderDetail).onFailure { showError(it) { openDetail(mediaId) } }
        }
    }

    /**
     * Builds a header (image plus title, meta line and overview), an actions row, and the episode
     * grid. The favourite button joins the actions row later, once the favourites list answers.
     */
    private fun renderDetail(detail: TvMediaDetail) {
        val card = detail.card
        clearPage()
        val top = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        top.addView(ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            // The backdrop is preferred; the poster is used only when the card has no backdrop.
            if (card.backdrop != null) TvImageLoader.loadBackdrop(this, card.backdrop) else TvImageLoader.load(this, card.poster)
        }, LinearLayout.LayoutParams(dp(320), dp(180)).apply { rightMargin = dp(24) })
        val info = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        info.addView(TvDesign.text(this, card.title, 30f, bold = true).apply { tag = TAG_DETAIL_TITLE })
        // Null parts are dropped and the rest are joined with " · ". For example, score 8.4, year
        // 2020, no region and type MOVIE give "评分 8.4 · 2020 · 电影".
        info.addView(TvDesign.text(this, listOfNotNull(
            detail.score?.let { "评分 %.1f".format(it) },
            card.year?.toString(),
            card.region,
            mediaTypeLabel(card.mediaType),
        ).joinToString(" · "), 16f, TvDesign.ACCENT).apply { setPadding(0, dp(10), 0, dp(10)) })
        card.overview?.let { info.addView(TvDesign.text(this, it, 15f, TvDesign.TEXT_SOFT)) }
        top.addView(info, LinearLayout.LayoutParams(0, WRAP, 1f))
        page.addView(top)

        val actions = LinearLayout(this).apply { setPadding(0, dp(20), 0, dp(12)) }
        // Only episodes flagged tvPlayable get buttons, and the play button starts the first of
        // them. For example, if episodes 1–3 exist and only 2 and 3 are playable, play starts at
        // 2. With no playable episode the argument is null, and play asks for movie sources
        // instead.
        val playable = detail.episodes.filter { it.tvPlayable }
        if (detail.tvPlayable) {
            actions.addView(TvDesign.button(this, "立即播放") { play(card, playable.firstOrNull(), detail.episodes) }.apply {
                tag = TAG_DETAIL_PLAY
            }, spaced())
        }
        page.addView(actions)
        // The favourites list decides the button's first label. If that request fails, getOrNull
        // gives null, which becomes an empty list, so the card is treated as not a favourite.
        api.favorites { result ->
            var isFavorite = result.getOrNull().orEmpty().any { it.card.id == card.id }
            // Created with an empty click action; the real listener is set a few lines below, once
            // isFavorite is captured.
            val favorite = TvDesign.button(this, if (isFavorite) "取消收藏" else "收藏") {}.apply { tag = TAG_DETAIL_FAVORITE }
            actions.addView(favorite, spaced())
            // The favourite button takes focus only if nothing on the page holds it, which is the
            // case when there is no play button.
            if (page.findFocus() == null) favorite.requestFocus()
            favorite.setOnClickListener {
                val done = { change: Result<Unit> ->
                    change.onSuccess {
                        // The flag and label flip only after the server confirms, so the label
                        // follows the last successful change. On failure the flag stays as it was
                        // and a toast shows.
                        isFavorite = !isFavorite
                        favorite.text = if (isFavorite) "取消收藏" else "收藏"
                    }.onFailure { toast(it.message ?: "操作失败") }
                    Unit
                }
                if (isFavorite) api.removeFavorite(card.id, done) else api.addFavorite(card.id, done)
            }
        }
        if (playable.isNotEmpty()) {
            page.addView(heading("选集"))
            // Episode buttons go in rows of eight. For example, 20 playable episodes give rows of
            // 8, 8 and 4. Each button is tagged with its episode number.
            playable.chunked(8).forEach { row ->
                page.addView(LinearLayout(this).apply {
                    row.forEach { episode ->
                        addView(TvDesign.button(this@MainActivity, episode.title ?: "第 ${episode.number} 集") {
                            play(card, episode, detail.episodes)
                        }.apply { tag = TAG_EPISODE_PREFIX + episode.number }, spaced())
                    }
                })
            }
        }
        // Focuses the play button when it exists. Otherwise the actions row is still empty here,
        // because the favourite button arrives later.
        actions.getChildAt(0)?.requestFocus()
    }

    /**
     * Requests movie sources when there is no episode and episode sources otherwise.
     * startPositionMs defaults to 0 when playback starts from detail; resume passes the saved
     * position. A failure toasts the error message or the missing-source string.
     */
    private fun play(card: TvMediaCard, episode: TvEpisode?, episodes: List<TvEpisode>, startPositionMs: Long = 0L) {
        val callback = { result: Result<List<TvPlaySource>> ->
            result.onSuccess { sources -> startPlayer(card, episode, episodes, sources, startPositionMs) }
                .onFailure { toast(it.message ?: getString(R.string.missing_play_source)) }
            Unit
        }
        if (episode == null) api.movieSources(card.id, callback) else api.episodeSources(episode.id, callback)
    }

    private fun startPlayer(
        card: TvMediaCard,
        episode: TvEpisode?,
        episodes: List<TvEpisode>,
        sources: List<TvPlaySource>,
        startPositionMs: Long,
    ) {
        // TvJsonParser.sources already keeps only the lines PlaybackPolicy accepts.
        val accepted = sources.distinctBy { it.protocol to it.url }
        // With no accepted line, this toasts and returns, because toast returns Unit, and no
        // player starts.
        val selected = accepted.firstOrNull() ?: return toast(getString(R.string.missing_play_source))
        // Recomputed from the full list, so the episode ids and numbers sent below are
        // index-aligned with each other.
        val playable = episodes.filter { it.tvPlayable }
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra(PlayerActivity.EXTRA_MEDIA_ID, card.id)
                .putExtra(PlayerActivity.EXTRA_EPISODE_ID, episode?.id)
                .putExtra(PlayerActivity.EXTRA_SOURCE_URL, selected.url)
                .putExtra(PlayerActivity.EXTRA_PROTOCOL, selected.protocol)
                .putExtra(PlayerActivity.EXTRA_LINE_NAME, selected.displayName)
                .putExtra(PlayerActivity.EXTRA_TITLE, episode?.let { "${card.title} · 第 ${it.number} 集" } ?: card.title)
                .putExtra(PlayerActivity.EXTRA_MEDIA_TITLE, card.title)
                .putStringArrayListExtra(PlayerActivity.EXTRA_SOURCE_URLS, ArrayList(accepted.map { it.url }))
                .putStringArrayListExtra(PlayerActivity.EXTRA_SOURCE_PROTOCOLS, ArrayList(accepted.map { it.protocol }))
                .putStringArrayListExtra(PlayerActivity.EXTRA_SOURCE_LINE_NAMES, ArrayList(accepted.map { it.displayName }))
                .putStringArrayListExtra(PlayerActivity.EXTRA_EPISODE_IDS, ArrayList(playable.map { it.id }))
                .putIntegerArrayListExtra(PlayerActivity.EXTRA_EPISODE_NUMBERS, ArrayList(playable.map { it.number }))
                .putExtra(PlayerActivity.EXTRA_START_POSITION_MS, startPositionMs),
        )
    }

    /**
     * Builds a search field, a button and a results column. submit either starts a paged listing
     * in results or shows a hint when TvSearchQueryPolicy rejects the text.
     */
    fun showSearch() {
        selectNav(NAV_SEARCH)
        clearPage()
        val results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val field = EditText(this).apply {
            tag = TAG_SEARCH_FIELD
            hint = "输入片名搜索"
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setTextColor(TvDesign.TEXT)
            setHintTextColor(TvDesign.TEXT_SOFT)
            background = TvDesign.outlineFocusBackground(dp(8))
            setPadding(dp(14), dp(8), dp(14), dp(8))
        }
        val submit = {
            val query = field.text.toString()
            if (TvSearchQueryPolicy.isReady(query)) {
                // The raw query text is sent to the API; only the heading shows the trimmed form.
                showCatalog(results, "“${query.trim()}” 的搜索结果") { page, callback -> api.catalog(query = query, page = page, pageSize = CATALOG_PAGE_SIZE, callback = callback) }
            } else {
                results.removeAllViews()
                // Clearing the tag also makes any answer still arriving for the previous query
                // fail showCatalog's identity check, so that answer is ignored.
                results.tag = null
                results.addView(message("请输入至少两个字母或数字，或一个汉字"))
            }
        }
        // Any editor action submits, not only the search action, and returning true consumes the
        // event.
        field.setOnEditorActionListener { _, _, _ -> submit(); true }
        page.addView(heading("搜索"))
        page.addView(LinearLayout(this).apply {
            addView(field, LinearLayout.LayoutParams(dp(420), WRAP).apply { rightMargin = dp(12) })
            addView(TvDesign.button(this@MainActivity, "搜索") { submit() }.apply { tag = TAG_SEARCH_BUTTON })
        })
        page.addView(results)
        field.requestFocus()
    }

    private fun showCategory(code: String) {
        // Category rail entries use the media type code as their key, so this highlights the
        // matching rail entry.
        selectNav(code)
        clearPage()
        page.addView(heading(mediaTypeLabel(code)))
        val results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.addView(results)
        showCatalog(results, null) { page, callback -> api.catalog(mediaTypes = listOf(code), page = page, pageSize = CATALOG_PAGE_SIZE, callback = callback) }
    }

    /**
     * Facets are fetched on every visit. facetsArea shows a status line until they arrive or an
     * error message replaces it; renderFacets then fills both areas.
     */
    private fun showFilter() {
        selectNav(NAV_FILTER)
        clearPage()
        page.addView(heading("筛选"))
        val facetsArea = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.addView(facetsArea)
        page.addView(results)
        facetsArea.addView(message(getString(R.string.connecting_content)))
        api.catalogFacets { result ->
            result.onSuccess { facets -> renderFacets(facetsArea, results, facets) }
                .onFailure { error -> facetsArea.removeAllViews(); facetsArea.addView(message(error.message ?: "加载失败")) }
        }
    }

    /**
     * Rebuilds the whole facet area from facets plus filterSelection, then restarts the catalog
     * listing from page 1 with the current selection. Every toggle calls it again.
     */
    private fun renderFacets(area: LinearLayout, results: LinearLayout, facets: TvCatalogFacets) {
        area.removeAllViews()
        // Years are sorted by YearFilterOptionsComparator over entries keyed by year value. Each
        // entry becomes an option whose value and label are both the year as a string.
        val years = facets.years
            .map { AbstractMap.SimpleEntry(it.value, it) }
            .sortedWith(YearFilterOptionsComparator())
            .map { TvFacetOption(it.key.toString(), it.key.toString(), it.value.count) }
        // The facet groups appear in this fixed order, and any group with no options is skipped.
        listOf(
            Triple(FACET_MEDIA_TYPE, "类型", facets.mediaTypes),
            Triple(FACET_GENRE, "题材", facets.genres),
            Triple(FACET_REGION, "地区", facets.regions),
            Triple(FACET_REGION_GROUP, "地区分组", facets.regionGroups),
            Triple(FACET_YEAR, "年份", years),
        ).filter { it.third.isNotEmpty() }.forEach { (facet, title, options) ->
            area.addView(TvDesign.text(this, title, 16f, TvDesign.TEXT_SOFT, bold = true).apply { setPadding(0, dp(10), 0, dp(6)) })
            area.addView(HorizontalScrollView(this).apply {
                isHorizontalScrollBarEnabled = false
                addView(LinearLayout(this@MainActivity).apply {
                    options.forEach { option ->
                        val selected = filterSelection[facet].orEmpty().contains(option.value)
                        addView(TvDesign.choiceButton(this@MainActivity, "${option.label} ${option.count}", selected) {
                            val values = filterSelection.getOrPut(facet) { mutableSetOf() }
                            // remove returns false when the value was absent, and only then is it
                            // added. For example, with {2020} selected, pressing 2021 gives {2020,
                            // 2021}, and pressing 2020 then gives {2021}.
                            if (!values.remove(option.value)) values.add(option.value)
                            renderFacets(area, results, facets)
                            // The rebuild replaced every button, so focus is restored by looking
                            // up the pressed option's tag in the new views.
                            area.findViewWithTag<View>("$TAG_FILTER_PREFIX$facet:${option.value}")?.requestFocus()
                        }.apply { tag = "$TAG_FILTER_PREFIX$facet:${option.value}" }, spaced())
                    }
                })
            })
        }
        area.addView(TvDesign.button(this, "清除筛选") {
            // Empties every facet, and the rebuild then reloads the catalog without filters.
            filterSelection.clear()
            renderFacets(area, results, facets)
        }.apply { tag = TAG_FILTER_CLEAR }, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(12) })
        // Takes a copy of the selection, so pages loaded later by "加载更多" keep the filters this
        // listing started with.
        val selection = filterSelection.mapValues { it.value.toList() }
        showCatalog(results, null) { page, callback ->
            api.catalog(
                mediaTypes = selection[FACET_MEDIA_TYPE].orEmpty(),
                genres = selection[FACET_GENRE].orEmpty(),
                regions = selection[FACET_REGION].orEmpty(),
                regionGroups = selection[FACET_REGION_GROUP].orEmpty(),
                years = selection[FACET_YEAR].orEmpty().map(String::toInt),
                page = page,
                pageSize = CATALOG_PAGE_SIZE,
                callback = callback,
            )
        }
    }

    /** Lists a catalog query a page at a time; "加载更多" appends the next page while there is one. */
    private fun showCatalog(
        target: LinearLayout,
        title: String?,
        load: (Int, (Result<TvCatalogPage>) -> Unit) -> Unit,
    ) {
        target.removeAllViews()
        // A newer listing in the same place drops the answers still on their way for this one.
        val listing = Any()
        target.tag = listing
        title?.let { target.addView(heading(it)) }
        val status = message(getString(R.string.connecting_content))
        target.addView(status)
        // Local recursive loader. Each answer removes the status line and any trailing load-more
        // or retry button, then appends items below earlier pages, so at most one control ever
        // trails the list.
        fun loadPage(number: Int) {
            load(number) { result ->
                if (target.tag !== listing) return@load
                target.removeView(status)
                // Both the load-more and retry buttons carry TAG_LOAD_MORE, so this removes
                // whichever one is present.
                target.findViewWithTag<View>(TAG_LOAD_MORE)?.let(target::removeView)
                result.onSuccess { catalog ->
                    if (catalog.items.isEmpty() && number == 1) target.addView(message("没有找到相关内容"))
                    // Items are wrapped without progress, so their cards show the year instead of
                    // a watch position.
                    addCardGrid(target, catalog.items.map { TvLibraryItem(it) }) { openDetail(it.card.id) }
                    if (catalog.hasMore) {
                        // The next page number comes from the page the server reported. For
                        // example, page 1 with hasMore set loads page 2 on press.
                        target.addView(TvDesign.button(this, "加载更多") { loadPage(catalog.page + 1) }.apply {
                            tag = TAG_LOAD_MORE
                        }, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(12) })
                    }
                }.onFailure { error ->
                    target.addView(message(error.message ?: "加载失败"))
                    // Retries the same page number. The button is tagged TAG_LOAD_MORE, so the
                    // next answer removes it.
                    target.addView(TvDesign.button(this, "重试") { loadPage(number) }.apply { tag = TAG_LOAD_MORE })
                }
            }
        }
        loadPage(1)
    }

    private fun showFavorites() =
        showLibrary(NAV_FAVORITES, "我的收藏", "还没有收藏的内容", api::favorites) { openDetail(it.card.id) }

    /**
     * History entries resume playback instead of opening detail.
     */
    private fun showHistory() = showLibrary(NAV_HISTORY, "播放历史", "还没有播放记录", api::history, ::resume)

    /**
     * Shared by favourites and history: shows the status line, then the heading, an empty message
     * if needed, and a grid. The retry re-invokes itself with the same arguments.
     */
    private fun showLibrary(
        key: String,
        title: String,
        emptyText: String,
        load: ((Result<List<TvLibraryItem>>) -> Unit) -> Unit,
        onOpen: (TvLibraryItem) -> Unit,
    ) {
        selectNav(key)
        showStatus(getString(R.string.connecting_content))
        load { result ->
            result.onSuccess { items ->
                clearPage()
                page.addView(heading(title))
                if (items.isEmpty()) page.addView(message(emptyText))
                addCardGrid(page, items, onOpen)
            }.onFailure { showError(it) { showLibrary(key, title, emptyText, load, onOpen) } }
        }
    }

    /** Resumes a history entry at its saved progress, on its episode when it has one. */
    private fun resume(item: TvLibraryItem) {
        // Looks up the saved episode by id. If no episode matches, episode is null and play asks
        // for movie sources. Progress is converted from seconds to ms, for example 125 becomes
        // 125000; missing progress starts at 0.
        api.detail(item.card.id) { result ->
            result.onSuccess { detail ->
                val episode = detail.episodes.firstOrNull { it.id == item.episodeId }
                play(detail.card, episode, detail.episodes, (item.progressSeconds ?: 0) * 1000L)
            }.onFailure { toast(it.message ?: "加载失败") }
        }
    }

    /**
     * Reads one config snapshot and builds every control from it; each change calls showSettings
     * again. Because the closures capture this snapshot, changing the mode keeps the snapshot's
     * start and end times, and a time change keeps the other two values.
     */
    fun showSettings() {
        selectNav(NAV_SETTINGS)
        clearPage()
        val store = parentalLockController.store
        val config = store.config()
        page.addView(heading("儿童锁"))
        val modeLabel = when (config.mode) {
            ParentalLockMode.OFF -> "关闭"
            ParentalLockMode.ALWAYS -> "始终开启"
            ParentalLockMode.SCHEDULED -> "定时开启"
        }
        // Shows the current mode and whether a PIN is set, tagged so the line can be found.
        page.addView(message("当前：$modeLabel · 密码${if (store.hasPin()) "已设置" else "未设置"}").apply { tag = TAG_LOCK_STATUS })
        page.addView(LinearLayout(this).apply {
            addView(TvDesign.button(this@MainActivity, if (store.hasPin()) "修改密码" else "设置密码") {
                guardSettings { setPin(store) }
            }.apply { tag = TAG_LOCK_SET_PIN }, spaced())
            listOf(
                ParentalLockMode.OFF to "关闭",
                ParentalLockMode.ALWAYS to "始终",
                ParentalLockMode.SCHEDULED to "定时",
            ).forEach { (mode, label) ->
                addView(TvDesign.choiceButton(this@MainActivity, label, config.mode == mode) {
                    guardSettings { updateLock(mode, config.startMinute, config.endMinute) }
                }.apply { tag = TAG_LOCK_MODE_PREFIX + mode.name }, spaced())
            }
        })
        page.addView(LinearLayout(this).apply {
            setPadding(0, dp(12), 0, 0)
            // Button labels show times through ParentalLockPolicy.formatMinute; the pickers start
            // at the stored minute.
            addView(TvDesign.button(this@MainActivity, "开始 ${ParentalLockPolicy.formatMinute(config.startMinute)}") {
                guardSettings {
                    showTvTimePicker(this@MainActivity, "限制开始时间", config.startMinute) {
                        updateLock(config.mode, it, config.endMinute)
                    }
                }
            }.apply { tag = TAG_LOCK_START }, spaced())
            addView(TvDesign.button(this@MainActivity, "结束 ${ParentalLockPolicy.formatMinute(config.endMinute)}") {
                guardSettings {
                    showTvTimePicker(this@MainActivity, "限制结束时间", config.endMinute) {
                        updateLock(config.mode, config.startMinute, it)
                    }
                }
            }.apply { tag = TAG_LOCK_END }, spaced())
            // The disable button exists only while a PIN is set, so it is always gated by
            // verification.
            if (store.hasPin()) {
                addView(TvDesign.button(this@MainActivity, "关闭儿童锁") {
                    guardSettings {
                        store.disable()
                        showSettings()
                    }
                }.apply { tag = TAG_LOCK_DISABLE }, spaced())
            }
        })
        page.addView(heading("应用更新"))
        page.addView(message("当前版本 ${BuildConfig.VERSION_NAME}"))
        page.addView(TvDesign.button(this, "检查更新") { checkForUpdates() }.apply { tag = TAG_UPDATE_CHECK })
    }

    /** Asks the PIN before a lock change whenever one is set. */
    private fun guardSettings(change: () -> Unit) {
        // With a PIN, the change runs only after verifyForSettings accepts; with no PIN it runs at
        // once.
        if (parentalLockController.store.hasPin()) parentalLockController.verifyForSettings("验证儿童锁密码", change)
        else change()
    }

    /**
     * Asks for the new PIN twice. The first callback returns null and posts the second dialog, so
     * the second opens after the first callback has returned.
     */
    private fun setPin(store: ParentalLockStore) {
        showPinEntryDialog(this, "设置儿童锁密码", "请输入新的六位数字密码", true) { first ->
            window.decorView.post {
                showPinEntryDialog(this, "确认儿童锁密码", "请再次输入新密码", true) { second ->
                    if (second != first) return@showPinEntryDialog "两次输入的密码不一致"
                    store.setPin(second)
                    showSettings()
                    null
                }
            }
            null
        }
    }

    private fun updateLock(mode: ParentalLockMode, startMinute: Int, endMinute: Int) {
        // Any failure from updateConfig shows the same set-PIN-first toast. The page re-renders
        // either way, so it reflects whatever the store holds.
        runCatching { parentalLockController.store.updateConfig(mode, startMinute, endMinute) }
            .onFailure { toast("请先设置儿童锁密码") }
        showSettings()
    }

    /**
     * When silent, nothing shows for "no update" or for an error; an available update shows its
     * panel even when silent.
     */
    fun checkForUpdates(silent: Boolean = false) {
        if (!silent) showUpdatePanel("正在检查更新…", null, cancelable = true)
        api.appUpdate(BuildConfig.VERSION_CODE.toLong()) { result ->
            result.onSuccess { info ->
                if (info.updateAvailable) {
                    updateMandatory = info.mandatory
                    val size = info.apkSizeBytes?.let {
                        // One MiB and above shows as MB with one decimal, for example 15_728_640
                        // bytes gives " · 15.0 MB". Smaller sizes round up to KB, for example 1500
                        // bytes gives (1500+1023)/1024 = 2 KB. A null size adds nothing.
                        if (it >= 1_048_576) " · %.1f MB".format(it / 1_048_576.0) else " · ${(it + 1023) / 1024} KB"
                    }.orEmpty()
                    showUpdatePanel(
                        "发现新版本 ${info.latestVersionName}$size",
                        TvTextSanitizer.plainText(info.releaseNotes),
                        cancelable = !info.mandatory,
                        "立即更新" to { updateCoordinator.start(info, ::handleUpdateEvent) },
                        *if (info.mandatory) emptyArray() else arrayOf("稍后" to { dismissUpdatePanel() }),
                    )
                } else if (!silent) {
                    showUpdatePanel("当前已是最新版本", null, cancelable = true, "确定" to { dismissUpdatePanel() })
                }
            }.onFailure { error ->
                if (!silent) {
                    showUpdatePanel(error.message ?: "检查更新失败", null, cancelable = true, "重试" to { checkForUpdates() })
                }
            }
        }
    }

    /**
     * Each event replaces the panel content. Cancelability follows updateMandatory from the last
     * check, and a Failed event's retry starts a non-silent check.
     */
    fun handleUpdateEvent(event: AppUpdateCoordinator.Event) {
        val cancelable = !updateMandatory
        when (event) {
            is AppUpdateCoordinator.Event.Downloading -> showUpdatePanel(
                event.progressPercent?.let { "正在下载更新 $it%" } ?: "正在下载更新…",
                null,
                cancelable,
            )
            AppUpdateCoordinator.Event.Verifying -> showUpdatePanel("正在校验更新包…", null, cancelable)
            AppUpdateCoordinator.Event.WaitingForPermission -> showUpdatePanel(
                getString(R.string.install_permission_message),
                null,
                cancelable,
                "前往设置" to { updateCoordinator.openUnknownSourcesSettings() },
            )
            AppUpdateCoordinator.Event.WaitingForSystemConfirmation -> showUpdatePanel("请在系统安装界面确认更新", null, cancelable)
            is AppUpdateCoordinator.Event.Failed -> showUpdatePanel(event.message, null, cancelable, "重试" to { checkForUpdates() })
        }
    }

    /**
     * Reuses the open dialog if there is one and swaps its content, so successive update states
     * never stack dialogs. The dismiss listener clears the field only if it still points at this
     * same dialog.
     */
    private fun showUpdatePanel(title: String, body: String?, cancelable: Boolean, vararg actions: Pair<String, () -> Unit>) {
        val dialog = updateDialog ?: Dialog(this).also { created ->
            updateDialog = created
            created.setOnDismissListener { if (updateDialog === created) updateDialog = null }
        }
        dialog.setCancelable(cancelable)
        val buttons = LinearLayout(this).apply { setPadding(0, dp(18), 0, 0) }
        actions.forEach { (label, action) -> buttons.addView(TvDesign.button(this, label, action), spaced()) }
        dialog.setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(36), dp(28), dp(36), dp(28))
            background = TvDesign.rounded(TvDesign.SURFACE_STRONG, dp(14))
            addView(TvDesign.text(this@MainActivity, title, 22f, bold = true).apply { tag = TAG_UPDATE_TITLE })
            body?.let { addView(TvDesign.text(this@MainActivity, it, 15f, TvDesign.TEXT_SOFT).apply { setPadding(0, dp(12), 0, 0) }) }
            addView(buttons)
        })
        // A transparent window background lets the rounded panel background show without a frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (!dialog.isShowing) dialog.show()
        // Focuses the first action; panels with no actions have no button to focus.
        buttons.getChildAt(0)?.requestFocus()
    }

    private fun dismissUpdatePanel() {
        // The field is also cleared here, not only in the dismiss listener, so the next panel
        // starts a new dialog.
        updateDialog?.dismiss()
        updateDialog = null
    }

    /**
     * Adds the logo, then the five fixed entries, one entry per MEDIA_TYPES code in list order,
     * and settings last. Each row is focusable and clickable, and its selection background shows
     * which entry selectNav marked.
     */
    private fun buildRail() {
        rail.addView(ImageView(this).apply { setImageResource(R.drawable.tv_brand_logo) }, LinearLayout.LayoutParams(dp(96), dp(32)).apply {
            bottomMargin = dp(18)
        })
        val entries = listOf(
            Triple(NAV_HOME, R.drawable.ic_tv_home, "首页") to ::loadHome,
            Triple(NAV_SEARCH, R.drawable.ic_tv_search, "搜索") to ::showSearch,
            Triple(NAV_FILTER, R.drawable.ic_tv_filter, "筛选") to ::showFilter,
            Triple(NAV_FAVORITES, R.drawable.ic_tv_favorite, "收藏") to ::showFavorites,
            Triple(NAV_HISTORY, R.drawable.ic_tv_history, "历史") to ::showHistory,
        ) + MEDIA_TYPES.map { (code, label, icon) -> Triple(code, icon, label) to { showCategory(code) } } +
            listOf(Triple(NAV_SETTINGS, R.drawable.ic_tv_settings, "设置") to { showSettings() })
        entries.forEach { (entry, open) ->
            val (key, icon, label) = entry
            rail.addView(LinearLayout(this).apply {
                tag = TAG_NAV_PREFIX + key
                gravity = Gravity.CENTER_VERTICAL
                isFocusable = true
                isClickable = true
                background = TvDesign.selectionBackground(dp(8))
                setPadding(dp(10), dp(8), dp(10), dp(8))
                addView(ImageView(this@MainActivity).apply { setImageResource(icon) }, LinearLayout.LayoutParams(dp(22), dp(22)).apply {
                    rightMargin = dp(10)
                })
                addView(TvDesign.text(this@MainActivity, label, 15f))
                setOnClickListener { open() }
            }, LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = dp(6) })
        }
    }

    /**
     * Marks only the row whose tag matches and clears every other row.
     */
    private fun selectNav(key: String) {
        for (index in 0 until rail.childCount) {
            val item = rail.getChildAt(index)
            item.isSelected = item.tag == TAG_NAV_PREFIX + key
        }
    }

    /**
     * A 300dp-tall focusable banner: the backdrop, or the poster if there is none, fills the
     * frame, with a translucent dark band at the bottom holding the title, meta line and up to
     * three overview lines.
     */
    private fun featuredBanner(card: TvMediaCard): View = FrameLayout(this).apply {
        tag = TAG_FEATURED
        isFocusable = true
        isClickable = true
        background = TvDesign.outlineFocusBackground(dp(12))
        setPadding(dp(3), dp(3), dp(3), dp(3))
        val backdrop = ImageView(this@MainActivity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        TvImageLoader.loadBackdrop(backdrop, card.backdrop ?: card.poster)
        addView(backdrop, FrameLayout.LayoutParams(MATCH, MATCH))
        addView(LinearLayout(this@MainActivity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(24), dp(28), dp(24))
            setBackgroundColor(0x99000000.toInt())
            addView(TvDesign.text(this@MainActivity, card.title, 32f, bold = true))
            addView(TvDesign.text(
                this@MainActivity,
                listOfNotNull(mediaTypeLabel(card.mediaType), card.year?.toString()).joinToString(" · "),
                16f,
                TvDesign.ACCENT,
            ).apply { setPadding(0, dp(8), 0, dp(8)) })
            card.overview?.let { addView(TvDesign.text(this@MainActivity, it, 15f, TvDesign.TEXT_SOFT).apply { maxLines = 3 }) }
        }, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM))
        setOnClickListener { openDetail(card.id) }
        layoutParams = LinearLayout.LayoutParams(MATCH, dp(300)).apply { bottomMargin = dp(12) }
    }

    /**
     * Lays items out in rows of GRID_COLUMNS. For example, 14 items give rows of 6, 6 and 2, and
     * an empty list adds nothing.
     */
    private fun addCardGrid(target: LinearLayout, items: List<TvLibraryItem>, onOpen: (TvLibraryItem) -> Unit) {
        items.chunked(GRID_COLUMNS).forEach { row ->
            target.addView(LinearLayout(this).apply { row.forEach { item -> addView(posterCard(item.card, item, onOpen)) } })
        }
    }

    /**
     * Defaults serve home rows: a plain card that opens detail. Library callers pass their item
     * and action.
     */
    private fun posterCard(
        card: TvMediaCard,
        item: TvLibraryItem = TvLibraryItem(card),
        onOpen: (TvLibraryItem) -> Unit = { openDetail(it.card.id) },
    ): View = LinearLayout(this).apply {
        tag = TAG_CARD_PREFIX + card.id
        orientation = LinearLayout.VERTICAL
        isFocusable = true
        isClickable = true
        background = TvDesign.outlineFocusBackground(dp(8))
        setPadding(dp(6), dp(6), dp(6), dp(6))
        addView(ImageView(this@MainActivity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            TvImageLoader.load(this, card.poster)
        }, LinearLayout.LayoutParams(dp(128), dp(192)))
        addView(TvDesign.text(this@MainActivity, card.title, 14f, bold = true).apply {
            maxLines = 1
            setPadding(0, dp(6), 0, 0)
        })
        // Cards with progress show the episode label and the position as m:ss, for example 125 s
        // gives "看到 2:05"; cards without progress show only the year.
        val detail = if (item.progressSeconds != null) {
            listOfNotNull(item.episodeLabel, "看到 %d:%02d".format(item.progressSeconds / 60, item.progressSeconds % 60))
        } else {
            listOfNotNull(card.year?.toString())
        }
        addView(TvDesign.text(this@MainActivity, detail.joinToString(" · "), 12f, TvDesign.TEXT_SOFT))
        setOnClickListener { onOpen(item) }
        layoutParams = LinearLayout.LayoutParams(dp(144), WRAP).apply {
            rightMargin = dp(12)
            bottomMargin = dp(12)
        }
    }

    private fun clearPage() = page.removeAllViews()

    /**
     * Replaces the whole page with one tagged message line.
     */
    private fun showStatus(text: String) {
        clearPage()
        page.addView(message(text).apply { tag = TAG_STATUS })
    }

    /**
     * Replaces the page with the error message and a tagged retry button, then focuses that
     * button; it was just added, so the lookup finds it.
     */
    private fun showError(error: Throwable, retry: () -> Unit) {
        clearPage()
        page.addView(message(error.message ?: "加载失败").apply { tag = TAG_STATUS })
        page.addView(TvDesign.button(this, "重试", retry).apply {
            tag = TAG_RETRY
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.tv_banner_refresh, 0, 0, 0)
            compoundDrawablePadding = dp(8)
        }, LinearLayout.LayoutParams(WRAP, WRAP))
        page.findViewWithTag<View>(TAG_RETRY).requestFocus()
    }

    private fun heading(text: String): TextView = TvDesign.text(this, text, 20f, bold = true).apply {
        setPadding(0, dp(16), 0, dp(10))
    }

    private fun message(text: String): TextView = TvDesign.text(this, text, 16f, TvDesign.TEXT_SOFT).apply {
        setPadding(0, dp(8), 0, dp(8))
    }

    private fun spaced() = LinearLayout.LayoutParams(WRAP, WRAP).apply { rightMargin = dp(12) }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Shorthands for layout sizes, the grid width and the catalog page size used throughout.
         */
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
        private const val GRID_COLUMNS = 6
        private const val CATALOG_PAGE_SIZE = 12
        /**
         * Navigation, facet and tag keys are public constants, so code outside this class can find
         * these views by their tags.
         */
        const val NAV_HOME = "home"
        const val NAV_SEARCH = "search"
        const val NAV_FILTER = "filter"
        const val NAV_FAVORITES = "favorites"
        const val NAV_HISTORY = "history"
        const val NAV_SETTINGS = "settings"
        const val FACET_MEDIA_TYPE = "mediaType"
        const val FACET_GENRE = "genre"
        const val FACET_REGION = "region"
        const val FACET_REGION_GROUP = "regionGroup"
        const val FACET_YEAR = "year"
        const val TAG_NAV_PREFIX = "nav_"
        const val TAG_STATUS = "main_status"
        const val TAG_RETRY = "main_retry"
        const val TAG_FEATURED = "home_featured"
        const val TAG_CARD_PREFIX = "card_"
        const val TAG_DETAIL_TITLE = "detail_title"
        const val TAG_DETAIL_PLAY = "detail_play"
        const val TAG_DETAIL_FAVORITE = "detail_favorite"
        const val TAG_EPISODE_PREFIX = "detail_episode_"
        const val TAG_SEARCH_FIELD = "search_field"
        const val TAG_SEARCH_BUTTON = "search_button"
        const val TAG_LOAD_MORE = "catalog_more"
        const val TAG_FILTER_PREFIX = "filter_"
        const val TAG_FILTER_CLEAR = "filter_clear"
        const val TAG_LOCK_STATUS = "lock_status"
        const val TAG_LOCK_SET_PIN = "lock_set_pin"
        const val TAG_LOCK_MODE_PREFIX = "lock_mode_"
        const val TAG_LOCK_START = "lock_start"
        const val TAG_LOCK_END = "lock_end"
        const val TAG_LOCK_DISABLE = "lock_disable"
        const val TAG_UPDATE_CHECK = "update_check"
        const val TAG_UPDATE_TITLE = "update_title"

        /** Media type codes with their labels and rail icons, in rail order. */
        val MEDIA_TYPES = listOf(
            Triple("MOVIE", "电影", R.drawable.ic_tv_movie),
            Triple("SERIES", "剧集", R.drawable.ic_tv_series),
            Triple("ANIME", "动漫", R.drawable.ic_tv_anime),
            Triple("VARIETY", "综艺", R.drawable.ic_tv_variety),
            Triple("DOCUMENTARY", "纪录片", R.drawable.ic_tv_documentary),
            Triple("CONCERT", "演唱会", R.drawable.ic_tv_concert),
        )
    }
}
