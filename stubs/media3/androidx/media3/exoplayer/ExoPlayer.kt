// Stand-in for media3's ExoPlayer (androidx.media3 is not served here). It decodes and renders
// nothing: it holds the media item and keeps a playback position that runs with the clock while
// playing, so seeking, line and episode switches and progress saves behave as on a device.
package androidx.media3.exoplayer

import android.content.Context
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.Player

class ExoPlayer private constructor(
    private val seekBackIncrementMs: Long,
    private val seekForwardIncrementMs: Long,
) : Player {
    private val listeners = mutableListOf<Player.Listener>()
    private var positionMs = 0L
    private var positionClockMs = SystemClock.elapsedRealtime()
    private var playbackState = Player.STATE_IDLE
    var mediaItem: MediaItem? = null
        private set

    override var playWhenReady = false
        set(value) {
            positionMs = currentPosition
            positionClockMs = SystemClock.elapsedRealtime()
            field = value
            notifyEvents()
        }
    override val isPlaying: Boolean get() = playWhenReady && playbackState == Player.STATE_READY
    override val currentPosition: Long
        get() = positionMs + if (isPlaying) SystemClock.elapsedRealtime() - positionClockMs else 0L
    /** Without decoding the length is unknown, as media3 reports it: C.TIME_UNSET. */
    override val duration: Long = Long.MIN_VALUE + 1

    fun addListener(listener: Player.Listener) {
        listeners += listener
    }

    fun setMediaItem(item: MediaItem, startPositionMs: Long) {
        mediaItem = item
        playbackState = Player.STATE_IDLE
        seekTo(startPositionMs)
    }

    fun prepare() {
        playbackState = Player.STATE_READY
        positionClockMs = SystemClock.elapsedRealtime()
        listeners.toList().forEach { it.onPlaybackStateChanged(playbackState) }
        notifyEvents()
    }

    override fun play() {
        playWhenReady = true
    }

    override fun pause() {
        playWhenReady = false
    }

    fun seekBack() = seekTo(currentPosition - seekBackIncrementMs)

    fun seekForward() = seekTo(currentPosition + seekForwardIncrementMs)

    fun seekTo(positionMs: Long) {
        this.positionMs = positionMs.coerceAtLeast(0L)
        positionClockMs = SystemClock.elapsedRealtime()
        notifyEvents()
    }

    fun release() {
        pause()
        playbackState = Player.STATE_IDLE
        listeners.clear()
    }

    private fun notifyEvents() {
        listeners.toList().forEach { it.onEvents(this, Player.Events()) }
    }

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var seekBackIncrementMs = 5_000L
        private var seekForwardIncrementMs = 15_000L

        fun setSeekBackIncrementMs(value: Long) = apply { seekBackIncrementMs = value }
        fun setSeekForwardIncrementMs(value: Long) = apply { seekForwardIncrementMs = value }
        fun build() = ExoPlayer(seekBackIncrementMs, seekForwardIncrementMs)
    }
}
