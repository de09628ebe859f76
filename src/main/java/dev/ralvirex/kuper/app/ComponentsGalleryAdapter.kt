/*
 * Feeds a RecyclerView grid of components and optionally inserts a header row before the first
 * WIDGET and the first WALLPAPER component, with each entry keyed by a hash of its favorite key.
 * Changing the components or a separator flag rebuilds the flat item list, the per-position
 * component indices and the grid rows, then applies a DiffUtil diff. The row table groups
 * consecutive components into rows of at most gridSpanCount items, with each separator on a row of
 * its own. Callers use it to turn scroll offsets into rows and back from given row heights.
 * Favorite and wallpaper changes are sent as bind payloads, so only the affected parts of a row
 * are bound again.
 */
package dev.ralvirex.kuper.app

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import dev.ralvirex.frames.extensions.context.string
import dev.ralvirex.frames.extensions.views.inflate
import dev.ralvirex.frames.extensions.views.visible
import dev.ralvirex.frames.ui.widgets.FavoriteCheckbox
import dev.ralvirex.kuper.data.models.Component
import dev.ralvirex.kuper.ui.viewholders.ComponentViewHolder

/**
 * Click and favorite callbacks come from the caller; the favorite callback gets the checkbox state
 * read shortly after the tap.
 */
internal class ComponentsGalleryAdapter(
    private val onClick: (Component) -> Unit,
    private val onFavoriteToggle: (Component, Boolean) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScrollRecyclerView.SectionedAdapter {

    companion object {
        private const val VIEW_TYPE_COMPONENT = 0
        private const val VIEW_TYPE_SEPARATOR = 1
        /**
         * The two separators get fixed, distinct ids so they keep their identity across diffs and
         * with stable ids.
         */
        private const val SEPARATOR_ID_KLWP = Long.MIN_VALUE + 1
        private const val SEPARATOR_ID_KWGT = Long.MIN_VALUE

        // Polynomial hash of the favorite key, used as the item's stable id
        private fun stableIdFor(key: String): Long {
            // Starts from a fixed seed and folds in each character as id * 31 + code; Long
            // overflow wraps silently, so long keys still give a value. Equal keys always give
            // equal ids.
            var id = 1125899906842597L
            key.forEach { char ->
                id = id * 31L + char.code.toLong()
            }
            return id
        }

        private const val PAYLOAD_FAVORITE = "favorite"
        private const val PAYLOAD_WALLPAPER = "wallpaper"
        private const val FAVORITE_TOGGLE_DELAY = 100L

        /**
         * Builds the fast-scroll section label for a component type; every type but KOMPONENT and
         * UNKNOWN fills the shared x_templates string with its own short name, and UNKNOWN yields
         * an empty label.
         */
        fun sectionTitleFor(context: Context, type: Component.Type): String = when (type) {
            Component.Type.KOMPONENT -> context.string(dev.ralvirex.kuper.R.string.komponents)
            Component.Type.WIDGET -> context.string(
                dev.ralvirex.kuper.R.string.x_templates,
                context.string(dev.ralvirex.kuper.R.string.kwgt)
            )

            Component.Type.LOCKSCREEN -> context.string(
                dev.ralvirex.kuper.R.string.x_templates,
                context.string(dev.ralvirex.kuper.R.string.klck)
            )

            Component.Type.WALLPAPER -> context.string(
                dev.ralvirex.kuper.R.string.x_templates,
                context.string(dev.ralvirex.kuper.R.string.klwp)
            )

            Component.Type.UNKNOWN -> ""
        }
    }

    /**
     * One visual row of the grid: startPosition is an adapter position, itemCount is 1 for a
     * separator and 1..gridSpanCount for component rows.
     */
    internal data class GalleryRow(
        val startPosition: Int,
        val itemCount: Int,
        val isSeparator: Boolean
    )

    sealed interface GalleryItem {
        /**
         * favoriteKey and stableId are computed once in rebuildItems so binding and diffing do not
         * hash again.
         */
        data class ComponentItem(
            val component: Component,
            val favoriteKey: String,
            val stableId: Long
        ) : GalleryItem

        data object KlwpSeparator : GalleryItem
        data object KwgtSeparator : GalleryItem
    }

    class SeparatorViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        private val title = itemView.findViewById<TextView>(R.id.separator_title)

        fun bind(textRes: Int) {
            title.setText(textRes)
        }
    }

    class GalleryItemsDiffCallback(
        private val oldItems: List<GalleryItem>,
        private val newItems: List<GalleryItem>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldItems.size

        override fun getNewListSize(): Int = newItems.size

        /**
         * Component entries match by stable id, so an item whose fields changed but whose favorite
         * key is the same counts as moved or changed, not removed and added; each separator
         * matches only itself.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldItems[oldItemPosition]
            val newItem = newItems[newItemPosition]
            return when {
                oldItem is GalleryItem.ComponentItem && newItem is GalleryItem.ComponentItem ->
                    oldItem.stableId == newItem.stableId
                oldItem is GalleryItem.KlwpSeparator && newItem is GalleryItem.KlwpSeparator -> true
                oldItem is GalleryItem.KwgtSeparator && newItem is GalleryItem.KwgtSeparator -> true
                else -> false
            }
        }

        /**
         * Relies on data class equality, so any change in the component makes DiffUtil rebind that
         * position.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldItems[oldItemPosition] == newItems[newItemPosition]
    }

    /**
     * Identity check: assigning the same list instance again, even if it was mutated, does not
     * rebuild.
     */
    var components: List<Component> = emptyList()
        set(value) {
            if (field === value) return
            field = value
            rebuildItems()
        }

    var favoriteKeys = emptySet<String>()
        set(value) {
            if (field == value) return
            // Computed from the old set before the field is replaced; for example old {a, b} and
            // new {b, c} give {a, c}, and only rows whose key is a or c get the favorite payload.
            val changedKeys = favoriteKeys.symmetricDifference(value)
            field = value
            if (changedKeys.isEmpty() || items.isEmpty()) return
            items.forEachIndexed { position, item ->
                if (item is GalleryItem.ComponentItem && item.favoriteKey in changedKeys) {
                    notifyItemChanged(position, PAYLOAD_FAVORITE)
                }
            }
        }

    var wallpaper: Drawable? = null
        set(value) {
            if (field === value) return
            field = value
            // Every position gets the wallpaper payload, which bindComponentHolder treats as a
            // full rebind.
            if (itemCount > 0) {
                notifyItemRangeChanged(0, itemCount, PAYLOAD_WALLPAPER)
            }
        }

    var gridSpanCount: Int = 1
        set(value) {
            // Values below 1 are raised to 1, so a row always holds at least one component.
            val newValue = value.coerceAtLeast(1)
            if (field == newValue) return
            field = newValue
            rebuildRows()
            // Only the row table depends on the span count, so the item list is kept and a full
            // refresh is sent instead of a diff.
            notifyDataSetChanged()
        }

    var showKlwpSeparator = false
        set(value) {
            if (field == value) return
            field = value
            rebuildItems()
        }

    var showKwgtSeparator = false
        set(value) {
            if (field == value) return
            field = value
            rebuildItems()
        }

    /**
     * Set only while attached to a RecyclerView; getSectionName falls back to the enum name when
     * it is null.
     */
    private var holderContext: Context? = null
    private var items: List<GalleryItem> = emptyList()
    /**
     * Both arrays have one slot per adapter position and hold -1 where the lookup does not apply;
     * they are rebuilt together with items.
     */
    private var componentIndicesByPosition = IntArray(0)
    private var rowIndicesByPosition = IntArray(0)
    private var rows: List<GalleryRow> = emptyList()

    init {
        // Stable ids come from getItemId, so the favorite-key hash also decides which views
        // RecyclerView treats as the same across updates.
        setHasStableIds(true)
        // Delays restoring saved scroll state until the adapter has items, so a position is not
        // restored into an empty list.
        stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    fun componentIndex(position: Int): Int {
        // Returns the index into components for a position, or -1 for separators and out-of-range
        // positions.
        return componentIndicesByPosition.getOrElse(position) { -1 }
    }

    fun isSeparatorPosition(position: Int): Boolean = when (items.getOrNull(position)) {
        GalleryItem.KlwpSeparator, GalleryItem.KwgtSeparator -> true
        else -> false
    }

    fun rowCount(): Int = rows.size

    fun rowStartPosition(rowIndex: Int): Int {
        return rows.getOrNull(rowIndex)?.startPosition ?: -1
    }

    fun rowIndex(position: Int): Int {
        return rowIndicesByPosition.getOrElse(position) { -1 }
    }

    /**
     * Adds up the heights of the rows before rowIndex; an index past the end just sums every row.
     */
    fun heightBeforeRow(rowIndex: Int, rowHeight: Int, separatorRowHeight: Int): Int {
        if (rowIndex <= 0) return 0
        return rows.take(rowIndex).sumOf { row ->
            this.rowHeight(row, rowHeight, separatorRowHeight)
        }
    }

    /**
     * Walks rows summing heights until the total exceeds the offset. With a 40 px separator row
     * then 100 px rows, offset 120 passes 40, reaches 140 at row 1 and returns 1. Offsets past the
     * end give the last row and negative offsets give row 0.
     */
    fun rowIndexForScrollOffset(offset: Int, rowHeight: Int, separatorRowHeight: Int): Int {
        if (rows.isEmpty()) return -1
        var total = 0
        rows.forEachIndexed { index, row ->
            total += this.rowHeight(row, rowHeight, separatorRowHeight)
            if (offset < total || index == rows.lastIndex) {
                return index
            }
        }
        return rows.lastIndex
    }

    fun totalRowsHeight(rowHeight: Int, separatorRowHeight: Int): Int {
        return rows.sumOf { row ->
            this.rowHeight(row, rowHeight, separatorRowHeight)
        }
    }

    override fun getSectionName(position: Int): String {
        // A separator position borrows the nearest following component, or the nearest preceding
        // one when none follows.
        val component = componentForSection(position) ?: return ""

        return holderContext?.let { context ->
            sectionTitleFor(context, component.type)
        } ?: component.type.name
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = when (val item = items.getOrNull(position)) {
        is GalleryItem.ComponentItem -> item.stableId
        GalleryItem.KlwpSeparator -> SEPARATOR_ID_KLWP
        GalleryItem.KwgtSeparator -> SEPARATOR_ID_KWGT
        // Positions outside the list report NO_ID instead of throwing.
        null -> RecyclerView.NO_ID
    }

    override fun getItemViewType(position: Int): Int =
        when (items.getOrNull(position)) {
            GalleryItem.KlwpSeparator, GalleryItem.KwgtSeparator -> VIEW_TYPE_SEPARATOR
            is GalleryItem.ComponentItem -> VIEW_TYPE_COMPONENT
            // Out-of-range positions fall back to the component view type.
            null -> VIEW_TYPE_COMPONENT
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == VIEW_TYPE_SEPARATOR) {
            SeparatorViewHolder(
                parent.inflate(R.layout.item_components_separator)
            )
        } else {
            ComponentViewHolder(
                parent.inflate(dev.ralvirex.kuper.R.layout.item_component)
            )
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // An empty payload list makes the shared overload do a full bind.
        onBindViewHolder(holder, position, mutableListOf())
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Clears any leftover animation state first, so a reused view never shows a half-faded or
        // shifted item.
        holder.itemView.normalizeItemViewState()
        when (val item = items.getOrNull(position)) {
            is GalleryItem.ComponentItem -> {
                (holder as? ComponentViewHolder)?.bindComponentHolder(
                    item = item,
                    payloads = payloads
                )
            }

            GalleryItem.KlwpSeparator -> {
                (holder as? SeparatorViewHolder)?.bind(R.string.klwp_themes)
            }

            GalleryItem.KwgtSeparator -> {
                (holder as? SeparatorViewHolder)?.bind(R.string.kwgt_widgets)
            }

            null -> {
                // No-op
            }
        }
    }

    private fun ComponentViewHolder.bindComponentHolder(
        item: GalleryItem.ComponentItem,
        payloads: List<Any>,
    ) {
        val payloadKeys = payloads.filterIsInstance<String>().toSet()
        // A full bind happens when there are no payloads or a wallpaper payload is present; a
        // favorite-only payload skips it and refreshes just the checkbox.
        val shouldBindComponent = when {
            payloads.isEmpty() -> true
            PAYLOAD_WALLPAPER in payloadKeys -> true
            else -> false
        }
        if (shouldBindComponent) {
            bind(item.component, wallpaper, onClick)
        }
        // The favorite button is refreshed on every full bind as well, since a rebound view may
        // hold another component's checked state.
        if (shouldBindComponent || PAYLOAD_FAVORITE in payloadKeys) {
            bindFavoriteButton(itemView, item.component)
        }
    }

    private fun bindFavoriteButton(
        root: View,
        component: Component,
    ) {
        val favoriteButton =
            root.findViewById<FavoriteCheckbox?>(R.id.fav_button) ?: return
        favoriteButton.visible()
        // The checked-change listener is removed before isChecked is set, so setting the state
        // from favoriteKeys does not report a change.
        favoriteButton.setOnCheckedChangeListener(null)
        favoriteButton.isChecked = favoriteKeys.contains(AssetPreferences.favoriteKey(component))
        favoriteButton.invalidate()
        favoriteButton.setOnClickListener {
            // The callback runs 100 ms after the click and reads isChecked at that point,
            // reporting the state the checkbox holds after the tap.
            it.postDelayed({
                onFavoriteToggle(component, favoriteButton.isChecked)
            }, FAVORITE_TOGGLE_DELAY)
        }
    }

    private fun componentForSection(position: Int): Component? {
        // Example: with items [KwgtSeparator, C0, C1], position 0 resolves to C0; a trailing
        // separator with nothing after it resolves to the last component before it.
        return when (val directItem = items.getOrNull(position)) {
            is GalleryItem.ComponentItem -> directItem.component
            else -> items.drop(position + 1).firstNotNullOfOrNull { item ->
                (item as? GalleryItem.ComponentItem)?.component
            } ?: items.take(position).asReversed().firstNotNullOfOrNull { item ->
                (item as? GalleryItem.ComponentItem)?.component
            }
        }
    }

    private fun rebuildItems() {
        val oldItems = items
        // indexOfFirst returns -1 when no component has the type, so the separator is left out,
        // just as when its flag is off.
        val firstWidgetIndex = if (showKwgtSeparator) {
            components.indexOfFirst { it.type == Component.Type.WIDGET }
        } else {
            -1
        }
        val firstWallpaperIndex = if (showKlwpSeparator) {
            // The separator is placed right before the first wallpaper
            components.indexOfFirst { it.type == Component.Type.WALLPAPER }
        } else {
            -1
        }
        items = buildList {
            // Separators are inserted ahead of the matching component, which shifts every later
            // adapter position by one.
            components.forEachIndexed { index, component ->
                if (index == firstWidgetIndex) {
                    add(GalleryItem.KwgtSeparator)
                }
                if (index == firstWallpaperIndex) {
                    add(GalleryItem.KlwpSeparator)
                }
                val favoriteKey = AssetPreferences.favoriteKey(component)
                add(
                    GalleryItem.ComponentItem(
                        component = component,
                        favoriteKey = favoriteKey,
                        stableId = stableIdFor(favoriteKey)
                    )
                )
            }
        }
        // Example: items [KwgtSeparator, C0, C1] give [-1, 0, 1].
        componentIndicesByPosition = IntArray(items.size) { -1 }
        var componentIndex = 0
        items.forEachIndexed { index, item ->
            if (item is GalleryItem.ComponentItem) {
                componentIndicesByPosition[index] = componentIndex
                componentIndex++
            }
        }
        // Rows are rebuilt before updates are dispatched, so the row lookups match the new list
        // while RecyclerView applies the changes.
        rebuildRows()
        // The diff runs between the previous and new lists, so untouched positions keep their
        // views and animate instead of a full refresh.
        val diff = DiffUtil.calculateDiff(GalleryItemsDiffCallback(oldItems, items))
        diff.dispatchUpdatesTo(this)
    }

    private fun rebuildRows() {
        rowIndicesByPosition = IntArray(items.size) { -1 }
        rows = buildList {
            var position = 0
            // Example with gridSpanCount 3 and items [Sep, C, C, C, C, Sep, C]: rows start at 0
            // (separator), 1 (3 items), 4 (1 item), 5 (separator) and 6 (1 item), because a
            // separator always ends the current run of components.
            while (position < items.size) {
                when (items[position]) {
                    GalleryItem.KlwpSeparator, GalleryItem.KwgtSeparator -> {
                        add(GalleryRow(startPosition = position, itemCount = 1, isSeparator = true))
                        // lastIndex is the index of the row just added, so every position records
                        // the row that holds it.
                        rowIndicesByPosition[position] = lastIndex
                        position++
                    }

                    is GalleryItem.ComponentItem -> {
                        var itemCount = 0
                        var nextPosition = position
                        // Stops at the list end, at a separator or when the row is full, whichever
                        // comes first.
                        while (nextPosition < items.size &&
                            items[nextPosition] is GalleryItem.ComponentItem &&
                            itemCount < gridSpanCount
                        ) {
                            itemCount++
                            nextPosition++
                        }
                        add(
                            GalleryRow(
                                startPosition = position,
                                itemCount = itemCount,
                                isSeparator = false
                            )
                        )
                        repeat(itemCount) { offset ->
                            rowIndicesByPosition[position + offset] = lastIndex
                        }
                        position = nextPosition
                    }
                }
            }
        }
    }

    private fun rowHeight(row: GalleryRow, rowHeight: Int, separatorRowHeight: Int): Int =
        if (row.isSeparator) separatorRowHeight else rowHeight

    private fun View.normalizeItemViewState() {
        // Cancels a running ViewPropertyAnimator and resets every transform to its identity value.
        animate().cancel()
        alpha = 1f
        translationX = 0f
        translationY = 0f
        scaleX = 1f
        scaleY = 1f
        rotation = 0f
        rotationX = 0f
        rotationY = 0f
    }

    private fun Set<String>.symmetricDifference(other: Set<String>): Set<String> {
        return (this subtract other) + (other subtract this)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Keeps the RecyclerView context for localized section names.
        holderContext = recyclerView.context
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        holderContext = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Reset on recycle and again on attach, so animation state set between binding and display
        // does not carry over.
        holder.itemView.normalizeItemViewState()
        super.onViewRecycled(holder)
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.itemView.normalizeItemViewState()
    }
}
