/*
 * Drives MainActivity's settings, parental gate and update flow through an ActivityController, so
 * a case can pause, stop, restart or rebuild the activity to act out leaving the app and coming
 * back. Time away is made by running the main looper forward several minutes. Dialogs are read
 * with shownDialog and shownDialogTexts, and PINs are typed with enterPin. The install case
 * follows started intents and gives the installer's result through InstallerSessionStandIn.answer.
 */
package com.dorvaza.cms.tv

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import android.widget.TimePicker
import com.dorvaza.cms.tv.MainActivity.Companion.TAG_LOCK_MODE_PREFIX
import com.dorvaza.cms.tv.MainActivity.Companion.TAG_NAV_PREFIX
import com.dorvaza.cms.tv.stub.DeviceStandIns
import com.dorvaza.cms.tv.stub.InstallerSessionStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Jobs 11-14: parental lock settings and gate, update check and install, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndUpdateTest {
    /**
     * Reassigned by start and by the rebuild in the leftover-download case, so activity always
     * reads the latest controller.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = DeviceStandIns.install()

    /**
     * expectHome is false where the PIN gate is meant to hold Home back.
     */
    private fun start(expectHome: Boolean = true) {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Home and the start-up check answer apart: wait for both, so a late offer covers no later dialog.
        if (expectHome) activity.awaitThat("home and the start-up offer") {
            activity.tagged<View>(MainActivity.TAG_FEATURED) != null && shownDialogTexts().contains("立即更新")
        }
    }

    private fun click(tag: String) = activity.tagged<View>(tag)!!.performClick()

    private fun openSettings() {
        // Closes any update offer first, so the next dialog found belongs to settings.
        shownDialog()?.dismiss()
        click(TAG_NAV_PREFIX + MainActivity.NAV_SETTINGS)
    }

    private fun status() = activity.tagged<TextView>(MainActivity.TAG_LOCK_STATUS)!!.text.toString()

    /**
     * With no dialog or no error view, the result is the string "null", because toString is called
     * on null.
     */
    private fun pinError() = shownDialog()?.tagged<TextView>(TAG_PARENTAL_PIN_ERROR)?.text.toString()

    @Test
    fun pinAndAlwaysModeGateTheNextStart() {
        start()
        openSettings()
        // A new PIN is typed twice. A different second entry gives the mismatch message, and the
        // matching one then sets the PIN.
        click(MainActivity.TAG_LOCK_SET_PIN)
        enterPin("123456")
        DeviceStandIns.idle()
        enterPin("654321")
        assertEquals("两次输入的密码不一致", pinError())
        enterPin("123456")
        assertTrue(status(), status().contains("密码已设置"))

        // Once a PIN exists, changing the mode asks for it before applying the change.
        click(TAG_LOCK_MODE_PREFIX + ParentalLockMode.ALWAYS.name)
        assertTrue("a set PIN is asked before a change", shownDialog()!!.isShowing)
        enterPin("123456")
        DeviceStandIns.idle()
        assertTrue(status(), status().contains("始终开启"))

        // Five minutes away relock the session: the next start asks for the PIN before Home.
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        start(expectHome = false)
        DeviceStandIns.idle()
        // Home is not built while the gate is open.
        assertNull(activity.tagged<View>(MainActivity.TAG_FEATURED))
        assertTrue(shownDialogTexts().contains("儿童锁已开启"))
        enterPin("000000")
        assertEquals("密码错误，请重新输入", pinError())
        enterPin("123456")
        activity.awaitThat("home after the PIN") { activity.tagged<View>(MainActivity.TAG_FEATURED) != null }
    }

    @Test
    fun pinDialogTellsWrongPinsAndTheLockOutTimeLeft() {
        start()
        var now = 0L
        // This store has its own clock, so the dialog's lock-out times follow now.
        val store = ParentalLockStore(context, clock = { now }).apply { setPin("111111") }
        var verified = false
        val dialog = showVerificationDialog(activity, store, "验证", cancelable = false) { verified = true }
        repeat(4) {
            enterPin("000000")
            assertEquals("密码错误，请重新输入", pinError())
        }
        enterPin("000000")
        // The fifth wrong PIN shows a 30 s block.
        assertEquals("尝试次数过多，请在 30 秒后重试", pinError())
        now += 28_999
        enterPin("111111")
        // 28_999 ms in, the remaining 1_001 ms is shown as 2 seconds, so part of a second rounds
        // up.
        assertEquals("尝试次数过多，请在 2 秒后重试", pinError())
        now += 1_001
        // At 30_000 ms the block is over; the right PIN runs the callback and closes the dialog.
        enterPin("111111")
        assertTrue(verified)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun scheduledWindowAsksOnlyInsideItAndTheLockTurnsOff() {
        // Set before start, so every guarded change in settings asks for this PIN.
        ParentalLockStore(context).setPin("246810")
        start()
        openSettings()
        fun guarded(tag: String) {
            click(tag)
            enterPin("246810")
            DeviceStandIns.idle()
        }
        fun pickTime(tag: String, minute: Int) {
            guarded(tag)
            val picker = shownDialog()!!
            // Splits a minute of the day into hour and minute: for example, 615 becomes 10:15.
            picker.tagged<TimePicker>(TAG_PARENTAL_TIME_PICKER)!!.apply { hour = minute / 60; this.minute = minute % 60 }
            picker.tagged<View>(TAG_PARENTAL_TIME_CONFIRM)!!.performClick()
        }
        // The window starts an hour after the current minute, so the current minute is outside it.
        // Both bounds wrap past midnight mod 1440.
        val now = ParentalLockPolicy.currentMinuteOfDay()
        guarded(TAG_LOCK_MODE_PREFIX + ParentalLockMode.SCHEDULED.name)
        pickTime(MainActivity.TAG_LOCK_START, (now + 60) % 1440)
        pickTime(MainActivity.TAG_LOCK_END, (now + 120) % 1440)
        assertTrue(status(), status().contains("定时开启"))
        assertTrue(activity.texts().contains("开始 " + ParentalLockPolicy.formatMinute(now + 60)))

        // Back after five minutes away: outside the window the app opens; inside it the gate asks.
        fun awayAndBack() {
            // Pause, six minutes of looper time, then resume: longer away than the relock limit.
            controller.pause()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
            controller.resume()
        }
        awayAndBack()
        assertFalse(shownDialog()?.isShowing == true)
        // A start at now+1439, which is now-1 mod 1440, puts the current minute inside the window
        // ending at now+120, so the gate asks.
        pickTime(MainActivity.TAG_LOCK_START, (now + 1439) % 1440)
        awayAndBack()
        assertTrue(shownDialogTexts().contains("受限时段"))
        enterPin("246810")
        assertFalse(shownDialog()?.isShowing == true)

        guarded(MainActivity.TAG_LOCK_DISABLE)
        // Disabling clears the mode and the PIN.
        assertEquals("当前：关闭 · 密码未设置", status())
    }

    @Test
    fun updateCheckShowsTheStandInRelease() {
        start()
        val offer = shownDialogTexts()
        // The offer shows the version and size, the release notes line by line, and a later
        // button.
        assertTrue(offer, offer.contains("发现新版本 0.4.11 · 3 KB") && offer.contains("修复播放进度保存\n新增定时儿童锁") && offer.contains("稍后"))
        shownDialog()!!.dismiss()
        openSettings()
        click(MainActivity.TAG_UPDATE_CHECK)
        activity.awaitThat("update offer from settings") { shownDialogTexts().contains("0.4.11") }
    }

    @Test
    fun installRunsFromDownloadThroughPermissionToTheSystemInstaller() {
        start()
        // The file the download writes; it must be gone once the install succeeds.
        val apk = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "dorvaza-tv-update.apk")
        clickPanelButton("立即更新")
        activity.awaitThat("waiting for permission") { shownDialogTexts().contains(context.getString(R.string.install_permission_message)) }
        clickPanelButton("前往设置")
        // Without install permission, the flow opens the system's unknown-sources settings.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // Granting permission and then pausing and resuming lets the flow continue to the system
        // confirmation.
        controller.pause().resume()
        activity.awaitThat("system confirmation") { shownDialogTexts().contains("请在系统安装界面确认更新") }
        // The installer's answer to the commit: UpdateInstallReceiver opens its confirmation screen.
        activity.awaitThat("confirmation screen") { shadowOf(context).nextStartedActivity?.action == PackageInstaller.ACTION_CONFIRM_INSTALL }
        // The installer's success answer leads to the completion toast.
        InstallerSessionStandIn.answer(PackageInstaller.STATUS_SUCCESS)
        activity.awaitThat("installed") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.update_complete) }
        assertFalse(apk.exists())
    }

    @Test
    fun aDownloadLeftByAnEarlierRunIsPickedUpAtStart() {
        start()
        clickPanelButton("立即更新")
        // The app closes before the download completes; its window goes with it.
        shownDialog()!!.dismiss()
        // The app is destroyed mid-download, then rebuilt with onCreate only.
        controller.pause().stop().destroy()
        // Checked after onCreate alone: the start-up check waits for the window, so its offer can't come first.
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        assertTrue(shownDialogTexts(), shownDialogTexts().contains("正在下载更新"))
    }

    private fun clickPanelButton(label: String) {
        // Depth-first search of the dialog's window for a TextView whose text equals the label.
        fun find(view: View): View? = if (view is TextView && view.text == label) view
        else (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        find(shownDialog()!!.window!!.decorView)!!.performClick()
    }

    @Test
    fun installReceiverReportsSuccessAndFailure() {
        // Sends the install status broadcast to this package, then runs DeviceStandIns so it is
        // delivered before the toast is read.
        fun status(code: Int, message: String? = null) = context.sendBroadcast(
            Intent(UpdateInstallReceiver.ACTION_INSTALL_STATUS).setPackage(context.packageName)
                .putExtra(PackageInstaller.EXTRA_STATUS, code).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message),
        ).also { DeviceStandIns.idle() }
        status(PackageInstaller.STATUS_SUCCESS)
        assertEquals(context.getString(R.string.update_complete), ShadowToast.getTextOfLatestToast())
        status(PackageInstaller.STATUS_FAILURE_CONFLICT, "x".repeat(200))
        // The installer's own message is cut to its first 160 characters.
        assertEquals("x".repeat(160), ShadowToast.getTextOfLatestToast())
        status(PackageInstaller.STATUS_FAILURE)
        // A failure without a message shows the generic failure text.
        assertEquals("系统安装器未能完成更新", ShadowToast.getTextOfLatestToast())
    }
}
