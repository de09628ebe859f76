/*
 * Generic RecyclerView adapter for a single layout: each item's view is inflated from that layout
 * into an anonymous holder, and filling it is left to the supplied lambda. Assigning items redraws
 * the whole list.
 */
package dev.ralvirex.frames.ui.adapters

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import dev.ralvirex.frames.extensions.views.inflate

/**
 * One layout per item; [bind] fills an item's view.
 */
internal class ItemsAdapter<T>(
    @LayoutRes private val layout: Int,
    private val bind: (View, T) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: List<T> = emptyList()
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            // A full change notification also triggers onChanged in StatefulRecyclerView's
            // observer, which rechecks the empty state.
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(parent.inflate(layout)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Views are recycled, so bind must set every field it uses, or old values stay visible.
        bind(holder.itemView, items[position])
    }
}
