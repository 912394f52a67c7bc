/*
 * Builds the TV dialogs for the parental lock: a six-digit PIN keypad and a 24-hour time picker,
 * each shown on a dimmed, transparent-backed window. showVerificationDialog sits on top of
 * showPinEntryDialog and turns each ParentalLockStore.verifyPin result into either a call to
 * onVerified or an error string. On-screen buttons and hardware keys all write into one
 * StringBuilder per dialog. Every change redraws the dot display, and the sixth digit triggers
 * submitIfComplete, which dismisses the dialog or shows the error and clears the entry. Views
 * carry the tag constants so they can be located with findViewWithTag.
 */
package com.dorvaza.cms.tv

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import com.dorvaza.cms.tv.TvDesign.button
import com.dorvaza.cms.tv.TvDesign.dp
import com.dorvaza.cms.tv.TvDesign.rounded
import com.dorvaza.cms.tv.TvDesign.text

/**
 * onVerified runs inside the submit callback, before the dialog is dismissed, because returning
 * null is what makes submitIfComplete call dismiss.
 */
internal fun showVerificationDialog(
    activity: Activity,
    store: ParentalLockStore,
    title: String,
    description: String = "请输入当前六位数字密码",
    cancelable: Boolean,
    onVerified: () -> Unit
): Dialog = showPinEntryDialog(activity, title, description, cancelable) { pin ->
    when (val verification = store.verifyPin(pin)) {
        PinVerification.Success -> {
            onVerified()
            null
        }
        PinVerification.Invalid -> "密码错误，请重新输入"
        is PinVerification.Blocked -> {
            // Rounds up to whole seconds, so 1500 ms becomes (1500+999)/1000 = 2, and 1 ms becomes
            // 1. The floor of 1 keeps the message from saying 0 seconds when the remaining time is
            // zero or negative.
            val seconds = ((verification.remainingMs + 999L) / 1000L).coerceAtLeast(1L)
            "尝试次数过多，请在 ${seconds} 秒后重试"
        }
        PinVerification.SecurityError -> "本机安全密钥不可用，请清除应用数据或重新安装"
    }
}

/**
 * Returns a dialog that is already showing. onSubmit is called once per completed six-digit entry.
 */
