/*
 * Builds the dark, focus-driven look for TV screens: a fixed color palette, dp conversion,
 * state-based rounded backgrounds, and ready-made text views and buttons. rounded draws every
 * shape, and the three background builders stack those shapes into state lists. button and
 * choiceButton place focusBackground under text made by text, then repaint the text on focus
 * changes so it stays readable. Radii and margins are pixels, so callers convert them with dp
 * first, while stroke widths stay raw pixels.
 */
package com.dorvaza.cms.tv

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

object TvDesign {
    /**
     * Hex literals with the top byte set are too large for Int, so they are typed as Long and need
     * toInt to become Android's packed color Int.
     */
    const val BG = 0xFF0B0D0D.toInt()
    const val SURFACE = 0xFF121615.toInt()
    const val SURFACE_STRONG = 0xFF181D1B.toInt()
    const val LINE = 0xFF2A312D.toInt()
    const val TEXT = 0xFFF3F5F1.toInt()
    const val TEXT_SOFT = 0xFFADB7B0.toInt()
    const val ACCENT = 0xFFFF8A00.toInt()
    const val ACCENT_INK = 0xFF241300.toInt()
    const val DANGER = 0xFFE57A72.toInt()

    /**
     * Truncates toward zero: at density 2.625, 8 becomes 21 and 42 becomes 110 (from 110.25).
     */
    fun Context.dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * The member extension above compiles to dp(Context, int) on the JVM, so this overload needs a
     * different JVM name to avoid a signature clash.
     */
    @JvmName("dpOf")
    fun dp(context: Context, value: Int): Int = context.dp(value)

    /**
     * A state list uses the first entry that matches, so the empty catch-all set must stay last.
     * Focused and pressed share one drawable whose stroke is the same color as its fill.
     */
    fun focusBackground(radius: Int = 8, focusedFill: Int = ACCENT): StateListDrawable {
        val focused = rounded(focusedFill, radius, focusedFill, 2)
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), focused)
            addState(intArrayOf(android.R.attr.state_pressed), focused)
            addState(intArrayOf(), rounded(SURFACE, radius, LINE, 1))
        }
    }

    fun outlineFocusBackground(radius: Int = 8): StateListDrawable {
        val focused = rounded(SURFACE_STRONG, radius, ACCENT, 3)
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), focused)
            addState(intArrayOf(android.R.attr.state_pressed), focused)
            addState(intArrayOf(), rounded(SURFACE, radius, LINE, 1))
        }
    }

    /**
     * Focused is checked before selected, so a focused item that is also selected shows the
     * 3-pixel outline rather than the 2-pixel one.
     */
    fun selectionBackground(radius: Int = 8): StateListDrawable {
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), rounded(SURFACE_STRONG, radius, ACCENT, 3))
            addState(intArrayOf(android.R.attr.state_selected), rounded(SURFACE_STRONG, radius, ACCENT, 2))
            addState(intArrayOf(), rounded(SURFACE, radius, LINE, 1))
        }
    }

    fun rounded(
        fill: Int,
        radius: Int,
        stroke: Int? = null,
        strokeWidth: Int = 0,
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(fill)
            cornerRadius = radius.toFloat()
            // Without a stroke color or a positive width, the shape has only its fill.
            if (stroke != null && strokeWidth > 0) {
                setStroke(strokeWidth, stroke)
            }
        }
    }

    fun text(
        context: Context,
        value: String,
        size: Float,
        color: Int = TEXT,
        bold: Boolean = false,
    ): TextView {
        return TextView(context).apply {
            text = value
            // TextView.setTextSize(float) reads the value as sp.
            textSize = size
            setTextColor(color)
            if (bold) {
                // Passing the current typeface keeps its family and only adds bold.
                setTypeface(typeface, Typeface.BOLD)
            }
            includeFontPadding = false
        }
    }

    fun centeredText(
        context: Context,
        value: String,
        size: Float,
        color: Int = TEXT,
        bold: Boolean = false,
    ): TextView {
        return text(context, value, size, color, bold).apply {
            gravity = Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
    }

    fun button(context: Context, label: String, onClick: () -> Unit): TextView {
        return text(context, label, 14f, TEXT, true).apply {
            isFocusable = true
            isClickable = true
            gravity = Gravity.CENTER
            minWidth = context.dp(96)
            minHeight = context.dp(42)
            setPadding(context.dp(16), context.dp(8), context.dp(16), context.dp(8))
            background = focusBackground(context.dp(8))
            setOnClickListener { onClick() }
            // The focused background is filled with ACCENT, so the text switches to ACCENT_INK to
            // stay readable. This replaces any earlier focus listener.
            setOnFocusChangeListener { view, hasFocus ->
                (view as TextView).setTextColor(if (hasFocus) ACCENT_INK else TEXT)
            }
        }
    }

    fun choiceButton(
        context: Context,
        label: String,
        selected: Boolean,
        onClick: () -> Unit,
    ): TextView {
        // selected is fixed when the view is built. The background ignores it, so only the text
        // color marks the choice, and showing a new selection needs a new view.
        return text(context, label, 14f, if (selected) ACCENT else TEXT, true).apply {
            isFocusable = true
            isClickable = true
            gravity = Gravity.CENTER
            minWidth = context.dp(88)
            minHeight = context.dp(40)
            setPadding(context.dp(14), context.dp(7), context.dp(14), context.dp(7))
            background = focusBackground(context.dp(8))
            setOnClickListener { onClick() }
            setOnFocusChangeListener { view, hasFocus ->
                (view as TextView).setTextColor(
                    if (hasFocus) ACCENT_INK else if (selected) ACCENT else TEXT,
                )
            }
        }
    }

    fun View.marginLayout(
        width: Int,
        height: Int,
        marginEnd: Int = 0,
        marginBottom: Int = 0,
    ): ViewGroup.MarginLayoutParams {
        return ViewGroup.MarginLayoutParams(width, height).apply {
            // Margins are in pixels, and marginEnd is stored as the right margin.
            rightMargin = marginEnd
            bottomMargin = marginBottom
        }
    }

    fun transparentStatusBar(view: View) {
        // The assignment replaces all earlier flags. Sticky immersive mode hides the status and
        // navigation bars until a swipe shows them briefly.
        view.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
}
