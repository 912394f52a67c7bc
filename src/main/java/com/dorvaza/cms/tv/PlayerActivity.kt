/*
 * Plays one media item full screen from intent extras and reports watch progress to the server; a
 * TV remote can seek, pause, cycle through alternate source lines and jump between episodes.
 * onCreate reads the primary source and the optional parallel lists of alternate lines and
 * episodes. If the media id is blank or PlaybackPolicy rejects the primary source, it shows a
 * message screen and stops there; otherwise it waits for ParentalLockController to grant access
 * before initializePlayer builds the views and the ExoPlayer. After that, dispatchKeyEvent sends
 * remote keys to seeking, line switching or the episode control strip. One main-looper Handler
 * drives the periodic progress save and the delayed hiding of the title and control overlays, and
 * onDestroy cancels those tasks before releasing the player.
 */
package com.dorvaza.cms.tv

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * Full-screen playback activity with TV remote controls, episode and line switching,
 * and playback-policy checks before ExoPlayer (media3) is created.
 */
@OptIn(UnstableApi::class)
class PlayerActivity : Activity() {

    /**
     * Built from the parallel episode id and number extras; the number only appears in the title
     * and the switch notice.
     */
    private data class PlayerEpisode(val id: String, val number: Int)

    private lateinit var api: TvApiClient
    private lateinit var parentalLockController: ParentalLockController
    /**
     * Assigned only at the end of initializePlayer, so every caller outside it must run after
     * access was granted or check ::player.isInitialized, as the lifecycle and key handlers do.
     */
    internal lateinit var player: ExoPlayer
        private set
    internal lateinit var playerView: PlayerView
        private set

