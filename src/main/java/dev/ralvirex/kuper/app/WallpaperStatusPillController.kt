/*
 * Shows one reusable status pill at the bottom centre of rootView, lifted above the anchor view
 * while that view is shown. Each show creates the pill on first use, then updates its text,
 * background, contrasting text colour and bottom margin; hideNow removes it from its parent.
 * showDone waits on the main looper and compares shownCount with its own value, so an older timer
 * never hides a newer message. rootView must be a ViewGroup for anything to appear.
 */
package dev.ralvirex.kuper.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.graphics.ColorUtils
import kotlin.math.roundToInt

/**
 * A rounded status pill shown over rootView, just above the anchor view.
 */
class WallpaperStatusPillController(
    private val rootView: View,
    private val anchor: () -> View?
) {
    /**
     * Main-looper handler, so the delayed step touches views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var pill: TextView? = null
    /**
     * Incremented on every show; acts as a generation number for the delayed hide.
     */
    private var shownCount = 0

    fun showSaving(color: Int) = show(R.string.saving_wallpaper, color)

    fun showSettingUp(color: Int) = show(R.string.setting_up_wallpaper, color)

    /**
     * onDone always runs after the delay; the pill is hidden only if nothing else was shown since.
     */
    fun showDone(color: Int, onDone: () -> Unit) {
        show(R.string.done, color)
        // Captured after show has incremented the count, so it equals shownCount unless another
        // show follows within the delay.
        val shown = shownCount
        // Pending runnables are never removed, so hideNow does not stop a later onDone.
        handler.postDelayed({
            if (shown == shownCount) hideNow()
            onDone()
        }, DONE_DELAY)
    }

    fun hideNow() {
        pill?.let { (it.parent as? ViewGroup)?.removeView(it) }
        pill = null
    }

    private fun show(@StringRes text: Int, color: Int) {
        // Counted before the ViewGroup check, so a call that shows nothing still outdates a
        // pending hide.
        shownCount++
        val root = rootView as? ViewGroup ?: return
        // Reuses the existing pill, so consecutive messages update one view in place.
        val view = pill ?: TextView(root.context).also {
            pill = it
            it.setPadding(dp(20f), dp(10f), dp(20f), dp(10f))
            it.elevation = dp(6f).toFloat()
            root.addView(
                it,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                )
            )
        }
        view.setText(text)
        // Luminance above 0.5 gets black text, else white; e.g. white (1.0) gets black text and
        // pure red (about 0.21) gets white.
        view.setTextColor(if (ColorUtils.calculateLuminance(color) > 0.5) Color.BLACK else Color.WHITE)
        // A new drawable on each show, so the colour of a previous message never leaks into this
        // one.
        view.background = GradientDrawable().apply {
            cornerRadius = dp(24f).toFloat()
            setColor(color)
        }
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            // e.g. an anchor offset of 120 px at density 2.5 gives 120 + 40 = 160 px.
            it.bottomMargin = anchorOffset() + dp(16f)
            // Reassigning layoutParams requests a new layout, so the changed margin takes effect.
            view.layoutParams = it
        }
    }

    /**
     * Distance from the root's bottom edge to the anchor's top edge, 0 without a shown anchor.
     */
    private fun anchorOffset(): Int {
        // A hidden or not yet measured anchor counts as absent.
        val view = anchor()?.takeIf { it.isShown && it.height > 0 } ?: return 0
        val rootLocation = IntArray(2)
        val anchorLocation = IntArray(2)
        rootView.getLocationInWindow(rootLocation)
        view.getLocationInWindow(anchorLocation)
        // Window y-coordinates: a root at 0 with height 2000 and an anchor top at 1850 give 150;
        // an anchor below the root's bottom clamps to 0.
        return (rootLocation[1] + rootView.height - anchorLocation[1]).coerceAtLeast(0)
    }

    /**
     * e.g. 20 dp at density 2.75 is 55 px after rounding.
     */
    private fun dp(value: Float): Int = (value * rootView.resources.displayMetrics.density).roundToInt()

    private companion object {
        // Milliseconds between showing "done" and the hide and callback.
        const val DONE_DELAY = 1200L
    }
}
