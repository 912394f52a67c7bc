// The host part of the start command (stubs/run): Robolectric stands in for the TV. It launches
// MainActivity as a TV launcher would, reads remote keys from standard input, one a line, delivers
// each to the front window and prints that window's text after it, the focused view marked ▶. The
// system installer's confirmation screen is the system's own: ok installs, back declines.
package com.dorvaza.cms.tv.stub

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvaza.cms.tv.MainActivity
import com.dorvaza.cms.tv.PlayerActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.Instant

/**
 * Drives the app from standard input. It builds MainActivity from a leanback launcher intent, then
 * for each non-blank line advances the main looper by the real time since the last step and
 * delivers a typed text or a remote key. A key no view handles becomes a focus move or a click on
 * the focused view. settle repeats DeviceStandIns.idle and followActivities until nothing more is
 * started or finished, then prints the front window: PlayerActivity while one runs, with any
 * dialog it owns printed after it. While confirmingInstall is set, only ok (STATUS_SUCCESS) or
 * back (STATUS_FAILURE_ABORTED) is taken and sent through InstallerSessionStandIn, after which
 * main resumes. The loop ends on quit, at the end of input, or once MainActivity is finishing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class TvHostSession {
    private lateinit var main: ActivityController<MainActivity>
    private var player: ActivityController<PlayerActivity>? = null
    private var confirmingInstall = false
    private var clock = Instant.now()

    @Test
    fun run() {
        DeviceStandIns.install()
        main = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER),
        ).setup()
        settle()
        for (line in System.`in`.bufferedReader().lineSequence()) {
            val command = line.trim()
            if (command.isEmpty()) continue
            if (command == "quit") break
            println("> $command")
            // The TV's clock runs with real time between keys: delayed work (progress saves, the
            // parental re-check, hiding overlays) happens as it would on a device.
            val now = Instant.now()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.between(clock, now))
            clock = now
            if (command.startsWith("type ")) type(command.removePrefix("type ")) else press(command)
            settle()
            if (main.get().isFinishing) break
        }
        println("[会话结束]")
    }

    private fun type(text: String) {
        val field = frontWindowFocus() as? EditText ?: return println("[没有获得焦点的输入框]")
        field.setText(text)
        field.setSelection(text.length)
    }

    private fun press(name: String) {
        if (confirmingInstall) return confirmInstall(name)
        val code = KEYS[name] ?: return println("[未知按键：$name；可用：${KEYS.keys.joinToString(" ")} type quit]")
        val dialog = frontDialog()
        val callback: Any = dialog ?: frontActivity()
        fun dispatch(action: Int) = if (callback is Dialog) callback.dispatchKeyEvent(KeyEvent(action, code))
        else (callback as Activity).dispatchKeyEvent(KeyEvent(action, code))
        val handled = dispatch(KeyEvent.ACTION_DOWN)
        dispatch(KeyEvent.ACTION_UP)
        if (handled) return
        // What the input system does with a key no view took: move focus, or click.
        val root = dialog?.window?.decorView ?: frontActivity().window.decorView
        val focused = root.findFocus()
        when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> move(root, focused, View.FOCUS_UP)
            KeyEvent.KEYCODE_DPAD_DOWN -> move(root, focused, View.FOCUS_DOWN)
            KeyEvent.KEYCODE_DPAD_LEFT -> move(root, focused, View.FOCUS_LEFT)
            KeyEvent.KEYCODE_DPAD_RIGHT -> move(root, focused, View.FOCUS_RIGHT)
            KeyEvent.KEYCODE_DPAD_CENTER -> focused?.performClick()
        }
    }

    private fun confirmInstall(name: String) {
        val status = when (name) {
            "ok" -> PackageInstaller.STATUS_SUCCESS
            "back" -> PackageInstaller.STATUS_FAILURE_ABORTED
            else -> return println("[系统安装界面：ok 安装，back 取消]")
        }
        confirmingInstall = false
        InstallerSessionStandIn.answer(status)
        main.resume()
    }

    private fun move(root: View, focused: View?, direction: Int) {
        if (focused == null) root.requestFocus(direction) else focused.focusSearch(direction)?.requestFocus(direction)
    }

    private fun settle() {
        do DeviceStandIns.idle() while (followActivities())
        clock = Instant.now()
        printScreen()
    }

    /** Follows startActivity into PlayerActivity, settings or the installer and back, as the system would; true when it did. */
    private fun followActivities(): Boolean {
        val started = shadowOf(frontActivity()).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        when {
            started?.component?.className == PlayerActivity::class.java.name -> {
                main.pause().stop()
                player = Robolectric.buildActivity(PlayerActivity::class.java, started).setup()
            }
            started?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> {
                println("[系统设置：已允许本应用安装未知来源应用，返回]")
                shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
                main.pause().resume()
            }
            started?.action == PackageInstaller.ACTION_CONFIRM_INSTALL -> {
                confirmingInstall = true
                main.pause()
            }
            started != null -> println("[系统：打开 $started]")
        }
        player?.let { controller ->
            if (controller.get().isFinishing) {
                controller.pause().stop().destroy()
                player = null
                main.restart().resume()
                return true
            }
        }
        return started != null
    }

    private fun frontActivity(): Activity = player?.get() ?: main.get()

    private fun frontDialog(): Dialog? = ShadowDialog.getShownDialogs()
        .lastOrNull { it.isShowing && owner(it.context) === frontActivity() }

    private fun owner(context: Context): Activity? = context as? Activity ?: (context as? ContextWrapper)?.baseContext?.let(::owner)

    private fun frontWindowFocus(): View? = (frontDialog()?.window ?: frontActivity().window).decorView.findFocus()

    private fun printScreen() {
        val dialog = frontDialog()
        println("==== ${frontActivity().javaClass.simpleName}${if (dialog != null) " · 对话框" else ""} ====")
        render(frontActivity().window.decorView, false).forEach(::println)
        dialog?.let { println("---- 对话框 ----"); render(it.window!!.decorView, false).forEach(::println) }
        // No activity stands for the system's confirmation screen: its text is fixed words around
        // the app's label, and the install button is always printed as focused.
        if (confirmingInstall) println("---- 系统安装界面 ----\n要更新 ${main.get().applicationInfo.loadLabel(main.get().packageManager)} 吗？\n▶安装  |  取消")
        ShadowToast.getTextOfLatestToast()?.let { println("[提示] $it") }
        ShadowToast.reset()
    }

    /** The visible text of a view tree; a horizontal row is one line, the focused view marked ▶. */
    private fun render(view: View, focusedAbove: Boolean): List<String> {
        if (view.visibility != View.VISIBLE || view is ImageView) return emptyList()
        val mark = if (view.isFocused && !focusedAbove) "▶" else if (view.isSelected && (view.parent as? View)?.isSelected != true) "•" else ""
        val focused = focusedAbove || view.isFocused
        val lines = when (view) {
            is EditText -> listOf("[${view.text.ifEmpty { view.hint ?: "" }}]")
            is TextView -> listOfNotNull(view.text?.toString()?.takeIf(String::isNotBlank))
            is LinearLayout -> {
                val parts = (0 until view.childCount).map { render(view.getChildAt(it), focused) }
                if (view.orientation == LinearLayout.HORIZONTAL && parts.all { it.size <= 3 }) {
                    listOf(parts.map { it.joinToString(" ") }.filter(String::isNotBlank).joinToString("  |  ")).filter(String::isNotBlank)
                } else parts.flatten()
            }
            is ViewGroup -> children(view, focused)
            else -> emptyList()
        }
        return if (mark.isEmpty() || lines.isEmpty()) lines else listOf(mark + lines.first()) + lines.drop(1)
    }

    private fun children(group: ViewGroup, focused: Boolean) = (0 until group.childCount).flatMap { render(group.getChildAt(it), focused) }

    companion object {
        private val KEYS = mapOf(
            "up" to KeyEvent.KEYCODE_DPAD_UP,
            "down" to KeyEvent.KEYCODE_DPAD_DOWN,
            "left" to KeyEvent.KEYCODE_DPAD_LEFT,
            "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "ok" to KeyEvent.KEYCODE_DPAD_CENTER,
            "back" to KeyEvent.KEYCODE_BACK,
            "play" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        ) + (0..9).associate { "$it" to KeyEvent.KEYCODE_0 + it }
    }
}
