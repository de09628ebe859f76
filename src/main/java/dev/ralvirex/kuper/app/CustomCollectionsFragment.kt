/*
 * Collections list that opens CustomCollectionActivity for a chosen collection. create builds the
 * fragment and seeds its adapter with the given list, which is empty by default.
 */
package dev.ralvirex.kuper.app

import android.content.Intent
import dev.ralvirex.frames.data.models.Collection
import dev.ralvirex.frames.ui.fragments.CollectionsFragment

class CustomCollectionsFragment : CollectionsFragment() {
    override fun getTargetActivityIntent(): Intent =
        Intent(activity, CustomCollectionActivity::class.java)

    companion object {
        @JvmStatic
        fun create(list: ArrayList<Collection> = ArrayList()): CustomCollectionsFragment {
            return CustomCollectionsFragment().apply { updateItemsInAdapter(list) }
        }
    }
}
