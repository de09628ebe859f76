/*
 * Adds grid spacing around component cells in a RecyclerView backed by ComponentsGalleryAdapter.
 * Separator rows get no offset. Each cell's column comes from its index among components rather
 * than its adapter position, so separators do not shift the columns.
 */
package dev.ralvirex.kuper.app

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ComponentsGridSpacingItemDecoration(
    private val spanCount: Int,
    private val spacing: Int,
    private val includeEdge: Boolean = true
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        // Views with no adapter position, such as ones being removed, get no offsets here.
        if (position < 0) return

        val adapter = parent.adapter as? ComponentsGalleryAdapter ?: return
        if (adapter.isSeparatorPosition(position)) {
            outRect.setEmpty()
            return
        }

        val componentIndex = adapter.componentIndex(position)
        // A negative component index leaves outRect untouched.
        if (componentIndex < 0) return
        val column = componentIndex % spanCount

        if (includeEdge) {
            // With edges, left and right split the spacing so that every gap, including the outer
            // edges, totals spacing. For example, with spanCount 3 and spacing 30, column 0 gets
            // 30/10, column 1 gets 20/20 and column 2 gets 10/30. Only the first row gets top
            // spacing.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount

            if (componentIndex < spanCount) {
                outRect.top = spacing
            }
            outRect.bottom = spacing
        } else {
            // Without edges, the outer edges get zero while inner gaps still total spacing. For
            // example, with spanCount 3 and spacing 30, column 0 gets 0/20, column 1 gets 10/10
            // and column 2 gets 20/0. Rows after the first get top spacing and no bottom.
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            if (componentIndex >= spanCount) {
                outRect.top = spacing
            }
            outRect.bottom = 0
        }
    }
}
