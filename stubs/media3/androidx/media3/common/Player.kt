// Stand-in for media3's Player interface (androidx.media3 is not served here): the members the app calls.
package androidx.media3.common

interface Player {
    var playWhenReady: Boolean
    val isPlaying: Boolean
    val currentPosition: Long
    val duration: Long

    fun play()
    fun pause()

    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onEvents(player: Player, events: Events) {}
    }

    class Events

    companion object {
        const val STATE_IDLE = 1
        const val STATE_READY = 3
    }
}
