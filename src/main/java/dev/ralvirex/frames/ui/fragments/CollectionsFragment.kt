/*
 * Lists collections from the activity-shared WallpapersDataViewModel, each row showing a cover,
 * the name and the wallpaper count; a tap opens getTargetActivityIntent with the collection as the
 * "collection" extra. onViewCreated installs the adapter and calls loadData, which turns loading
 * on, observes collections and asks the ViewModel to fetch. Each emission goes through
 * updateItems, so the current search filter is applied again, and then loading ends.
 */
package dev.ralvirex.frames.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import dev.ralvirex.frames.R
import dev.ralvirex.frames.data.models.Collection
import dev.ralvirex.frames.data.viewmodels.WallpapersDataViewModel
import dev.ralvirex.frames.extensions.resources.lower
import dev.ralvirex.frames.extensions.views.loadUrl
import dev.ralvirex.frames.ui.activities.CollectionActivity
import dev.ralvirex.frames.ui.adapters.ItemsAdapter
import dev.ralvirex.frames.ui.fragments.base.BaseFramesFragment

open class CollectionsFragment : BaseFramesFragment<Collection>() {
    private val dataViewModel: WallpapersDataViewModel by activityViewModels()

    /**
     * Lives as long as the fragment, longer than its views, which is why onDestroyView detaches
     * it.
     */
    private val collectionsAdapter = ItemsAdapter<Collection>(R.layout.frames_item_collection) { view, collection ->
        view.findViewById<ImageView>(R.id.collection_cover)?.loadUrl(collection.cover?.url)
        view.findViewById<TextView>(R.id.collection_name)?.text = collection.name
        // The count is the collection's wallpaper list size at bind time.
        view.findViewById<TextView>(R.id.collection_count)?.text = collection.count.toString()
        // Collection is Serializable, so the extra stores the whole collection with its
        // wallpapers, and CollectionActivity reads it back by the same key.
        view.setOnClickListener { startActivity(getTargetActivityIntent().putExtra("collection", collection)) }
    }

    private val collectionsObserver = Observer<List<Collection>> {
        updateItems(it)
        recyclerView?.setLoading(false)
    }

    /**
     * Open so a subclass can target its own concrete activity class.
     */
    open fun getTargetActivityIntent(): Intent = Intent(activity, CollectionActivity::class.java)

    override fun updateItemsInAdapter(items: List<Collection>) {
        collectionsAdapter.items = items
    }

    /**
     * Case-insensitive substring match on the name; e.g. filter "SEA" keeps "Deep sea" and drops
     * "Forest".
     */
    override fun getFilteredItems(originalItems: ArrayList<Collection>, filter: String): ArrayList<Collection> =
        ArrayList(originalItems.filter { it.name.lower().contains(filter.lower()) })

    override fun loadData() {
        super.loadData()
        dataViewModel.collections.observe(this, collectionsObserver)
        // The ViewModel ignores calls while a fetch is active, so a load already started from a
        // sibling fragment is not repeated.
        dataViewModel.loadData(getString(R.string.json_url))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = collectionsAdapter
        loadData()
    }

    override fun onDestroyView() {
        // Must come before super, which drops the recyclerView reference; detaching unregisters
        // the view from the long-lived adapter.
        recyclerView?.adapter = null
        super.onDestroyView()
    }
}