internal fun showPinEntryDialog(
    activity: Activity,
    title: String,
    description: String,
    cancelable: Boolean,
    onSubmit: (String) -> String?
): Dialog {
    val dialog = Dialog(activity)
    dialog.setCancelable(cancelable)
    dialog.setCanceledOnTouchOutside(false)
    // Holds the digits typed so far. The keypad closures, the key listener and submitIfComplete
    // all read and change this same builder, so its length always equals the number of filled
    // dots.
    val builder = StringBuilder(6)
    val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(activity, 42), dp(activity, 34), dp(activity, 42), dp(activity, 34))
        background = rounded(TvDesign.SURFACE_STRONG, dp(activity, 14))
    }
    root.addView(text(activity, title, 30f, bold = true))
    root.addView(text(activity, description, 17f, TvDesign.TEXT_SOFT).apply {
        gravity = Gravity.CENTER
        setPadding(0, dp(activity, 12), 0, dp(activity, 18))
    })
    val errorText = text(activity, "", 15f, TvDesign.DANGER, bold = true).apply {
        tag = TAG_PARENTAL_PIN_ERROR
        gravity = Gravity.CENTER
        minHeight = dp(activity, 34)
    }
    // The starting text matches what renderPin produces for an empty builder, which keeps the
    // display consistent before the first key press.
    val displayText = text(activity, "○  ○  ○  ○  ○  ○", 30f, TvDesign.ACCENT, bold = true).apply {
        tag = TAG_PARENTAL_PIN_DISPLAY
        gravity = Gravity.CENTER
        setPadding(0, dp(activity, 8), 0, dp(activity, 12))
    }
    root.addView(displayText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 64)))
    root.addView(errorText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 40)))

    val grid = GridLayout(activity).apply {
        columnCount = 3
        rowCount = 4
        tag = TAG_PARENTAL_PIN_KEYPAD
    }
    fun appendDigit(digit: Int) {
        // Extra digits are ignored once six are held, so the builder never grows past the PIN
        // length.
        if (builder.length >= 6) return
        errorText.text = ""
        builder.append(digit)
        renderPin(displayText, builder)
        // Submission happens only on the digit that brings the length to six.
        submitIfComplete(builder, onSubmit, dialog, errorText, displayText)
    }

    // GridLayout places children row by row across 3 columns. Digits 1 to 9 fill three rows, and
    // delete, 0 and clear make up the fourth row.
    for (digit in 1..9) {
        grid.addView(button(activity, digit.toString()) {
            appendDigit(digit)
        }.apply {
            // Produces tags such as "parental_pin_digit_1". The show listener looks up digit 1 by
            // this tag.
            tag = TAG_PARENTAL_PIN_DIGIT_PREFIX + digit
        }, GridLayout.LayoutParams().apply {
            width = dp(activity, 142)
            height = dp(activity, 58)
            setMargins(dp(activity, 6), dp(activity, 6), dp(activity, 6), dp(activity, 6))
        })
    }
    grid.addView(button(activity, "删除") {
        // Delete on an empty entry changes nothing but still clears any error and redraws the
        // dots.
        if (builder.isNotEmpty()) builder.deleteCharAt(builder.lastIndex)
        errorText.text = ""
        renderPin(displayText, builder)
    }, GridLayout.LayoutParams().apply {
        width = dp(activity, 142)
        height = dp(activity, 58)
        setMargins(dp(activity, 6), dp(activity, 6), dp(activity, 6), dp(activity, 6))
    })
    grid.addView(button(activity, "0") {
        appendDigit(0)
    }.apply {
        tag = TAG_PARENTAL_PIN_DIGIT_PREFIX + 0
    }, GridLayout.LayoutParams().apply {
        width = dp(activity, 142)
        height = dp(activity, 58)
        setMargins(dp(activity, 6), dp(activity, 6), dp(activity, 6), dp(activity, 6))
    })
    grid.addView(button(activity, "清空") {
        builder.clear()
        errorText.text = ""
        renderPin(displayText, builder)
    }, GridLayout.LayoutParams().apply {
        width = dp(activity, 142)
        height = dp(activity, 58)
        setMargins(dp(activity, 6), dp(activity, 6), dp(activity, 6), dp(activity, 6))
    })
    root.addView(grid)

    if (cancelable) {
        root.addView(button(activity, "取消") { dialog.dismiss() }.apply {
            setPadding(dp(activity, 30), 0, dp(activity, 30), 0)
        }, LinearLayout.LayoutParams(dp(activity, 180), dp(activity, 50)).apply {
            topMargin = dp(activity, 14)
        })
    }

    dialog.setContentView(root)
    dialog.setOnShowListener {
        // Runs after the window exists. The transparent background lets the rounded root corners
        // show, and the width is fixed at 560dp while the height wraps the content.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply { dimAmount = 0.82f }
            setLayout(dp(activity, 560), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Puts initial focus on the keypad so that D-pad navigation starts at digit 1.
        root.findViewWithTag<View>(TAG_PARENTAL_PIN_DIGIT_PREFIX + 1)?.requestFocus()
    }
    // Hardware digit keys (main row and numpad) feed the PIN; back is swallowed when not cancelable.
    dialog.setOnKeyListener { _, keyCode, event ->
        if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
        when (keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                // KEYCODE_0 through KEYCODE_9 are consecutive, so subtracting KEYCODE_0 yields the
                // digit. For example, KEYCODE_7 gives 7.
                appendDigit(keyCode - KeyEvent.KEYCODE_0)
                true
            }
            in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> {
                appendDigit(keyCode - KeyEvent.KEYCODE_NUMPAD_0)
                true
            }
            KeyEvent.KEYCODE_DEL -> {
                if (builder.isNotEmpty()) builder.deleteCharAt(builder.lastIndex)
                renderPin(displayText, builder)
                true
            }
            // Returning true consumes Back, so a non-cancelable dialog stays open. Returning false
            // lets the dialog's own cancel handling run.
            KeyEvent.KEYCODE_BACK -> !cancelable
            else -> false
        }
    }
    dialog.show()
    return dialog
}

