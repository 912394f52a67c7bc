/*
 * Process-wide wrapper around one tracker, so all callers share a single unlocked state, with
 * calls serialized on the object's monitor.
 */
package com.dorvaza.cms.tv

object ParentalLockSession {
    private val tracker = ParentalLockSessionTracker()

    @Synchronized
    fun unlock() = tracker.unlock()

    @Synchronized
    fun lock() = tracker.lock()

    @Synchronized
    fun onForeground(nowElapsedMs: Long) = tracker.onForeground(nowElapsedMs)

    @Synchronized
    fun onBackground(nowElapsedMs: Long) = tracker.onBackground(nowElapsedMs)

    @Synchronized
    fun isUnlocked(): Boolean = tracker.isUnlocked()
}
