/*
 * Fast-scroll RecyclerView that keeps its own visibility and two companion views in step with a
 * loading flag and the adapter's item count. Setting the flag, either companion view or the
 * adapter, and the adapter's full-change, insert and remove notifications, all run updateState,
 * which recomputes all three visibilities from scratch.
 */
package dev.ralvirex.frames.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.view.isVisible
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView

/**
 * Shows [loadingView] while loading, [emptyView] when the adapter is empty or missing, else the
 * list itself.
 */
open class StatefulRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FastScrollRecyclerView(context, attrs, defStyleAttr) {
    private var loading = false

    var emptyView: View? = null
        set(value) {
            field = value
            updateState()
        }

    var loadingView: View? = null
        set(value) {
            field = value
            updateState()
        }

    /**
     * Item change and move notifications leave the count unchanged, so they are not observed.
     */
    private val stateObserver = object : AdapterDataObserver() {
        override fun onChanged() = updateState()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateState()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateState()
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
        updateState()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        // this.adapter is still the old adapter at this point, so its observer is removed before
        // the swap.
        this.adapter?.unregisterAdapterDataObserver(stateObserver)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(stateObserver)
        updateState()
    }

    private fun updateState() {
        // Example: loading off with 0 items shows only emptyView; loading on shows only
        // loadingView, whatever the count.
        val empty = (adapter?.itemCount ?: 0) == 0
        loadingView?.isVisible = loading
        emptyView?.isVisible = !loading && empty
        isVisible = !loading && !empty
    }
}