/**
 * Two digits render as "●  ●  ○  ○  ○  ○". The content description reports only how many digits
 * have been entered, never the digits themselves.
 */
private fun renderPin(displayText: TextView, builder: StringBuilder) {
    displayText.text = (0 until 6).joinToString("  ") { index ->
        if (index < builder.length) "●" else "○"
    }
    displayText.contentDescription = "已输入 ${builder.length} 位密码"
}

// onSubmit returns null when the PIN is accepted, otherwise the error message to show.
private fun submitIfComplete(
    builder: StringBuilder,
    onSubmit: (String) -> String?,
    dialog: Dialog,
    errorText: TextView,
    displayText: TextView
) {
    // Fewer than six digits means the user is still typing.
    if (builder.length != 6) return
    val pin = builder.toString()
    val message = onSubmit(pin)
    if (message == null) {
        dialog.dismiss()
    } else {
        errorText.text = message
        // After a rejection the whole entry is cleared, so the next attempt starts from an empty
        // PIN with the error still visible.
        builder.clear()
        renderPin(displayText, builder)
    }
}

/**
 * initialMinute is minutes since midnight. For example, 450 becomes hour 7, minute 30 in the
 * 24-hour picker. The dialog can be cancelled but not closed by touching outside it.
 */
internal fun showTvTimePicker(
    activity: Activity,
    title: String,
    initialMinute: Int,
    onSelected: (Int) -> Unit
): Dialog {
    val dialog = Dialog(activity)
    dialog.setCancelable(true)
    dialog.setCanceledOnTouchOutside(false)
    val picker = TimePicker(activity).apply {
        setIs24HourView(true)
        hour = initialMinute / 60
        minute = initialMinute % 60
        tag = TAG_PARENTAL_TIME_PICKER
    }
    val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(activity, 42), dp(activity, 34), dp(activity, 42), dp(activity, 34))
        background = rounded(TvDesign.SURFACE_STRONG, dp(activity, 14))
    }
    root.addView(text(activity, title, 28f, bold = true))
    root.addView(text(activity, "使用方向键选择小时和分钟", 16f, TvDesign.TEXT_SOFT).apply {
        setPadding(0, dp(activity, 12), 0, dp(activity, 16))
    })
    root.addView(picker, LinearLayout.LayoutParams(dp(activity, 440), dp(activity, 250)))
    val buttons = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
    }
    buttons.addView(button(activity, "取消") { dialog.dismiss() }, LinearLayout.LayoutParams(dp(activity, 170), dp(activity, 50)).apply {
        rightMargin = dp(activity, 14)
    })
    buttons.addView(button(activity, "确认") {
        // Converts the picker back to minutes since midnight, so 7:30 gives 7*60+30 = 450. The
        // dialog is dismissed before onSelected runs.
        val minute = picker.hour * 60 + picker.minute
        dialog.dismiss()
        onSelected(minute)
    }.apply {
        tag = TAG_PARENTAL_TIME_CONFIRM
    }, LinearLayout.LayoutParams(dp(activity, 170), dp(activity, 50)))
    root.addView(buttons)
    dialog.setContentView(root)
    dialog.setOnShowListener {
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply { dimAmount = 0.78f }
            setLayout(dp(activity, 600), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        picker.requestFocus()
    }
    dialog.show()
    return dialog
}

/**
 * These tags identify the dialog views for findViewWithTag. The digit prefix is combined with 0 to
 * 9 to form one tag per key.
 */
internal const val TAG_PARENTAL_PIN_DISPLAY = "parental_pin_display"
internal const val TAG_PARENTAL_PIN_KEYPAD = "parental_pin_keypad"
internal const val TAG_PARENTAL_PIN_DIGIT_PREFIX = "parental_pin_digit_"
internal const val TAG_PARENTAL_PIN_ERROR = "parental_pin_error"
internal const val TAG_PARENTAL_TIME_PICKER = "parental_time_picker"
internal const val TAG_PARENTAL_TIME_CONFIRM = "parental_time_confirm"
