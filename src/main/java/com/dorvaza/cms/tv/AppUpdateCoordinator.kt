/*
 * Runs a self-update of the TV app. It checks an update manifest, downloads the APK with the
 * system DownloadManager into the app's external downloads folder, verifies it with
 * AppUpdateVerifier, and passes it to PackageInstaller for an install the user confirms. A
 * one-second poll on the main looper and a download-complete broadcast both lead to
 * inspectDownload. The download id, a verified flag and the manifest fields are stored in
 * SharedPreferences, so attach or continuePendingInstall can pick up where things stopped after
 * the screen is rebuilt. Call start or attach first, and call close when the listener goes away.
 */
package com.dorvaza.cms.tv

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.Executors

class AppUpdateCoordinator(private val context: Context) {
    /**
     * States sent to the listener. Downloading carries a whole percent, or null while the total
     * size is still unknown.
     */
    sealed interface Event {
        data class Downloading(val progressPercent: Int?) : Event
        data object Verifying : Event
        data object WaitingForPermission : Event
        data object WaitingForSystemConfirmation : Event
        data class Failed(val message: String) : Event
    }

    private val appContext = context.applicationContext
    /**
     * The double-bang makes construction throw if the download service is missing.
     */
    private val downloadManager = appContext.getSystemService(DownloadManager::class.java)!!
    private val verifier = AppUpdateVerifier(appContext)
    /**
     * One worker thread runs verification and the session copy one after the other, off the main
     * thread. Their outcomes are posted back through mainHandler.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Set to null by close, so events that arrive afterwards are dropped.
     */
    private var listener: ((Event) -> Unit)? = null
    private var receiverRegistered = false
    /**
     * These flags stop a poll and a broadcast for the same finished download from starting two
     * verifications or two install sessions.
     */
    private var verificationInFlight = false
    private var installInFlight = false
    /**
     * The id is read from preferences on each run rather than captured. After a fallback enqueue,
     * the poll therefore follows the new id, and after clearPending it sees -1 and does nothing.
     */
    private val downloadPoll = Runnable {
        val downloadId = preferences.getLong(KEY_DOWNLOAD_ID, -1L)
        if (downloadId > 0L) inspectDownload(downloadId)
    }

    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            // The -2 default differs from the extra's -1 default, so a broadcast without an id
            // never matches an empty store.
            if (downloadId == preferences.getLong(KEY_DOWNLOAD_ID, -2L)) inspectDownload(downloadId)
        }
    }

    /**
     * Checks the manifest against the running version code, removes any earlier download and its
     * file, then enqueues. Each failure path clears stored state and reports one Failed event.
     */
    fun start(info: TvAppUpdateInfo, listener: (Event) -> Unit) {
        this.listener = listener
        val validated = runCatching { AppUpdatePolicy.requireValid(info, BuildConfig.VERSION_CODE.toLong()) }
            .getOrElse {
                listener(Event.Failed(it.message ?: "更新清单无效"))
                return
            }
        val directory = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: run {
                listener(Event.Failed("电视存储暂不可用，请稍后重试"))
                return
            }
        runCatching {
            registerReceiver()
            // Removing the old job stops it from finishing into the same file name and setting off
            // a verification of stale bytes.
            preferences.getLong(KEY_DOWNLOAD_ID, -1L).takeIf { it > 0L }?.let { downloadManager.remove(it) }
            val target = File(directory, FILE_NAME)
            // The old file is deleted so the new download can be written under FILE_NAME, the
            // fixed name that updateFile reads back.
            if (target.exists() && !target.delete()) throw IllegalArgumentException("无法清理旧更新包")
        }.onFailure { failure ->
            clearPending()
            listener(Event.Failed(failure.message ?: "无法准备更新包下载"))
            return
        }
        runCatching { enqueueDownload(validated) }
            .recoverCatching { first ->
                val fallback = AppUpdatePolicy.fallback(validated) ?: throw first
                if (updateFile().exists() && !updateFile().delete()) {
                    throw IllegalArgumentException("无法清理下载失败的更新包")
                }
                enqueueDownload(fallback)
            }
            .onSuccess {
                // Zero percent is shown at once, and polling starts even if no broadcast ever
                // arrives.
                listener(Event.Downloading(0))
                scheduleDownloadInspection()
            }
            .onFailure { failure ->
                clearPending()
                listener(Event.Failed(failure.message ?: "无法启动更新包下载"))
            }
    }

    /**
     * For a rebuilt screen: it rebinds the listener and receiver, then checks once. That check
     * restarts polling if the download is still running, or verifies if it finished meanwhile.
     */
    fun attach(listener: (Event) -> Unit) {
        this.listener = listener
        registerReceiver()
        val downloadId = preferences.getLong(KEY_DOWNLOAD_ID, -1L)
        if (downloadId > 0L) inspectDownload(downloadId)
    }

    /**
     * Proceeds only after an earlier verification passed, for example when the user comes back
     * from the unknown-sources settings. verifyAndInstall checks the file again before installing.
     */
    fun continuePendingInstall() {
        if (!preferences.getBoolean(KEY_VERIFIED, false)) return
        if (canRequestInstall()) verifyAndInstall() else listener?.invoke(Event.WaitingForPermission)
    }

    fun openUnknownSourcesSettings() {
        // Below API 26 there is no per-app setting, and canRequestInstall already returns true
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .setData(Uri.parse("package:${appContext.packageName}")),
        )
    }

    /**
     * Stops polling and listening only. The DownloadManager job and stored state stay, so attach
     * can resume later.
     */
    fun close() {
        mainHandler.removeCallbacks(downloadPoll)
        if (receiverRegistered) {
            runCatching { appContext.unregisterReceiver(downloadReceiver) }
            receiverRegistered = false
        }
        listener = null
    }

    /**
     * One query per call. Running, paused and pending report progress and schedule the next poll.
     * Success stops polling and verifies. Failure stops polling and tries the fallback.
     */
    private fun inspectDownload(downloadId: Long) {
        runCatching {
            downloadManager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
                if (!cursor.moveToFirst()) return
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                when (status) {
                    DownloadManager.STATUS_RUNNING,
                    DownloadManager.STATUS_PAUSED,
                    DownloadManager.STATUS_PENDING,
                    -> {
                        val downloaded = cursor.getLong(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
                        )
                        val total = cursor.getLong(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES),
                        )
                        listener?.invoke(Event.Downloading(downloadProgressPercent(downloaded, total)))
                        scheduleDownloadInspection()
                    }

                    DownloadManager.STATUS_SUCCESSFUL -> {
                        mainHandler.removeCallbacks(downloadPoll)
                        verifyAndInstall()
                    }

                    DownloadManager.STATUS_FAILED -> {
                        mainHandler.removeCallbacks(downloadPoll)
                        retryFallback(downloadId)
                    }
                }
            }
        }.onFailure {
            // Covers an exception from the query or a missing column; polling is not rescheduled
            // here.
            listener?.invoke(Event.Failed("无法读取更新包下载状态"))
        }
    }

    private fun verifyAndInstall() {
        if (verificationInFlight || installInFlight) return
        // The manifest comes from preferences rather than from start's argument, so this works
        // after the process restarts.
        val info = restoreInfo()
        if (info == null) {
            listener?.invoke(Event.Failed("更新清单已失效，请重新检查"))
            return
        }
        verificationInFlight = true
        listener?.invoke(Event.Verifying)
        executor.execute {
            // Any exception from the verifier becomes the Failed message and wipes the pending
            // state.
            val result = runCatching { verifier.verify(updateFile(), info) }
            mainHandler.post {
                verificationInFlight = false
                result.onSuccess {
                    // Stored so continuePendingInstall can go straight to install once permission
                    // is granted.
                    preferences.edit().putBoolean(KEY_VERIFIED, true).apply()
                    if (canRequestInstall()) install(updateFile())
                    else listener?.invoke(Event.WaitingForPermission)
                }.onFailure { failure ->
                    clearPending()
                    listener?.invoke(Event.Failed(failure.message ?: "更新包校验失败"))
                }
            }
        }
    }

    private fun install(file: File) {
        if (installInFlight) return
        installInFlight = true
        listener?.invoke(Event.WaitingForSystemConfirmation)
        executor.execute {
            runCatching {
                val installer = appContext.packageManager.packageInstaller
                // A full install with setAppPackageName limits the session to this app's own
                // package.
                val parameters = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                ).apply {
                    setAppPackageName(appContext.packageName)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // On API 31 and up, the system confirmation screen is always shown.
                        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                    }
                }
                val sessionId = installer.createSession(parameters)
                installer.openSession(sessionId).use { session ->
                    // A failed copy abandons the session, so its staged data does not stay behind.
                    runCatching {
                        FileInputStream(file).use { input ->
                            session.openWrite("dorvaza-tv.apk", 0L, file.length()).use { output ->
                                input.copyTo(output)
                                // fsync makes sure the copied bytes are written out before commit
                                // reads them.
                                session.fsync(output)
                            }
                        }
                    }.onFailure { session.abandon() }.getOrThrow()
                    val statusIntent = Intent(appContext, UpdateInstallReceiver::class.java)
                        .setAction(UpdateInstallReceiver.ACTION_INSTALL_STATUS)
                    // On API 31 and up the intent must be mutable, because the installer adds its
                    // status extras to it.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_MUTABLE
                    } else {
                        0
                    }
                    // Using sessionId as the request code gives each session its own PendingIntent
                    // rather than updating a shared one.
                    val pending = PendingIntent.getBroadcast(appContext, sessionId, statusIntent, flags)
                    // The outcome goes to UpdateInstallReceiver, not to this listener. After a
                    // successful commit, installInFlight stays true in this instance.
                    session.commit(pending.intentSender)
                }
            }.onFailure { failure ->
                installInFlight = false
                mainHandler.post {
                    listener?.invoke(Event.Failed(failure.message ?: "无法启动系统安装器"))
                }
            }
        }
    }

    private fun canRequestInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                appContext.packageManager.canRequestPackageInstalls()

    /**
     * The path is rebuilt on each call and matches the download destination set in
     * enqueueDownload.
     */
    private fun updateFile(): File =
        File(appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), FILE_NAME)

    /**
     * The id and manifest are saved right after enqueue, before any status can arrive, and
     * verified is reset to false.
     */
    private fun enqueueDownload(info: TvAppUpdateInfo) {
        val request = DownloadManager.Request(Uri.parse(info.apkUrl))
            .setTitle(appContext.getString(R.string.update_download_title, info.latestVersionName))
            .setDescription("正在下载电视端更新")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setAllowedOverMetered(true)
            .setDestinationInExternalFilesDir(
                appContext,
                Environment.DIRECTORY_DOWNLOADS,
                FILE_NAME,
            )
        persist(downloadManager.enqueue(request), info)
    }

    private fun retryFallback(failedDownloadId: Long) {
        val info = restoreInfo()
        // Uses the stored manifest. With no fallback, the download fails for good and all state is
        // cleared.
        val fallback = info?.let(AppUpdatePolicy::fallback)
        if (fallback == null) {
            clearPending()
            listener?.invoke(Event.Failed("更新包下载失败，请稍后重试"))
            return
        }
        runCatching {
            // The failed job is removed so it cannot collide with the retry, which reuses the same
            // file name.
            downloadManager.remove(failedDownloadId)
            if (updateFile().exists() && !updateFile().delete()) {
                throw IllegalArgumentException("无法清理下载失败的更新包")
            }
            enqueueDownload(fallback)
        }.onSuccess {
            listener?.invoke(Event.Downloading(0))
            scheduleDownloadInspection()
        }.onFailure { failure ->
            clearPending()
            listener?.invoke(Event.Failed(failure.message ?: "备用更新包下载失败，请稍后重试"))
        }
    }

    /**
     * Missing numbers are stored as -1 and missing strings as null, so restoreInfo can tell them
     * apart from real values.
     */
    private fun persist(downloadId: Long, info: TvAppUpdateInfo) {
        preferences.edit()
            .putLong(KEY_DOWNLOAD_ID, downloadId)
            .putBoolean(KEY_VERIFIED, false)
            .putLong(KEY_VERSION_CODE, info.latestVersionCode ?: -1L)
            .putString(KEY_VERSION_NAME, info.latestVersionName)
            .putString(KEY_APK_URL, info.apkUrl)
            .putString(KEY_FALLBACK_APK_URL, info.fallbackApkUrl)
            .putString(KEY_SHA256, info.apkSha256)
            .putLong(KEY_SIZE, info.apkSizeBytes ?: -1L)
            .putString(KEY_RELEASE_NOTES, info.releaseNotes)
            .putBoolean(KEY_MANDATORY, info.mandatory)
            .apply()
    }

    /**
     * A version code below 1 means nothing is stored, for example after a clear. A size of 0 or
     * less comes back as null. The two leading true arguments and the trailing null are fixed
     * here, not read from preferences.
     */
    private fun restoreInfo(): TvAppUpdateInfo? {
        val versionCode = preferences.getLong(KEY_VERSION_CODE, -1L)
        if (versionCode < 1L) return null
        return TvAppUpdateInfo(
            true,
            true,
            versionCode,
            preferences.getString(KEY_VERSION_NAME, null),
            preferences.getBoolean(KEY_MANDATORY, false),
            preferences.getString(KEY_APK_URL, null),
            preferences.getString(KEY_FALLBACK_APK_URL, null),
            preferences.getString(KEY_SHA256, null),
            preferences.getLong(KEY_SIZE, -1L).takeIf { it > 0L },
            preferences.getString(KEY_RELEASE_NOTES, null),
            null,
        )
    }

    /**
     * Wipes every key in these preferences and deletes the file. It does not cancel a job still
     * held by DownloadManager.
     */
    private fun clearPending() {
        mainHandler.removeCallbacks(downloadPoll)
        preferences.edit().clear().apply()
        if (updateFile().exists()) updateFile().delete()
    }

    /**
     * Removing before posting keeps at most one poll queued, even when start, retryFallback and
     * inspectDownload all schedule one.
     */
    private fun scheduleDownloadInspection() {
        mainHandler.removeCallbacks(downloadPoll)
        mainHandler.postDelayed(downloadPoll, DOWNLOAD_POLL_INTERVAL_MS)
    }

    private fun registerReceiver() {
        if (receiverRegistered) return
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // API 33 and up take an explicit export flag. Exported lets the completion broadcast,
        // which is sent by the download service, reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            appContext.registerReceiver(downloadReceiver, filter)
        }
        receiverRegistered = true
    }

    companion object {
        private const val PREFS_NAME = "dorvaza_tv_update"
        private const val FILE_NAME = "dorvaza-tv-update.apk"
        private const val KEY_DOWNLOAD_ID = "download_id"
        private const val KEY_VERIFIED = "verified"
        private const val KEY_VERSION_CODE = "version_code"
        private const val KEY_VERSION_NAME = "version_name"
        private const val KEY_APK_URL = "apk_url"
        private const val KEY_FALLBACK_APK_URL = "fallback_apk_url"
        private const val KEY_SHA256 = "sha256"
        private const val KEY_SIZE = "size"
        private const val KEY_RELEASE_NOTES = "release_notes"
        private const val KEY_MANDATORY = "mandatory"
        private const val DOWNLOAD_POLL_INTERVAL_MS = 1_000L

        /**
         * Example: 512 of 2048 bytes gives 51200 / 2048 = 25. Downloaded bytes above the total are
         * capped, giving 100. A total of 0 or -1 (unknown) gives null. Multiplying before dividing
         * keeps whole-percent precision.
         */
        internal fun downloadProgressPercent(downloadedBytes: Long, totalBytes: Long): Int? {
            if (downloadedBytes < 0L || totalBytes <= 0L) return null
            return (downloadedBytes.coerceAtMost(totalBytes) * 100L / totalBytes).toInt()
        }

        /**
         * Does the same cleanup as clearPending but needs only a Context. It does not touch
         * polling or any receiver.
         */
        fun clearCompletedUpdate(context: Context) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
            val file = File(
                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                FILE_NAME,
            )
            if (file.exists()) file.delete()
        }
    }
}
