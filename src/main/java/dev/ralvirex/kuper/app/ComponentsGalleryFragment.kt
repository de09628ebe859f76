/*
 * Shows the app's bundled components in a grid, either all of them or only the user's favorites,
 * and opens a component through its own intent when it is tapped. The components view model
 * publishes a list. The fragment sorts it by type and then by lowercase name and caches it in
 * lastLoadedComponents. In favorites-only mode it filters that cache by the favorite keys, and the
 * result goes to the base class's updateItems. The adapter receives items, separator flags and
 * favorites in updateItemsInAdapter. onViewCreated builds the grid, spacing, separators and
 * wallpaper. onDestroyView releases the list, so onResume reattaches the adapter and restores the
 * cached items.
 */
package dev.ralvirex.kuper.app

import android.annotation.SuppressLint
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dev.ralvirex.frames.extensions.context.color
import dev.ralvirex.frames.extensions.context.dimenPixelSize
import dev.ralvirex.frames.extensions.context.integer
import dev.ralvirex.frames.extensions.context.resolveColor
import dev.ralvirex.frames.extensions.resources.lower
import dev.ralvirex.frames.ui.fragments.base.BaseFramesFragment
import dev.ralvirex.kuper.data.models.Component
import dev.ralvirex.kuper.data.viewmodels.ComponentsViewModel
import dev.ralvirex.kuper.extensions.getUserWallpaper

class ComponentsGalleryFragment : BaseFramesFragment<Component>() {

