/*
 * Collection screen that supplies a CustomWallpapersFragment instead of the base fragment. The
 * fragment is created lazily once, so every getWallpapersFragment call returns the same instance,
 * with the favorites permission read at first access.
 */
package dev.ralvirex.kuper.app

import dev.ralvirex.frames.ui.activities.CollectionActivity
import dev.ralvirex.frames.ui.fragments.WallpapersFragment

class CustomCollectionActivity : CollectionActivity() {
    private val collectionWallpapersFragment: WallpapersFragment by lazy {
        CustomWallpapersFragment.create(canModifyFavorites = canModifyFavorites())
    }

    override fun getWallpapersFragment(): WallpapersFragment = collectionWallpapersFragment
}
