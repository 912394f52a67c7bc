package com.dorvaza.cms.tv

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorvaza.cms.tv.stub.DeviceStandIns
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog

/** The visible text of a view tree, one view a line. */
fun View.texts(): String = when {
    visibility != View.VISIBLE -> ""
    this is TextView -> text.toString()
    this is ViewGroup -> (0 until childCount).joinToString("\n") { getChildAt(it).texts() }
    else -> ""
}

fun Activity.texts(): String = window.decorView.texts()

fun <T : View> Activity.tagged(tag: String): T? = window.decorView.findViewWithTag(tag)

fun shownDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

/** The shown dialog's visible text; empty when none is shown. */
fun shownDialogTexts(): String = shownDialog()?.window?.decorView?.texts().orEmpty()

fun <T : View> Dialog.tagged(tag: String): T? = window!!.decorView.findViewWithTag(tag)

/** Idles the app until the condition holds, failing the test with the screen when it never does. */
fun Activity.awaitThat(what: String, condition: () -> Boolean) {
    assertTrue("$what\n--- screen ---\n${texts()}\n--- dialog ---\n${shownDialogTexts()}", DeviceStandIns.idleUntil(condition))
}

fun Activity.awaitText(text: String) = awaitThat("shows \"$text\"") { texts().contains(text) }

/** Enters a PIN on the shown PIN dialog's keypad. */
fun enterPin(pin: String) {
    val dialog = shownDialog()!!
    pin.forEach { dialog.tagged<View>(TAG_PARENTAL_PIN_DIGIT_PREFIX + it)!!.performClick() }
}
