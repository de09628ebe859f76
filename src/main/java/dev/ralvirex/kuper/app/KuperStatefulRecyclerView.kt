/*
 * Drives the fast-scroll thumb and fast-scroll jumps for a grid whose rows are either component
 * rows or separator rows, and the two kinds can have different heights. Row heights are measured
 * from the children on screen, cached between calls, and passed to the adapter's row arithmetic to
 * turn rows into pixel offsets. onUpdateScrollbar maps the current scroll offset to a thumb
 * offset, and scrollToPositionAtProgress maps a touch fraction back to a row, a pixel offset and a
 * section label. With any other adapter or layout manager type, both methods fall back to the base
 * view's behaviour.
 */
package dev.ralvirex.kuper.app

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.GridLayoutManager

import com.simplecityapps.recyclerview_fastscroll.utils.Utils
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import com.simplecityapps.recyclerview_fastscroll.views.FastScroller

import dev.ralvirex.frames.ui.widgets.StatefulRecyclerView

import java.lang.reflect.Field
import kotlin.math.roundToInt

class KuperStatefulRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = -1,
) : StatefulRecyclerView(context, attrs, defStyleAttr) {

    /**
     * The field lookup runs once, when the class is first loaded; getDeclaredField throws if the
     * base class declares no field by that name.
     */
    companion object {
        // Private scrollbar of the fast-scroll base view, used to place the thumb directly
        private val fastScrollerField: Field =
            FastScrollRecyclerView::class.java.getDeclaredField("mScrollbar").apply {
                isAccessible = true
            }
    }

    /**
     * The last measured heights, starting at 0 for unknown, so a row kind that is off screen can
     * reuse the height it had when last seen.
     */
    private var cachedComponentRowHeight = 0
    private var cachedSeparatorRowHeight = 0

    data class RowHeights(
        val componentHeight: Int,
        val separatorHeight: Int,
    )

    /**
     * Scans every attached child, so the last child of each kind wins; if none is measured, the
     * cache, then the fallbacks below, supply the value.
     */
    private fun resolveRowHeights(
        layoutManager: GridLayoutManager,
        adapter: ComponentsGalleryAdapter,
    ): RowHeights {
        var componentHeight = cachedComponentRowHeight
        var separatorHeight = cachedSeparatorRowHeight
        for (index in 0 until childCount) {
            val child = getChildAt(index) ?: continue
            val adapterPosition = getChildAdapterPosition(child)
            // Children without an adapter position, such as views being removed, are skipped.
            if (adapterPosition == NO_POSITION) continue

            // Decorated bottom minus decorated top of the child
            val measuredHeight = layoutManager.getDecoratedBottom(child) - layoutManager.getDecoratedTop(child)
            if (adapter.isSeparatorPosition(adapterPosition)) {
                separatorHeight = measuredHeight
            } else {
                componentHeight = measuredHeight
            }
        }

        /**
         * If neither a measurement nor the cache has a component height, the first child's raw
         * height is used, with a floor of 1 pixel; for example, with only a 48 px separator on
         * screen and no cache, both heights become 48.
         */
        if (componentHeight <= 0) {
            componentHeight = getChildAt(0)?.height ?: 1
            if (componentHeight < 1) componentHeight = 1
        }
        /**
         * A separator height that is still unknown copies the component height.
         */
        if (separatorHeight <= 0) {
            separatorHeight = componentHeight
        }

        cachedComponentRowHeight = componentHeight
        cachedSeparatorRowHeight = separatorHeight
        return RowHeights(componentHeight, separatorHeight)
    }

    /**
     * Callers pass NO_POSITION for both arguments when no thumb position can be worked out;
     * runCatching swallows any failure of the reflective read or the call, which leaves the thumb
     * where it was.
     */
    private fun setFastScrollThumbPosition(x: Int, offset: Int) {
        runCatching {
            (fastScrollerField.get(this) as? FastScroller)?.setThumbPosition(x, offset)
        }
    }

    /**
     * When padding is not clipped, the track spans the full view height minus the thumb, e.g. 1000
     * − 100 = 900 px.
     */
    override fun getAvailableScrollBarHeight(): Int {
        val superHeight = super.getAvailableScrollBarHeight()
        return if (clipToPadding) superHeight else height - scrollBarThumbHeight
    }

    @Suppress("MagicNumber")
    override fun onUpdateScrollbar() {
        val galleryAdapter = adapter as? ComponentsGalleryAdapter
        val layoutManager = layoutManager as? GridLayoutManager

        if (galleryAdapter == null || layoutManager == null) {
            super.onUpdateScrollbar()
            return
        }

        // Each early exit below sends the NO_POSITION pair instead of computing an offset.
        if (galleryAdapter.itemCount == 0 || childCount == 0) {
            setFastScrollThumbPosition(NO_POSITION, NO_POSITION)
            return
        }

        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        if (firstVisiblePosition == NO_POSITION) {
            setFastScrollThumbPosition(NO_POSITION, NO_POSITION)
            return
        }
        val firstChild = layoutManager.findViewByPosition(firstVisiblePosition)
        if (firstChild == null) {
            setFastScrollThumbPosition(NO_POSITION, NO_POSITION)
            return
        }

        // Measuring runs before the row-count check, so the height cache is refreshed even when
        // the method exits there.
        val rowHeights = resolveRowHeights(layoutManager, galleryAdapter)
        if (galleryAdapter.rowCount() <= 0) {
            setFastScrollThumbPosition(NO_POSITION, NO_POSITION)
            return
        }

        val totalRowsHeight =
            galleryAdapter.totalRowsHeight(rowHeights.componentHeight, rowHeights.separatorHeight)
        val availableScrollHeight = getAvailableScrollHeight(totalRowsHeight, 0)
        if (availableScrollHeight <= 0) {
            setFastScrollThumbPosition(NO_POSITION, NO_POSITION)
            return
        }

        // A negative row index is clamped to 0, which makes heightBefore the height before the
        // first row.
        val firstVisibleRowIndex = galleryAdapter.rowIndex(firstVisiblePosition)
        val heightBefore = galleryAdapter
            .heightBeforeRow(firstVisibleRowIndex.coerceAtLeast(0), rowHeights.componentHeight, rowHeights.separatorHeight)
        // The decorated top is zero or negative once the row has scrolled up, so it adds to the
        // offset: 600 before the row and a top of −40 gives 640.
        val visibleOffset = heightBefore - layoutManager.getDecoratedTop(firstChild)
        val clampedOffset = visibleOffset.coerceIn(0, availableScrollHeight)
        val availableScrollBarHeight = getAvailableScrollBarHeight()
        // The offset's share of the scroll range, scaled to the track: 640 / 3200 × 900 = 180 px.
        val thumbOffset =
            ((clampedOffset / availableScrollHeight.toFloat()) * availableScrollBarHeight).roundToInt().coerceIn(
                0,
                availableScrollBarHeight,
            )
        // In RTL layouts the thumb sits at the left edge; otherwise it sits flush with the right
        // edge.
        setFastScrollThumbPosition(
            if (Utils.isRtl(resources)) 0 else width - scrollBarWidth,
            thumbOffset,
        )
    }

    @Suppress("MagicNumber")
    override fun scrollToPositionAtProgress(touchFraction: Float): String {
        val galleryAdapter = adapter as? ComponentsGalleryAdapter
        val layoutManager = layoutManager as? GridLayoutManager

        if (galleryAdapter == null || layoutManager == null) {
            return super.scrollToPositionAtProgress(touchFraction)
        }

        return when {
            galleryAdapter.itemCount == 0 -> ""

            else -> {
                // Stops any fling in progress so it cannot move the list after the jump.
                stopScroll()
                val rowHeights = resolveRowHeights(layoutManager, galleryAdapter)
                val totalRowsHeight =
                    galleryAdapter.totalRowsHeight(
                        rowHeights.componentHeight,
                        rowHeights.separatorHeight,
                    )
                val availableScrollHeight = getAvailableScrollHeight(totalRowsHeight, 0)
                if (availableScrollHeight <= 0) {
                    ""
                } else {
                    val clampedProgress = touchFraction.coerceIn(0f, 1f)
                    // For example, a 3200 px range at fraction 0.5 targets offset 1600.
                    val targetOffset = (availableScrollHeight * clampedProgress).roundToInt()
                    val targetRowIndex =
                        galleryAdapter.rowIndexForScrollOffset(
                            targetOffset,
                            rowHeights.componentHeight,
                            rowHeights.separatorHeight,
                        )
                    if (targetRowIndex < 0) {
                        ""
                    } else {
                        val rowStartPosition = galleryAdapter.rowStartPosition(targetRowIndex)
                        if (rowStartPosition < 0) {
                            ""
                        } else {
                            // The distance into the target row: if 1560 px come before it, the
                            // offset is 40, and passing −40 puts the row's top 40 px above the
                            // list's top.
                            val pixelOffset = targetOffset -
                                galleryAdapter.heightBeforeRow(
                                    targetRowIndex,
                                    rowHeights.componentHeight,
                                    rowHeights.separatorHeight,
                                )
                            layoutManager.scrollToPositionWithOffset(rowStartPosition, -pixelOffset)

                            val positionInAdapter = (
                                when {
                                    // At full progress the label comes from the last item, not
                                    // from the start of the row that was reached.
                                    clampedProgress == 1f -> galleryAdapter.itemCount - 1
                                    else -> rowStartPosition
                                }
                            ).coerceIn(
                                0,
                                galleryAdapter.itemCount - 1,
                            )
                            galleryAdapter.getSectionName(positionInAdapter)
                        }
                    }
                }
            }
        }
    }
}
