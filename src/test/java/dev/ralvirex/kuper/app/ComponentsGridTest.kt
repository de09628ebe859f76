/*
 * Checks the grid arithmetic of ComponentsGalleryAdapter and the insets of
 * ComponentsGridSpacingItemDecoration on two columns, with three komponents, two widgets and the
 * separator before widgets turned on. Rows break at each type change and around separators. The
 * height helpers take an item row height and a separator row height, 100 and 40 here.
 */
package dev.ralvirex.kuper.app

import android.graphics.Rect
import android.view.ContextThemeWrapper
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dev.ralvirex.kuper.data.models.Component
import dev.ralvirex.kuper.data.models.Component.Type
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The grid rules that the fast scroller and the spacing rest on, with separators between types. */
@RunWith(RobolectricTestRunner::class)
class ComponentsGridTest {
    /**
     * The callbacks do nothing. Positions 0 to 2 are a, b and c, position 3 is the separator, and
     * positions 4 and 5 are w1 and w2.
     */
    private fun adapter() = ComponentsGalleryAdapter({}, { _, _ -> }).apply {
        gridSpanCount = 2
        showKwgtSeparator = true
        components = listOf("a", "b", "c").map { Component(Type.KOMPONENT, it, "komponents/$it") } +
            listOf("w1", "w2").map { Component(Type.WIDGET, it, "widgets/$it") }
    }

    @Test
    fun rowsBreakAtSeparatorsAndMapScrollOffsets() {
        val adapter = adapter()
        // Items: a b | c | [KWGT] | w1 w2
        assertEquals(4, adapter.rowCount())
        assertEquals(listOf(0, 2, 3, 4), (0 until 4).map { adapter.rowStartPosition(it) })
        assertEquals(3, adapter.rowIndex(5))
        // Worked example: 100 + 100 + 40 + 100 = 340. heightBeforeRow(3) sums the first three
        // rows, 100 + 100 + 40 = 240.
        assertEquals(340, adapter.totalRowsHeight(100, 40))
        assertEquals(240, adapter.heightBeforeRow(3, 100, 40))
        // Row 1 covers offsets 100 to 199 and row 2 starts at 200. Offsets past the end clamp to
        // the last row, 3.
        assertEquals(1, adapter.rowIndexForScrollOffset(199, 100, 40))
        assertEquals(2, adapter.rowIndexForScrollOffset(200, 100, 40))
        assertEquals(3, adapter.rowIndexForScrollOffset(10_000, 100, 40))

        // Without the separator, rows still break at the type change, leaving a b, c, and w1 w2.
        adapter.showKwgtSeparator = false
        assertEquals(3, adapter.rowCount())
    }

    @Test
    fun spacingSplitsAcrossColumnsAndSkipsSeparators() {
        val app = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.MyApp_Default)
        val adapter = adapter()
        val list = RecyclerView(app).apply {
            layoutManager = GridLayoutManager(app, 2).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    // Separators span both columns, which the decoration and the row rules assume.
                    override fun getSpanSize(position: Int) = if (adapter.isSeparatorPosition(position)) 2 else 1
                }
            }
            this.adapter = adapter
            addItemDecoration(ComponentsGridSpacingItemDecoration(spanCount = 2, spacing = 12))
            // Laid out at 400 by 4000 so every item gets a view holder to inspect.
            measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 400, 4000)
        }
        fun insets(position: Int): Rect {
            val child = list.findViewHolderForAdapterPosition(position)!!.itemView
            val manager = list.layoutManager!!
            return Rect(
                manager.getLeftDecorationWidth(child), manager.getTopDecorationHeight(child),
                manager.getRightDecorationWidth(child), manager.getBottomDecorationHeight(child)
            )
        }
        // With spacing 12 on two columns, outer edges get the full 12 and each inner edge half, 6,
        // so the gap between columns totals 12. Only the first row gets a top inset.
        assertEquals(Rect(12, 12, 6, 12), insets(0))
        assertEquals(Rect(6, 12, 12, 12), insets(1))
        // Position 2 starts the second row, so its top is 0. Position 3 is the separator and gets
        // no insets.
        assertEquals(Rect(12, 0, 6, 12), insets(2))
        assertEquals(Rect(), insets(3))
    }
}
