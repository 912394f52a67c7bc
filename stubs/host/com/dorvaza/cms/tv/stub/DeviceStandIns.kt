// Stand-in for the device around the app under Robolectric: the AndroidKeyStore provider, the
// stand-in CMS, this app installed as a release, and the DownloadManager service, which numbers
// downloads from 1, reports a queued one as pending, and completes it by fetching its URL into its
// destination and broadcasting ACTION_DOWNLOAD_COMPLETE.
package com.dorvaza.cms.tv.stub

import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.time.Duration
import java.time.Instant

object DeviceStandIns {
    fun install() {
        AndroidKeyStoreStandIn.install()
        InstallerSessionStandIn.committed = null
        PackageManagerStandIn.installAsRelease()
        // Robolectric numbers downloads from 0, after this counter; a device from 1.
        ReflectionHelpers.setStaticField(ShadowDownloadManager::class.java, "queueCounter", 0L)
        CmsStandIn.start()
    }

    /** Idles the main looper until the condition holds, as network answers arrive; false after ten seconds. */
    fun idleUntil(condition: () -> Boolean): Boolean {
        val deadline = Instant.now().plusSeconds(10)
        while (Instant.now().isBefore(deadline)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            completeDownloads()
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** Idles until nothing has reached the main looper for half a second. */
    fun idle() {
        var quietSince = Instant.now()
        val deadline = quietSince.plusSeconds(10)
        while (Instant.now().isBefore(deadline) && Duration.between(quietSince, Instant.now()).toMillis() < 500) {
            val looper = shadowOf(Looper.getMainLooper())
            if (!looper.isIdle || completeDownloads()) quietSince = Instant.now()
            looper.idleFor(Duration.ofMillis(1))
            Thread.sleep(10)
        }
    }

    /** Completes every queued download; true when there was one. */
    fun completeDownloads(): Boolean {
        val context = RuntimeEnvironment.getApplication()
        val manager = shadowOf(context.getSystemService(DownloadManager::class.java))
        var completed = false
        for (id in 1L..64L) {
            val request = manager.getRequest(id) ?: continue
            val download = shadowOf(request)
            if (download.status != DownloadManager.STATUS_PENDING) continue
            val status = runCatching {
                val connection = URI(download.uri.toString()).toURL().openConnection() as HttpURLConnection
                check(connection.responseCode == 200) { "HTTP ${connection.responseCode}" }
                val bytes = connection.inputStream.use { it.readBytes() }
                File(download.destination.path!!).apply { parentFile?.mkdirs() }.writeBytes(bytes)
                download.totalSize = bytes.size.toLong()
                download.bytesSoFar = bytes.size.toLong()
            }.fold({ DownloadManager.STATUS_SUCCESSFUL }, { DownloadManager.STATUS_FAILED })
            download.status = status
            context.sendBroadcast(
                Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id),
            )
            completed = true
        }
        return completed
    }
}

/** Robolectric's DownloadManager leaves a queued download at status 0; a device reports it pending. */
@Implements(DownloadManager::class)
class DownloadManagerStandIn : ShadowDownloadManager() {
    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long =
        super.enqueue(request).also { shadowOf(request).status = DownloadManager.STATUS_PENDING }
}