    private var mediaId = ""
    private var episodeId: String? = null
    private var playbackTitle = ""
    /**
     * Lines for the current episode, with currentSourceIndex pointing into it; switchEpisode
     * replaces the whole list when a new episode loads.
     */
    private var playSources: List<TvPlaySource> = emptyList()
    private var currentSourceIndex = 0
    /**
     * Position in whole seconds last sent to the server. -1 means nothing has been sent for the
     * current episode, so the first non-forced save is never dropped as a duplicate.
     */
    private var lastSavedPositionSeconds = -1
    /**
     * Captured in onStop from playWhenReady, so onStart resumes only a player that was playing or
     * about to play.
     */
    private var playOnStart = false
    private var mediaTitle = ""
    private var playableEpisodes: List<PlayerEpisode> = emptyList()
    /**
     * Stays -1 when the launching episode id is not in the episode list, which hides both the
     * previous and next buttons.
     */
    private var currentEpisodeIndex = -1
    /**
     * Allows only one episode fetch at a time; while it is set, newly built control buttons are
     * disabled.
     */
    private var episodeSwitchInProgress = false
    internal var titleOverlay: TextView? = null
        private set
    internal var episodeControls: LinearLayout? = null
        private set
    private var playPauseButton: TextView? = null
    internal var lastPlayerError: PlaybackException? = null
        private set
    /**
     * The progress ticker and both overlay-hide tasks share this one main-looper handler, so they
     * all run on the UI thread and onDestroy can cancel them in one place.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * The GONE end action fires only after the fade finishes, so showPlaybackNotice cancels the
     * running animation before reshowing the overlay; otherwise a stale end action could hide the
     * new notice.
     */
    private val hideTitleOverlayTask = Runnable {
        titleOverlay?.animate()
            ?.alpha(0f)
            ?.setDuration(TITLE_FADE_DURATION_MS)
            ?.withEndAction { titleOverlay?.visibility = View.GONE }
            ?.start()
    }
    private val hideEpisodeControlsTask = Runnable {
        hideEpisodeControls()
    }
    /**
     * Reposts itself 10 seconds after each run and is stopped only in onDestroy. Because
     * non-forced saves skip unchanged or zero positions, a paused player sends nothing.
     */
    private val progressTask = object : Runnable {
        override fun run() {
            saveProgress(force = false)
            progressHandler.postDelayed(this, 10_000)
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        api = TvApiClient(this)
        parentalLockController = ParentalLockController(this)

        // The single-source extras form the primary source; its url and protocol are later used to
        // locate it among the alternate lines.
        mediaId = intent.getStringExtra(EXTRA_MEDIA_ID).orEmpty()
        episodeId = intent.getStringExtra(EXTRA_EPISODE_ID)
        val url = intent.getStringExtra(EXTRA_SOURCE_URL).orEmpty()
        val protocol = intent.getStringExtra(EXTRA_PROTOCOL).orEmpty()
        val selectedSource = TvPlaySource(
            id = "intent",
            mediaId = mediaId,
            episodeId = episodeId,
            provider = providerFor(protocol),
            protocol = protocol,
            sourceName = DEFAULT_SOURCE_NAME,
            lineName = intent.getStringExtra(EXTRA_LINE_NAME).orEmpty(),
            quality = null,
            url = url,
        )
        // Returns before any player, handler task or lock request exists, so the lifecycle and key
        // handlers must cope with an uninitialized player.
        if (mediaId.isBlank() || !PlaybackPolicy.accepts(selectedSource)) {
            showMessage(getString(R.string.missing_play_source))
            return
        }
        playSources = readPlaySources(selectedSource)
        playbackTitle = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        // Without a media-title extra, uses the display title up to " · ", the same separator
        // switchEpisode writes; "Show · Ep 3" gives "Show", and a title without the separator
        // comes back whole from substringBefore.
        mediaTitle = intent.getStringExtra(EXTRA_MEDIA_TITLE).orEmpty()
            .ifBlank { playbackTitle.substringBefore(" · ").ifBlank { playbackTitle } }
        playableEpisodes = readPlayableEpisodes()
        currentEpisodeIndex = playableEpisodes.indexOfFirst { it.id == episodeId }
        // The lock check is posted to run on a later main-thread turn, after onCreate returns.
        // onLocked pauses only if a player already exists.
        window.decorView.post {
            parentalLockController.requireAccess(
                onLocked = { if (::player.isInitialized) player.pause() },
                onGranted = { initializePlayer(selectedSource) },
            )
        }
    }

    private fun initializePlayer(selectedSource: TvPlaySource) {
        // A second grant callback returns here, so it never builds a second view tree or player.
        if (::player.isInitialized) return
        // Children added later draw on top: the player fills the frame, the episode strip sits
        // above it at the bottom and the title bar at the top.
        val overlayContainer = FrameLayout(this).apply {
            setBackgroundColor(TvDesign.BG)
        }
        playerView = PlayerView(this).apply {
            useController = true
            controllerAutoShow = true
            controllerShowTimeoutMs = 4000
            isFocusable = true
            isFocusableInTouchMode = true
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
        }
        overlayContainer.addView(playerView)
        // Starts hidden and empty; showEpisodeControls refills it each time it is shown.
        episodeControls = LinearLayout(this).apply {
            tag = TAG_EPISODE_CONTROLS
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            setPadding(
                TvDesign.dp(this@PlayerActivity, 18),
                TvDesign.dp(this@PlayerActivity, 10),
                TvDesign.dp(this@PlayerActivity, 18),
                TvDesign.dp(this@PlayerActivity, 10),
            )
            background = TvDesign.rounded(
                fill = 0xCC101820.toInt(),
                radius = TvDesign.dp(this@PlayerActivity, 10),
                stroke = TvDesign.LINE,
                strokeWidth = TvDesign.dp(this@PlayerActivity, 1),
            )
        }
        overlayContainer.addView(
            episodeControls,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            ).apply {
                // The 78dp bottom margin keeps the strip above the bottom of the player view.
                bottomMargin = TvDesign.dp(this@PlayerActivity, 78)
            },
        )
        // With a blank title the overlay is never created, and showPlaybackNotice then returns
        // early, so line and episode switches show no notice.
        if (playbackTitle.isNotBlank()) {
            titleOverlay = TvDesign.text(
                this,
                playbackTitle,
                size = 18f,
                bold = true,
            ).apply {
                tag = TAG_PLAYER_TITLE
                setPadding(
                    TvDesign.dp(this@PlayerActivity, 30),
                    TvDesign.dp(this@PlayerActivity, 20),
                    TvDesign.dp(this@PlayerActivity, 30),
                    TvDesign.dp(this@PlayerActivity, 14),
                )
                setBackgroundColor(0x99000000.toInt())
            }
            overlayContainer.addView(
                titleOverlay,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP,
                ),
            )
            // Hides the title TITLE_VISIBLE_DURATION_MS (3 s) after the player first appears.
            progressHandler.postDelayed(hideTitleOverlayTask, TITLE_VISIBLE_DURATION_MS)
        }
        setContentView(overlayContainer)
        // readPlaySources always returns a list that contains the primary source, so the lookup
        // matches; coerceAtLeast(0) still turns a -1 into the first entry.
        currentSourceIndex = playSources.indexOfFirst {
            it.url == selectedSource.url && it.protocol == selectedSource.protocol
        }.coerceAtLeast(0)

