/*
 * Grid of wallpapers; a tap opens getTargetActivityIntent with the wallpaper as the "wallpaper"
 * extra. Inside a CollectionActivity, loadData shows that collection's wallpapers directly;
 * elsewhere it observes and triggers the shared ViewModel fetch. In favorites mode, set through
 * setForFavs, every emission shows an empty list with its own empty image. Unlike
 * CollectionsFragment, onViewCreated here only sets up the grid and does not call loadData.
 */
package dev.ralvirex.frames.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import dev.ralvirex.frames.R
import dev.ralvirex.frames.data.models.Wallpaper
import dev.ralvirex.frames.data.viewmodels.WallpapersDataViewModel
import dev.ralvirex.frames.extensions.context.integer
import dev.ralvirex.frames.extensions.resources.lower
import dev.ralvirex.frames.extensions.views.loadUrl
import dev.ralvirex.frames.ui.activities.CollectionActivity
import dev.ralvirex.frames.ui.activities.ViewerActivity
import dev.ralvirex.frames.ui.adapters.ItemsAdapter
import dev.ralvirex.frames.ui.fragments.base.BaseFramesFragment

open class WallpapersFragment : BaseFramesFragment<Wallpaper>() {
    /**
     * Read by getEmptyDrawable during the base onViewCreated, so it must be set before the view is
     * created for the image to match.
     */
    var isForFavs: Boolean = false
        private set
    var canModifyFavorites: Boolean = true
        private set

    private val dataViewModel: WallpapersDataViewModel by activityViewModels()

    private val wallpapersAdapter = ItemsAdapter<Wallpaper>(R.layout.frames_item_wallpaper) { view, wallpaper ->
        view.findViewById<ImageView>(R.id.wallpaper_image)?.loadUrl(wallpaper.url)
        view.findViewById<TextView>(R.id.wallpaper_name)?.text = wallpaper.name
        view.setOnClickListener { startActivity(getTargetActivityIntent().putExtra("wallpaper", wallpaper)) }
    }

    // No favorites are stored, so the favorites variant lists none.
    private val wallpapersObserver = Observer<List<Wallpaper>> {
        updateItems(if (isForFavs) emptyList() else it)
        recyclerView?.setLoading(false)
    }

    open fun getTargetActivityIntent(): Intent = Intent(activity, ViewerActivity::class.java)

    fun setForFavs(forFavs: Boolean) {
        isForFavs = forFavs
    }

    fun notifyCanModifyFavorites(canModify: Boolean) {
        canModifyFavorites = canModify
    }

    override fun updateItemsInAdapter(items: List<Wallpaper>) {
        wallpapersAdapter.items = items
    }

    override fun getFilteredItems(originalItems: ArrayList<Wallpaper>, filter: String): ArrayList<Wallpaper> =
        ArrayList(originalItems.filter { it.name.lower().contains(filter.lower()) })

    /**
     * Evaluated only once, in the base onViewCreated; changing isForFavs later does not update the
     * image.
     */
    override fun getEmptyDrawable(): Int = if (isForFavs) R.drawable.ic_empty_favorites else super.getEmptyDrawable()

    override fun loadData() {
        super.loadData()
        // The host decides the source: a CollectionActivity already carries its wallpapers in the
        // intent, so nothing is fetched or observed.
        val collectionActivity = activity as? CollectionActivity
        if (collectionActivity != null) {
            // A null collection gives an empty list, which shows the empty view.
            updateItems(collectionActivity.collection?.wallpapers.orEmpty())
            recyclerView?.setLoading(false)
            return
        }
        // Ignores the shared fetch's wallpapers when in favorites mode, per the observer.
        dataViewModel.wallpapers.observe(this, wallpapersObserver)
        dataViewModel.loadData(getString(R.string.json_url))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Column count comes from an integer resource, 2 when it is missing, so configuration
        // qualifiers can change it.
        recyclerView?.layoutManager = GridLayoutManager(context, view.context.integer(R.integer.wallpapers_columns_count, 2))
        recyclerView?.adapter = wallpapersAdapter
    }

    override fun onDestroyView() {
        // Detached before super clears recyclerView, so the adapter, which outlives the view, does
        // not keep the old RecyclerView registered.
        recyclerView?.adapter = null
        super.onDestroyView()
    }
}
