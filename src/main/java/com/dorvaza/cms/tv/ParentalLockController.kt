/*
 * Shows a PIN gate over an activity whenever the stored config and the current minute require a
 * PIN and the shared session is not unlocked. requireAccess either grants access at once or opens
 * one non-cancelable dialog, which queues granted callbacks until the PIN is verified. onResume
 * and onPause must bracket the activity lifecycle. They report foreground and background times to
 * the session and start or stop a 15-second check. That check raises the gate when a restricted
 * window begins, and once the window ends it relocks the session and releases queued callbacks.
 */
package com.dorvaza.cms.tv

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

internal class ParentalLockController(
    private val activity: Activity,
    val store: ParentalLockStore = ParentalLockStore(activity)
) {
    /**
     * Main-looper handler, so periodic checks and the dialogs they open run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Callbacks waiting on the open gate; they are run once and cleared on verification or when
     * the window ends.
     */
    private val pendingGateGranted = mutableListOf<() -> Unit>()
    private var gateDialog: Dialog? = null
    private var onPeriodicLock: () -> Unit = {}
    private var onPeriodicUnlock: () -> Unit = {}
    /**
     * Lets a check that is already queued stop after onPause, since run() returns before
     * rescheduling itself.
     */
    private var resumed = false

    fun requireAccess(onLocked: () -> Unit = {}, onGranted: () -> Unit) {
        if (!requiresPinNow() || ParentalLockSession.isUnlocked()) {
            onGranted()
            return
        }
        showGate(onLocked = onLocked, onGranted = onGranted)
    }

    fun onResume(onLocked: () -> Unit = {}, onUnlocked: () -> Unit = {}) {
        resumed = true
        ParentalLockSession.onForeground(SystemClock.elapsedRealtime())
        onPeriodicLock = onLocked
        onPeriodicUnlock = onUnlocked
        // Removes any queued check so repeated resumes keep a single loop, then checks
        // immediately.
        handler.removeCallbacks(periodicCheck)
        periodicCheck.run()
    }

    fun onPause() {
        resumed = false
        ParentalLockSession.onBackground(SystemClock.elapsedRealtime())
        handler.removeCallbacks(periodicCheck)
    }

    fun verifyForSettings(title: String, onVerified: () -> Unit) {
        showVerificationDialog(
            activity = activity,
            store = store,
            title = title,
            cancelable = true,
            onVerified = {
                ParentalLockSession.unlock()
                activity.window.decorView.post(onVerified)
            }
        )
    }

    private fun lockDescription(): String {
        val config = store.config()
        return if (config.mode == ParentalLockMode.SCHEDULED) {
            val start = ParentalLockPolicy.formatMinute(config.startMinute)
            val end = ParentalLockPolicy.formatMinute(config.endMinute)
            "当前处于 $start–$end 受限时段"
        } else {
            "请输入本机设置的六位数字密码"
        }
    }

    private fun showGate(onLocked: () -> Unit, onGranted: () -> Unit) {
        val currentGate = gateDialog
        // With a gate already showing, onLocked is not repeated and only the callback is queued.
        if (currentGate?.isShowing == true) {
            addPendingAccess(onGranted)
            return
        }
        onLocked()
        addPendingAccess(onGranted)
        // Verification unlocks the session and runs every queued callback in order.
        gateDialog = showVerificationDialog(
            activity = activity,
            store = store,
            title = "儿童锁已开启",
            description = lockDescription(),
            cancelable = false,
            onVerified = {
                ParentalLockSession.unlock()
                gateDialog = null
                val callbacks = pendingGateGranted.toList()
                pendingGateGranted.clear()
                callbacks.forEach { it() }
            }
        )
    }

    // Queues a callback once; the same callback instance is not added twice.
    private fun addPendingAccess(callback: () -> Unit) {
        if (pendingGateGranted.none { it === callback }) {
            pendingGateGranted.add(callback)
        }
    }

    private val periodicCheck = object : Runnable {
        override fun run() {
            if (!resumed) return
            if (requiresPinNow()) {
                if (!ParentalLockSession.isUnlocked()) {
                    showGate(onLocked = onPeriodicLock, onGranted = onPeriodicUnlock)
                }
            } else {
                // Outside the window the session is relocked, any gate is dismissed, and queued
                // callbacks run with no PIN.
                ParentalLockSession.lock()
                gateDialog?.dismiss()
                gateDialog = null
                val callbacks = pendingGateGranted.toList()
                pendingGateGranted.clear()
                callbacks.forEach { it() }
            }
            // Reschedules itself every 15 s while resumed.
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    private fun requiresPinNow(): Boolean {
        return ParentalLockPolicy.requiresPin(store.config(), ParentalLockPolicy.currentMinuteOfDay())
    }

    companion object {
        private const val CHECK_INTERVAL_MS = 15_000L
    }
}