    /**
     * create shows every component; createFavoritesOnly sets the argument flag that
     * showFavoritesOnly reads.
     */
    companion object {
        fun create() = ComponentsGalleryFragment()
        fun createFavoritesOnly() = ComponentsGalleryFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_SHOW_FAVORITES_ONLY, true)
            }
        }

        private const val ARG_SHOW_FAVORITES_ONLY = "show_favorites_only"
    }

    /**
     * Missing arguments or a missing key mean false, so a fragment built by create() shows
     * everything.
     */
    private val showFavoritesOnly: Boolean
        get() = arguments?.getBoolean(ARG_SHOW_FAVORITES_ONLY, false) ?: false

    /**
     * Set to true again in onViewCreated and cleared after the first reveal, so the animation
     * plays at most once per view.
     */
    private var shouldAnimateContentReveal: Boolean = true

    /**
     * An empty delivery returns before the flag is cleared, so the reveal is not used up and the
     * first non-empty list still animates.
     */
    private fun animateContentRevealIfNeeded(hasContent: Boolean) {
        val recycler = recyclerView ?: return
        if (!shouldAnimateContentReveal || !hasContent) return
        shouldAnimateContentReveal = false
        RecyclerViewRevealAnimator.animate(
            recyclerView = recycler,
            translationPx = resources.getDimensionPixelSize(R.dimen.list_reveal_offset)
        )
    }

    /**
     * Uses theme colors and falls back to the app accent colors. The text size is 16sp converted
     * to pixels, e.g. 32 px at a scaled density of 2.0.
     */
    private fun applyFastScrollPopupStyling() {
        val fs = recyclerView ?: return
        val secondaryContainer =
                fs.context.resolveColor(
                        com.google.android.material.R.attr.colorSecondaryContainer,
                        fs.context.color(R.color.accent)
                )
        val onSecondaryContainer =
                fs.context.resolveColor(
                        com.google.android.material.R.attr.colorOnSecondaryContainer,
                        fs.context.color(R.color.onAccent)
                )
        fs.setPopupBgColor(secondaryContainer)
        fs.setPopupTextColor(onSecondaryContainer)
        fs.setPopupTextSize(
                TypedValue
                        .applyDimension(
                                TypedValue.COMPLEX_UNIT_SP,
                                16f,
                                fs.resources.displayMetrics
                        )
                        .toInt()
        )
    }

    private val componentsViewModel: ComponentsViewModel by activityViewModels()
    private val assetFavoritesViewModel: AssetFavoritesViewModel by activityViewModels()

    /**
     * Created lazily once per fragment, so the same adapter is reused across view recreations.
     * Taps go to onClick and favorite toggles go to the shared favorites view model.
     */
    private val componentsAdapter: ComponentsGalleryAdapter by lazy {
        ComponentsGalleryAdapter(::onClick, assetFavoritesViewModel::setFavorite)
    }
    /**
     * Holds the full sorted list; the favorites filter is applied on top of it each time and never
     * stored here.
     */
    private var lastLoadedComponents: List<Component> = emptyList()
    /**
     * Stops loadData from starting a second load; only the components observer clears it.
     */
    private var isLoadingComponents: Boolean = false
    /**
     * Set from the asset folders in onViewCreated and combined with the visible item types in
     * updateItemsInAdapter.
     */
    private var hasKwgtWidgets: Boolean = false
    private var hasKlwpThemes: Boolean = false
    private var favoriteKeys: Set<String> = emptySet()

    /**
     * Returns a plain color when wallpaper previews are off. Otherwise it tries the user's
     * wallpaper, then the system wallpaper, then the color. Without an activity the fallback color
     * is 0, so null is returned.
     */
    private fun getWallpaper(): Drawable? {
        val fallbackColor = activity?.color(R.color.kuper_preview_background) ?: 0
        val ctx = activity ?: return if (fallbackColor != 0) ColorDrawable(fallbackColor) else null
        if (!AssetPreferences.usesWallpaperPreview(ctx)) {
            return ColorDrawable(fallbackColor)
        }
        return ctx.getUserWallpaper()
                ?: ctx.resolveSystemWallpaper()
                ?: if (fallbackColor != 0) ColorDrawable(fallbackColor) else null
    }

    /**
     * runCatching turns any exception from reading the system wallpaper into null, so the caller's
     * fallback chain continues.
     */
    private fun Context.resolveSystemWallpaper(): Drawable? =
            WallpaperManager.getInstance(applicationContext)
                    .runCatching { drawable }
                    .getOrNull()

    /**
     * Returns true only when the folder lists at least one entry; a null listing or an exception
     * both give false.
     */
    private fun hasKlwpThemeAssets(): Boolean {
        return requireContext().assets.runCatching {
            list("wallpapers")?.isNotEmpty() == true
        }.getOrNull() ?: false
    }

    /**
     * Same check as hasKlwpThemeAssets, applied to the widgets folder.
     */
    private fun hasWidgetAssets(): Boolean {
        return requireContext().assets.runCatching {
            list("widgets")?.isNotEmpty() == true
        }.getOrNull() ?: false
    }

    /**
     * A started intent ends the call. If starting fails and the type has a required package, an
     * install dialog is shown instead. Only KOMPONENT items reach the Komponents dialog, either
     * with no intent or after a failed start; other types with no intent do nothing.
     */
    fun onClick(component: Component) {
        val ctx = context ?: return
        component.getIntent(ctx)?.let {
            try {
                startActivity(it)
                return
            } catch (e: Exception) {
                requiredPackageFor(component.type)?.let { packageName ->
                    showRequiredAppDialog(component, packageName)
                    return
                }
                // No Kustom app is tied to this type; fall through to the Komponents dialog.
            }
        }
        if (component.type == Component.Type.KOMPONENT) {
            showKomponentsDialog()
        }
    }

    /**
     * Tries the market scheme first and opens the web store page only when no app handles that
     * scheme.
     */
    private fun openStore(packageName: String) {
        if (context == null) return
        val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        val fallbackIntent =
                Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
        try {
            startActivity(marketIntent)
        } catch (_: ActivityNotFoundException) {
            startActivity(fallbackIntent)
        }
    }

    /**
     * Returns null for KOMPONENT and UNKNOWN, which makes onClick skip the install dialog for
     * them.
     */
    private fun requiredPackageFor(type: Component.Type): String? =
            when (type) {
                Component.Type.WIDGET -> "org.kustom.widget"
                Component.Type.WALLPAPER -> "org.kustom.wallpaper"
                Component.Type.LOCKSCREEN -> "org.kustom.lockscreen"
                else -> null
            }

    /**
     * Prefers the cache and otherwise sorts the view model's current list. When both are empty it
     * returns without calling updateItems, so a running load is not replaced by an empty state.
     */
    private fun restoreComponentsIfAvailable() {
        val componentsToShow = when {
            lastLoadedComponents.isNotEmpty() -> lastLoadedComponents
            componentsViewModel.components.isNotEmpty() -> sortedComponents(componentsViewModel.components)
            else -> emptyList()
        }
        if (componentsToShow.isEmpty()) return

        lastLoadedComponents = componentsToShow
        updateVisibleItems()
    }

    /**
     * A separator shows only when its assets exist and at least one visible item has that type.
     * For example, favorites-only with no widget favorites hides the widget separator. This also
     * clears the loading indicator.
     */
    override fun updateItemsInAdapter(items: List<Component>) {
        componentsAdapter.showKwgtSeparator = hasKwgtWidgets && items.any { it.type == Component.Type.WIDGET }
        componentsAdapter.showKlwpSeparator = hasKlwpThemes && items.any { it.type == Component.Type.WALLPAPER }
        componentsAdapter.favoriteKeys = favoriteKeys
        componentsAdapter.components = items
        recyclerView?.setLoading(false)
        animateContentRevealIfNeeded(items.isNotEmpty())
    }

    /**
     * The isAdded check avoids building a wallpaper for a detached fragment; onResume calls this
     * so a changed wallpaper is picked up.
     */
    fun updateDeviceWallpaper() {
        if (!isAdded) return
        componentsAdapter.wallpaper = getWallpaper()
    }

    private fun showKomponentsDialog() {
        val ctx = context ?: return
        MaterialAlertDialogBuilder(ctx).apply {
            setTitle(dev.ralvirex.kuper.R.string.komponents)
            setMessage(dev.ralvirex.kuper.R.string.open_komponents)
            setPositiveButton(android.R.string.ok, null)
            show()
        }
    }

    private fun showRequiredAppDialog(component: Component, packageName: String) {
        val ctx = context ?: return
        // Other types map to an empty name, but onClick only calls this with a non-null package,
        // which exists only for these three types.
        val appName =
                when (component.type) {
                    Component.Type.WIDGET -> "KWGT"
                    Component.Type.WALLPAPER -> "KLWP"
                    Component.Type.LOCKSCREEN -> "KLCK"
                    else -> ""
                }
        MaterialAlertDialogBuilder(ctx).apply {
            setTitle(dev.ralvirex.kuper.R.string.required_apps)
            setMessage(getString(dev.ralvirex.kuper.R.string.x_app_required, appName))
            setPositiveButton(dev.ralvirex.kuper.R.string.install) { _, _ -> openStore(packageName) }
            setNegativeButton(android.R.string.cancel, null)
            show()
        }
    }

    /**
     * The when is exhaustive over Component.Type, so a new type needs a rank here. For example,
     * Wallpaper "a", Komponent "Z", Widget "b" and Komponent "c" sort to Komponent "c", Komponent
     * "Z", Widget "b", Wallpaper "a".
     */
    private fun sortedComponents(list: List<Component>): List<Component> {
        fun typeRank(type: Component.Type): Int =
                when (type) {
                    Component.Type.KOMPONENT -> 0
                    Component.Type.WIDGET -> 1
                    Component.Type.LOCKSCREEN -> 2
                    Component.Type.WALLPAPER -> 3
                    Component.Type.UNKNOWN -> 4
                }

        return list.sortedWith(compareBy<Component> { typeRank(it.type) }.thenBy { it.name.lower() })
    }

    /**
     * Keeps items whose favorite key is in the current set; an empty set yields an empty list and
     * the favorites empty state.
     */
    private fun updateVisibleItems() {
        val items =
                if (showFavoritesOnly) {
                    lastLoadedComponents.filter { favoriteKeys.contains(AssetPreferences.favoriteKey(it)) }
                } else {
                    lastLoadedComponents
                }
        updateItems(items)
    }

    /**
     * Favorites-only mode gets its own empty image and text; otherwise the base class defaults
     * apply.
     */
    override fun getEmptyDrawable(): Int =
            if (showFavoritesOnly) dev.ralvirex.frames.R.drawable.ic_empty_favorites else super.getEmptyDrawable()

    override fun getEmptyText(): Int =
            if (showFavoritesOnly) R.string.no_favorite_assets_found else super.getEmptyText()

    /**
     * Case-insensitive substring match; an empty filter keeps every item.
     */
    override fun getFilteredItems(originalItems: ArrayList<Component>, filter: String): ArrayList<Component> =
            ArrayList(
                    originalItems.filter { it.name.lower().contains(filter.lower()) }
            )

    /**
     * Does not call super. It either shows the view model's existing list or starts a load whose
     * result arrives through the observer registered in onCreate.
     */
    @SuppressLint("MissingSuperCall")
    override fun loadData() {
        if (isLoadingComponents) return
        if (componentsViewModel.components.isNotEmpty()) {
            lastLoadedComponents = sortedComponents(componentsViewModel.components)
            updateVisibleItems()
            return
        }
        isLoadingComponents = true
        recyclerView?.setLoading(true)
        componentsViewModel.loadComponents()
    }

    /**
     * Registered once per fragment rather than per view, so the cache and favorites stay current
     * while no view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        componentsViewModel.observe(this) { value ->
            val items = sortedComponents(value)
            isLoadingComponents = false
            lastLoadedComponents = items
            updateVisibleItems()
        }
        assetFavoritesViewModel.favoriteKeys.observe(this) { keys ->
            favoriteKeys = keys
            componentsAdapter.favoriteKeys = keys
            updateVisibleItems()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the observe(this) call in onCreate.
        componentsViewModel.destroy(this)
    }

    /**
     * Detaches the adapter, which outlives the view, before the list is dropped. The null
     * recyclerView then makes later helpers return early.
     */
    override fun onDestroyView() {
        recyclerView?.adapter = null
        recyclerView = null
        super.onDestroyView()
    }

    /**
     * Restores what onDestroyView cleared: the adapter and, from the cache, the items. The
     * wallpaper is also refreshed.
     */
    override fun onResume() {
        super.onResume()
        applyFastScrollPopupStyling()
        updateDeviceWallpaper()
        if (recyclerView?.adapter != componentsAdapter) {
            recyclerView?.adapter = componentsAdapter
        }
        componentsAdapter.favoriteKeys = favoriteKeys
        restoreComponentsIfAvailable()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        shouldAnimateContentReveal = true
        recyclerView?.setFastScrollEnabled(true)
        applyFastScrollPopupStyling()
        // Uses two columns when the resource or the context is missing.
        val columnsCount = context?.integer(dev.ralvirex.frames.R.integer.wallpapers_columns_count, 2) ?: 2
        componentsAdapter.gridSpanCount = columnsCount

        val layoutManager = GridLayoutManager(context, columnsCount)
        // Separators span the whole row; with 2 columns a separator takes 2 spans and a component
        // takes 1.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (componentsAdapter.isSeparatorPosition(position)) {
                    columnsCount
                } else {
                    1
                }
            }
        }
        recyclerView?.layoutManager = layoutManager

        // Adds the decoration only once per list. The fallback spacing is 8dp in pixels, e.g. 24
        // px at density 3.
        if (recyclerView?.itemDecorationCount == 0) {
            val spacing =
                    context?.dimenPixelSize(dev.ralvirex.frames.R.dimen.grids_spacing, (8 * Resources.getSystem().displayMetrics.density).toInt())
                            ?: (8 * Resources.getSystem().displayMetrics.density).toInt()
            recyclerView?.addItemDecoration(
                    ComponentsGridSpacingItemDecoration(
                            spanCount = columnsCount,
                            spacing = spacing
                    )
            )
        }

        // Detect which bundled asset types are present to show their separators.
        hasKlwpThemes = hasKlwpThemeAssets()
        // These are initial flags before any items arrive; updateItemsInAdapter narrows them by
        // item type.
        hasKwgtWidgets = hasWidgetAssets()
        componentsAdapter.showKwgtSeparator = hasKwgtWidgets
        componentsAdapter.showKlwpSeparator = hasKlwpThemes

        componentsAdapter.wallpaper = getWallpaper()
        componentsAdapter.favoriteKeys = favoriteKeys
        recyclerView?.adapter = componentsAdapter
        restoreComponentsIfAvailable()
        // Loads only when neither the cache nor the view model has data; otherwise
        // restoreComponentsIfAvailable has already shown the list.
        if (lastLoadedComponents.isEmpty() && componentsViewModel.components.isEmpty()) {
            loadData()
        }
    }
}
