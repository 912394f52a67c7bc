/*
 * Tracks whether the PIN was entered and relocks on return to the foreground if the app stayed in
 * the background for at least relockAfterMs, five minutes by default.
 */
package com.dorvaza.cms.tv

class ParentalLockSessionTracker(
    private val relockAfterMs: Long = 300_000L
) {
    private var unlocked = false
    private var backgroundAtElapsedMs: Long? = null

    fun unlock() {
        unlocked = true
    }

    fun lock() {
        unlocked = false
    }

    fun onForeground(nowElapsedMs: Long) {
        backgroundAtElapsedMs?.let { backgroundAt ->
            if (nowElapsedMs - backgroundAt >= relockAfterMs) unlocked = false
        }
        backgroundAtElapsedMs = null
    }

    fun onBackground(nowElapsedMs: Long) {
        backgroundAtElapsedMs = nowElapsedMs
    }

    fun isUnlocked(): Boolean = unlocked
}
