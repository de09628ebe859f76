/*
 * Plays a staggered fade-and-slide-in on the children a RecyclerView has at the moment the
 * animation starts. The work is posted so it runs after pending layout, and if no children exist
 * yet it waits for one pre-draw pass. Each child starts transparent and offset by the given
 * pixels, then animates back to its resting state. Children bound later are not animated.
 */
package dev.ralvirex.kuper.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewTreeObserver

import androidx.core.view.children
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.recyclerview.widget.RecyclerView

object RecyclerViewRevealAnimator {
    /**
     * Each child starts 24 ms after the one before it: child 10 starts at 240 ms and ends at 520
     * ms.
     */
    private const val ITEM_STAGGER_MS = 24L
    private const val ITEM_DURATION_MS = 280L

    fun animate(
        recyclerView: RecyclerView,
        translationPx: Int,
    ) {
        val pxYOffset = translationPx.toFloat()
        recyclerView.post {
            animateWhenLaidOut(recyclerView, pxYOffset)
        }
    }

    private fun animateWhenLaidOut(
        recyclerView: RecyclerView,
        pxYOffset: Float,
    ) {
        // Skipped if the view left the window before the posted action ran.
        if (!recyclerView.isAttachedToWindow) return
        if (recyclerView.childCount > 0) {
            animateChildren(recyclerView, pxYOffset)
            return
        }

        // No children laid out yet: wait for the next draw pass
        val observer = recyclerView.viewTreeObserver
        if (!observer.isAlive) return
        // The listener removes itself on its first call, so it fires once; returning true lets
        // that frame draw, and if there are still no children then, nothing animates.
        observer.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    val liveObserver = recyclerView.viewTreeObserver
                    if (liveObserver.isAlive) {
                        liveObserver.removeOnPreDrawListener(this)
                    }
                    if (recyclerView.childCount > 0) {
                        animateChildren(recyclerView, pxYOffset)
                    }
                    return true
                }
            },
        )
    }

    private fun animateChildren(
        recyclerView: RecyclerView,
        pxYOffset: Float,
    ) {
        recyclerView.children.forEachIndexed { index, child ->
            prepareChild(child, pxYOffset)
            child
                .animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(index * ITEM_STAGGER_MS)
                .setDuration(ITEM_DURATION_MS)
                .setInterpolator(LinearOutSlowInInterpolator())
                .setListener(
                    object : AnimatorListenerAdapter() {
                        override fun onAnimationCancel(animation: Animator) {
                            // Both cancel and end restore full opacity and zero translation, so an
                            // interrupted child is never left hidden or displaced.
                            resetChild(child)
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            resetChild(child)
                        }
                    },
                )
                .start()
        }
    }

    private fun prepareChild(
        child: View,
        pxYOffset: Float,
    ) {
        // Cancels any earlier reveal on this view first; that cancel runs the old listener's reset
        // before the new start values are set.
        child.animate().cancel()
        child.alpha = 0f
        child.translationY = pxYOffset
    }

    private fun resetChild(child: View) {
        child.animate().setListener(null)
        child.alpha = 1f
        child.translationY = 0f
    }
}
