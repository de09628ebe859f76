/*
 * Wallpaper grid that opens CustomViewerActivity and plays a reveal animation the first time
 * non-empty items arrive after each view creation. onViewCreated re-arms the flag before loadData,
 * so a reload after the view is recreated animates again. Later updates for the same view do not
 * animate.
 */
package dev.ralvirex.kuper.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import dev.ralvirex.frames.data.models.Wallpaper
import dev.ralvirex.frames.ui.fragments.WallpapersFragment

class CustomWallpapersFragment : WallpapersFragment() {
    private var shouldAnimateContentReveal: Boolean = true

    override fun getTargetActivityIntent(): Intent = Intent(activity, CustomViewerActivity::class.java)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        shouldAnimateContentReveal = true
        loadData()
    }

    override fun updateItemsInAdapter(items: List<Wallpaper>) {
        super.updateItemsInAdapter(items)
        // Items set before the view exists, as the factories do, reach the adapter but skip the
        // animation and leave the flag armed.
        val recyclerView = recyclerView ?: return
        if (shouldAnimateContentReveal && items.isNotEmpty()) {
            shouldAnimateContentReveal = false
            RecyclerViewRevealAnimator.animate(
                recyclerView,
                resources.getDimensionPixelSize(R.dimen.list_reveal_offset)
            )
        }
    }

    companion object {
        @JvmStatic
        fun create(
            list: ArrayList<Wallpaper> = ArrayList(),
            canModifyFavorites: Boolean = true
        ): CustomWallpapersFragment {
            return CustomWallpapersFragment().apply {
                // Both factories configure the fragment before it is attached. They set the
                // favorites mode, pass the favorites permission, then seed the adapter with the
                // list.
                setForFavs(false)
                notifyCanModifyFavorites(canModifyFavorites)
                updateItemsInAdapter(list)
            }
        }

        @JvmStatic
        fun createForFavs(
            list: ArrayList<Wallpaper> = ArrayList(),
            canModifyFavorites: Boolean = true
        ): CustomWallpapersFragment {
            return CustomWallpapersFragment().apply {
                setForFavs(true)
                notifyCanModifyFavorites(canModifyFavorites)
                updateItemsInAdapter(list)
            }
        }
    }
}
