/*
 * Base list fragment on frames_fragment_list that wires a StatefulRecyclerView to its empty and
 * loading views. Subclasses pass the full data to updateItems and the search text to applyFilter;
 * both rebuild the shown list through showItems, so the two calls may come in any order. loadData
 * turns loading on, and subclasses turn it off once data arrives.
 */
package dev.ralvirex.frames.ui.fragments.base

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import dev.ralvirex.frames.R
import dev.ralvirex.frames.ui.widgets.StatefulRecyclerView

/**
 * A list with loading and empty states. [updateItems] keeps the full list, and the current
 * filter decides what reaches [updateItemsInAdapter].
 */
abstract class BaseFramesFragment<T> : Fragment(R.layout.frames_fragment_list) {
    var recyclerView: StatefulRecyclerView? = null

    /**
     * Copied on update, so later changes to the caller's list do not reach it.
     */
    private var originalItems: ArrayList<T> = ArrayList()
    /**
     * A blank filter means every item is shown.
     */
    private var filter: String = ""

    abstract fun updateItemsInAdapter(items: List<T>)

    fun updateItems(items: List<T>) {
        originalItems = ArrayList(items)
        showItems()
    }

    fun applyFilter(filter: String) {
        this.filter = filter
        showItems()
    }

    private fun showItems() {
        // A fresh copy each time, so getFilteredItems may change or return it without touching
        // originalItems.
        val items = ArrayList(originalItems)
        updateItemsInAdapter(if (filter.isBlank()) items else getFilteredItems(items, filter))
    }

    /**
     * The default ignores the filter and returns everything.
     */
    open fun getFilteredItems(originalItems: ArrayList<T>, filter: String): ArrayList<T> = originalItems

    @DrawableRes
    open fun getEmptyDrawable(): Int = R.drawable.ic_empty_section

    @StringRes
    open fun getEmptyText(): Int = R.string.nothing_found

    @CallSuper
    open fun loadData() {
        recyclerView?.setLoading(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both hooks run here, so any state they depend on must be set before the view is created.
        view.findViewById<ImageView>(R.id.empty_image)?.setImageResource(getEmptyDrawable())
        view.findViewById<TextView>(R.id.empty_text)?.setText(getEmptyText())
        recyclerView = view.findViewById<StatefulRecyclerView>(R.id.list_rv)?.apply {
            // Each setter reruns updateState; with loading off and no adapter yet, only the empty
            // view shows.
            emptyView = view.findViewById(R.id.empty_view)
            loadingView = view.findViewById(R.id.loading_view)
        }
    }

    override fun onDestroyView() {
        // Cleared so that no reference to the destroyed view hierarchy survives; subclasses detach
        // their adapter before calling super.
        recyclerView = null
        super.onDestroyView()
    }
}
