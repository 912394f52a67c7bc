// Stand-in for the ids of media3's default controller buttons (androidx.media3 is not served here).
package androidx.media3.ui

object R {
    object id {
        const val exo_settings = 0x7f100001
        const val exo_rew = 0x7f100002
        const val exo_rew_with_amount = 0x7f100003
        const val exo_ffwd = 0x7f100004
        const val exo_ffwd_with_amount = 0x7f100005
        const val exo_play_pause = 0x7f100006
        const val exo_prev = 0x7f100007
        const val exo_next = 0x7f100008
    }
}