        val exoPlayer = ExoPlayer.Builder(this)
            .setSeekBackIncrementMs(SEEK_INCREMENT_MS)
            .setSeekForwardIncrementMs(SEEK_INCREMENT_MS)
            .build()
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                Log.i(LOG_TAG, "state=$playbackState playing=${exoPlayer.isPlaying}")
            }

            override fun onPlayerError(error: PlaybackException) {
                lastPlayerError = error
                Log.e(LOG_TAG, "player_error=${error.errorCodeName}", error)
            }

            // Runs for every batch of player events, so the label also follows pauses made by
            // media keys or the stock controller.
            override fun onEvents(player: Player, events: Player.Events) {
                // Keep the default controller buttons hidden and the play/pause label current.
                playerView.post {
                    hideDefaultControllerButtons()
                    updatePlayPauseLabel()
                }
            }
        })
        playerView.player = exoPlayer
        // Starts at the intent's start position; a missing or negative value becomes 0.
        exoPlayer.setMediaItem(
            mediaItem(playSources[currentSourceIndex]),
            intent.getLongExtra(EXTRA_START_POSITION_MS, 0L).coerceAtLeast(0L)
        )
        exoPlayer.playWhenReady = true
        exoPlayer.prepare()
        // The player field is assigned only after setMediaItem and prepare, so isInitialized
        // checks stay false until setup is complete.
        player = exoPlayer
        hideDefaultControllerButtons()
        playerView.requestFocus()
        // The first periodic save happens 10 seconds after playback setup.
        progressHandler.postDelayed(progressTask, 10_000)
    }

    /**
     * Builds alternate lines from three parallel extras. Unequal lengths, for example when one
     * list is absent and becomes empty, fall back to the primary source alone. Rejected entries
     * are dropped, and for a repeated protocol and url pair only the first is kept. If the primary
     * is not among the survivors, including when all three lists are empty, only the primary is
     * returned. For example, urls [a, b, a] with matching protocols give lines a and b.
     */
    private fun readPlaySources(selectedSource: TvPlaySource): List<TvPlaySource> {
        val urls = intent.getStringArrayListExtra(EXTRA_SOURCE_URLS).orEmpty()
        val protocols = intent.getStringArrayListExtra(EXTRA_SOURCE_PROTOCOLS).orEmpty()
        val lineNames = intent.getStringArrayListExtra(EXTRA_SOURCE_LINE_NAMES).orEmpty()
        if (urls.size != protocols.size || urls.size != lineNames.size) {
            return listOf(selectedSource)
        }
        val sources = urls.indices.map { index ->
            val sourceProtocol = protocols[index]
            TvPlaySource(
                id = "intent-$index",
                mediaId = mediaId,
                episodeId = episodeId,
                provider = providerFor(sourceProtocol),
                protocol = sourceProtocol,
                sourceName = DEFAULT_SOURCE_NAME,
                lineName = lineNames[index],
                quality = null,
                url = urls[index],
            )
        }.filter(PlaybackPolicy::accepts)
            .distinctBy { it.protocol to it.url }
        return sources.takeIf { values ->
            values.any { it.url == selectedSource.url && it.protocol == selectedSource.protocol }
        } ?: listOf(selectedSource)
    }

    /**
     * Ids and numbers of unequal length yield no episodes. Blank ids are dropped, and a repeated
     * id keeps its first number.
     */
    private fun readPlayableEpisodes(): List<PlayerEpisode> {
        val ids = intent.getStringArrayListExtra(EXTRA_EPISODE_IDS).orEmpty()
        val numbers = intent.getIntegerArrayListExtra(EXTRA_EPISODE_NUMBERS).orEmpty()
        if (ids.size != numbers.size) return emptyList()
        return ids.indices
            .map { PlayerEpisode(ids[it], numbers[it]) }
            .filter { it.id.isNotBlank() }
            .distinctBy { it.id }
    }

    private fun providerFor(protocol: String): String =
        if (protocol == "HLS") "HLS" else protocol

    /**
     * The source's displayName becomes the media id, and PlaybackPolicy picks the MIME type from
     * the protocol.
     */
    private fun mediaItem(source: TvPlaySource): MediaItem = MediaItem.Builder()
        .setMediaId(source.displayName)
        .setUri(source.url)
        .setMimeType(PlaybackPolicy.mimeType(source.protocol))
        .build()

    /**
     * Hides the stock buttons and takes them out of focus traversal, since dispatchKeyEvent
     * handles those keys itself; ids absent from the current controller layout are skipped.
     */
    private fun hideDefaultControllerButtons() {
        listOf(
            androidx.media3.ui.R.id.exo_settings,
            androidx.media3.ui.R.id.exo_rew,
            androidx.media3.ui.R.id.exo_rew_with_amount,
            androidx.media3.ui.R.id.exo_ffwd,
            androidx.media3.ui.R.id.exo_ffwd_with_amount,
            androidx.media3.ui.R.id.exo_play_pause,
            androidx.media3.ui.R.id.exo_prev,
            androidx.media3.ui.R.id.exo_next,
        ).forEach { id ->
            playerView.findViewById<View>(id)?.apply {
                visibility = View.GONE
                isFocusable = false
                isFocusableInTouchMode = false
            }
        }
    }

    /**
     * Rebuilds the strip on every call, so the buttons match the current episode index and switch
     * state. With three episodes at index 2, only previous and play/pause appear; at index -1,
     * only play/pause appears. Focus moves to play/pause and the 4-second hide timer restarts.
     */
    private fun showEpisodeControls() {
        val controls = episodeControls ?: return
        progressHandler.removeCallbacks(hideEpisodeControlsTask)
        controls.removeAllViews()
        if (currentEpisodeIndex > 0) {
            controls.addView(
                episodeControlButton("上一集", TAG_PLAYER_PREVIOUS) {
                    switchEpisode(currentEpisodeIndex - 1)
                },
            )
            controls.addView(controlSpacer())
        }
        // The starting label depends on playWhenReady, so it reads correctly even while the player
        // is buffering.
        playPauseButton = episodeControlButton(
            if (player.playWhenReady) "暂停播放" else "继续播放",
            TAG_PLAYER_PLAY_PAUSE,
        ) {
            if (player.playWhenReady) player.pause() else player.play()
            updatePlayPauseLabel()
            // Restarting the hide timer keeps the strip on screen after each toggle.
            scheduleEpisodeControlsHide()
        }
        controls.addView(playPauseButton)
        // With three episodes, lastIndex is 2, so only indices 0 and 1 get a next button.
        if (currentEpisodeIndex in 0 until playableEpisodes.lastIndex) {
            controls.addView(controlSpacer())
            controls.addView(
                episodeControlButton("下一集", TAG_PLAYER_NEXT) {
                    switchEpisode(currentEpisodeIndex + 1)
                },
            )
        }
        controls.visibility = View.VISIBLE
        playerView.showController()
        playPauseButton?.requestFocus()
        scheduleEpisodeControlsHide()
    }

    private fun episodeControlButton(
        label: String,
        controlTag: String,
        onClick: () -> Unit,
    ): TextView = TvDesign.button(this, label, onClick).apply {
        tag = controlTag
        // Buttons built during an episode fetch are disabled, and moveEpisodeControlFocus skips
        // them.
        isEnabled = !episodeSwitchInProgress
    }

    private fun controlSpacer(): Space = Space(this).apply {
        layoutParams = LinearLayout.LayoutParams(TvDesign.dp(this@PlayerActivity, 12), 1)
    }

    private fun updatePlayPauseLabel() {
        playPauseButton?.text =
            if (player.playWhenReady) "暂停播放" else "继续播放"
    }

    private fun scheduleEpisodeControlsHide() {
        // Removing the pending hide before posting leaves only one hide queued and restarts the
        // full delay.
        progressHandler.removeCallbacks(hideEpisodeControlsTask)
        progressHandler.postDelayed(hideEpisodeControlsTask, CONTROLS_VISIBLE_DURATION_MS)
    }

    private fun hideEpisodeControls() {
        episodeControls?.visibility = View.GONE
        playerView.requestFocus()
    }

    /**
     * Moves focus among visible, enabled, focusable children, which leaves out the spacers.
     * Movement stops at the ends instead of wrapping, and with nothing focused it counts from the
     * first button. For example, with three buttons and focus on the first, direction -1 keeps
     * focus there.
     */
    private fun moveEpisodeControlFocus(direction: Int) {
        val controls = episodeControls ?: return
        val buttons = (0 until controls.childCount)
            .map(controls::getChildAt)
            .filter { it.isFocusable && it.visibility == View.VISIBLE && it.isEnabled }
        if (buttons.isEmpty()) return
        val current = buttons.indexOfFirst { it.hasFocus() }.coerceAtLeast(0)
        buttons[(current + direction).coerceIn(0, buttons.lastIndex)].requestFocus()
        scheduleEpisodeControlsHide()
    }

    private fun switchEpisode(targetIndex: Int) {
        // Ignores the request while another fetch is pending or when the index is outside the
        // episode list.
        if (episodeSwitchInProgress || targetIndex !in playableEpisodes.indices) return
        val target = playableEpisodes[targetIndex]
        // Forces a save while episodeId still names the current episode, so that episode's
        // position is recorded before the switch.
        saveProgress(true)
        episodeSwitchInProgress = true
        // Showing the strip again after setting the flag redraws the buttons as disabled during
        // the fetch.
        showEpisodeControls()
        // The flag is cleared before any showEpisodeControls call in this callback, so the redrawn
        // buttons are enabled again.
        api.episodeSources(target.id) { result ->
            episodeSwitchInProgress = false
            result.onSuccess { sources ->
                val accepted = sources.filter(PlaybackPolicy::accepts)
                    .distinctBy { it.protocol to it.url }
                // If no line passes the policy, the current episode keeps playing and only a toast
                // appears.
                if (accepted.isEmpty()) {
                    Toast.makeText(this, "本集暂无电视端可播线路", Toast.LENGTH_SHORT).show()
                    showEpisodeControls()
                } else {
                    episodeId = target.id
                    currentEpisodeIndex = targetIndex
                    playSources = accepted
                    currentSourceIndex = 0
                    // Resetting to -1 keeps the new episode's first save from being dropped as
                    // equal to the old episode's position.
                    lastSavedPositionSeconds = -1
                    playbackTitle = "$mediaTitle · 第 ${target.number} 集"
                    // A new episode always starts from position 0 on its first accepted line.
                    player.setMediaItem(mediaItem(playSources.first()), 0L)
                    player.prepare()
                    player.playWhenReady = true
                    showPlaybackNotice("已切换至第 ${target.number} 集")
                    showEpisodeControls()
                }
            }.onFailure {
                Toast.makeText(this, it.message ?: "选集加载失败", Toast.LENGTH_SHORT).show()
                showEpisodeControls()
            }
        }
    }

    private fun episodeControlsVisible(): Boolean =
        episodeControls?.visibility == View.VISIBLE

    private fun focusedEpisodeControl(): View? =
        episodeControls?.findFocus()?.takeIf { it != episodeControls }

    /**
     * Cycles through the lines and wraps around; with three lines, index 2 moves to 0. The current
     * position carries over, and playWhenReady is not touched, so a paused player stays paused.
     */
    private fun switchToNextLine() {
        if (playSources.size <= 1) {
            Toast.makeText(this, "当前仅有一条线路", Toast.LENGTH_SHORT).show()
            return
        }
        currentSourceIndex = (currentSourceIndex + 1) % playSources.size
        val resumePosition = player.currentPosition.coerceAtLeast(0L)
        player.setMediaItem(mediaItem(playSources[currentSourceIndex]), resumePosition)
        player.prepare()
        showPlaybackNotice("已切换至 ${playSources[currentSourceIndex].displayName}")
    }

    /**
     * Cancels the pending hide and any running fade before showing, then hides again after 3 s.
     * Blank parts are left out of the text, so a blank title shows only the message.
     */
    private fun showPlaybackNotice(message: String) {
        val overlay = titleOverlay ?: return
        progressHandler.removeCallbacks(hideTitleOverlayTask)
        overlay.animate().cancel()
        overlay.text = listOf(playbackTitle, message).filter { it.isNotBlank() }.joinToString(" · ")
        overlay.alpha = 1f
        overlay.visibility = View.VISIBLE
        progressHandler.postDelayed(hideTitleOverlayTask, TITLE_VISIBLE_DURATION_MS)
    }

    /**
     * Replaces the whole content view; used when the launch extras are rejected.
     */
    private fun showMessage(message: String) {
        setContentView(TvDesign.text(this, message, size = 24f, color = TvDesign.TEXT, bold = true).apply {
            tag = TAG_PLAYER_MESSAGE
            gravity = Gravity.CENTER
            setBackgroundColor(TvDesign.BG)
        })
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled, and only once the player exists. Key-up events, and
        // every key before setup, take the default path.
        if (event.action != KeyEvent.ACTION_DOWN || !::player.isInitialized) {
            return super.dispatchKeyEvent(event)
        }
        when (event.keyCode) {
            // The first Back press hides the strip and the controller, a press with only the
            // controller up hides it, and otherwise Back forces a progress save and falls through
            // to default handling.
            KeyEvent.KEYCODE_BACK -> {
                if (episodeControlsVisible()) {
                    hideEpisodeControls()
                    playerView.hideController()
                    return true
                }
                if (playerView.isControllerFullyVisible) {
                    playerView.hideController()
                    return true
                }
                saveProgress(true)
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                // The repeat check stops a held key from rebuilding the strip repeatedly; the key
                // is consumed either way.
                if (event.repeatCount == 0) showEpisodeControls()
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Down always hides the strip, but switches line only once per press.
                hideEpisodeControls()
                if (event.repeatCount == 0) switchToNextLine()
                return true
            }
            // While the strip is visible, left and right move between buttons; otherwise they seek
            // by SEEK_INCREMENT_MS, which is set on the player builder.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (episodeControlsVisible()) moveEpisodeControlFocus(-1)
                else player.seekBack()
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (episodeControlsVisible()) moveEpisodeControlFocus(1)
                else player.seekForward()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                if (player.playWhenReady) player.pause() else player.play()
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (episodeControlsVisible()) {
                    // A held select key clicks the focused button only on the first press.
                    if (event.repeatCount == 0) focusedEpisodeControl()?.performClick()
                } else if (player.playWhenReady) player.pause() else player.play()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onStart() {
        super.onStart()
        // playOnStart can be true only if onStop saw an initialized player.
        if (playOnStart) player.play()
    }

    /**
     * Playback pauses while the screen is hidden; onStart resumes it only if it was playing.
     */
    override fun onStop() {
        // Saves before pausing so the position at the moment the screen is hidden is recorded.
        saveProgress(force = true)
        if (::player.isInitialized) {
            playOnStart = player.playWhenReady
            player.pause()
        }
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        if (::parentalLockController.isInitialized) {
            // The lock controller can lock again on resume; onLocked pauses the player and
            // onUnlocked starts playback.
            parentalLockController.onResume(
                onLocked = { if (::player.isInitialized) player.pause() },
                onUnlocked = { if (::player.isInitialized) player.play() },
            )
        }
    }

    override fun onPause() {
        if (::parentalLockController.isInitialized) {
            parentalLockController.onPause()
        }
        super.onPause()
    }

    override fun onDestroy() {
        // All three posted tasks are removed before release, so none runs against a released
        // player.
        progressHandler.removeCallbacks(progressTask)
        progressHandler.removeCallbacks(hideTitleOverlayTask)
        progressHandler.removeCallbacks(hideEpisodeControlsTask)
        if (::player.isInitialized) player.release()
        super.onDestroy()
    }

    /**
     * Truncates milliseconds to whole seconds, so 65,432 ms becomes 65. Forced saves always send,
     * even at 0 or an unchanged position. Ticker saves skip zero and repeated positions, and the
     * duration is sent as null while the player reports a non-positive value, as it does when the
     * duration is unknown.
     */
    private fun saveProgress(force: Boolean) {
        if (!::player.isInitialized || mediaId.isBlank()) return
        val positionSeconds = (player.currentPosition / 1000).toInt().coerceAtLeast(0)
        if (!force && positionSeconds == lastSavedPositionSeconds) return
        if (!force && positionSeconds <= 0) return
        lastSavedPositionSeconds = positionSeconds
        val durationSeconds = player.duration.takeIf { it > 0 }?.div(1000)?.toInt()
        api.saveProgress(mediaId, episodeId, positionSeconds, durationSeconds)
    }

    /**
     * Holds the intent extra keys this activity reads, the overlay and seek timings, and the tags
     * set on the overlay views and buttons.
     */
    companion object {
        const val EXTRA_MEDIA_ID = "media_id"
        const val EXTRA_EPISODE_ID = "episode_id"
        const val EXTRA_EPISODE_IDS = "episode_ids"
        const val EXTRA_EPISODE_NUMBERS = "episode_numbers"
        const val EXTRA_SOURCE_URL = "source_url"
        const val EXTRA_PROTOCOL = "protocol"
        const val EXTRA_LINE_NAME = "line_name"
        const val EXTRA_TITLE = "title"
        const val EXTRA_MEDIA_TITLE = "media_title"
        const val EXTRA_SOURCE_URLS = "source_urls"
        const val EXTRA_SOURCE_PROTOCOLS = "source_protocols"
        const val EXTRA_SOURCE_LINE_NAMES = "source_line_names"
        const val EXTRA_START_POSITION_MS = "start_position_ms"
        const val LOG_TAG = "DorvazaPlayback"
        const val DEFAULT_SOURCE_NAME = "默认线路"
        const val TITLE_VISIBLE_DURATION_MS = 3000L
        const val TITLE_FADE_DURATION_MS = 250L
        const val CONTROLS_VISIBLE_DURATION_MS = 4000L
        const val SEEK_INCREMENT_MS = 10000L
        const val TAG_PLAYER_TITLE = "player_title"
        const val TAG_PLAYER_MESSAGE = "player_message"
        const val TAG_EPISODE_CONTROLS = "episode_controls"
        const val TAG_PLAYER_PREVIOUS = "player_previous"
        const val TAG_PLAYER_PLAY_PAUSE = "player_play_pause"
        const val TAG_PLAYER_NEXT = "player_next"
    }
}
