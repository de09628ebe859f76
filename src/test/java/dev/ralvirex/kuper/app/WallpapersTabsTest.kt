/*
 * Robolectric tests of the main screen's wallpapers and collections tabs. The first test starts
 * the stub server and checks, in order, the wallpapers list, a search on it, the collections list
 * with its counts, and the wallpapers that a collection screen shows. The second test starts no
 * server, so the wallpapers tab gets no data and must show its empty view.
 */
package dev.ralvirex.kuper.app

import android.view.View
import dev.ralvirex.frames.data.models.Collection
import dev.ralvirex.frames.data.models.Wallpaper
import dev.ralvirex.kuper.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WallpapersTabsTest {
    @Test
    fun tabsListTheServersWallpapersAndCollections() {
        // Started here rather than as a field, so the other test runs with nothing on the port;
        // finally stops it even when an assertion fails.
        val server = startStubServer()
        try {
            val activity = startMainActivity()
            val wallpapers = activity.openTab(R.id.wallpapers)
            assertTrue(activity.currentFragment is CustomWallpapersFragment)
            // Items arrive after the server answers, so the test waits for them; the expected
            // order is the server's order.
            waitUntil { wallpapers.frameItems().isNotEmpty() }
            assertEquals(
                listOf("Ocean Blue", "Forest Green", "Sunset Orange", "Berry Red"),
                wallpapers.frameItems().map { (it as Wallpaper).name }
            )

            // A query of SUN is expected to match only Sunset Orange, so the match ignores case.
            activity.internalDoSearch("SUN", false)
            assertEquals(listOf("Sunset Orange"), wallpapers.frameItems().map { (it as Wallpaper).name })
            // An empty query is searched so that no filter is in place when the collections tab
            // opens.
            activity.internalDoSearch("", false)

            val collections = activity.openTab(R.id.collections)
            // childCount is also awaited so that rows are laid out before holderAt scrolls and
            // clicks.
            waitUntil { collections.frameItems().isNotEmpty() && collections.childCount > 0 }
            val items = collections.frameItems().map { it as Collection }
            // Each pair is (name, count); Warm, at position 2, counts 2, which matches the two
            // wallpapers the collection screen is expected to list.
            assertEquals(listOf("Nature" to 2, "Blue" to 1, "Warm" to 2), items.map { it.name to it.count })

            collections.holderAt(2).itemView.performClick()
            // Robolectric only records the started intent, so the collection screen is built from
            // it.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(CustomCollectionActivity::class.java.name, intent.component!!.className)
            val collectionActivity = Robolectric.buildActivity(CustomCollectionActivity::class.java, intent).setup().get()
            val fragment = collectionActivity.getWallpapersFragment()
            waitUntil { fragment.recyclerView?.frameItems()?.isNotEmpty() == true }
            assertEquals(
                listOf("Sunset Orange", "Berry Red"),
                fragment.recyclerView!!.frameItems().map { (it as Wallpaper).name }
            )
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun wallpapersTabShowsItsEmptyStateWhenTheServerIsDown() {
        val activity = startMainActivity()
        val wallpapers = activity.openTab(R.id.wallpapers)
        val empty = activity.currentFragment!!.requireView().findViewById<View>(dev.ralvirex.frames.R.id.empty_view)
        // With no server answering, the load is expected to end with the empty view shown and the
        // adapter holding 0 items.
        waitUntil { empty.visibility == View.VISIBLE }
        assertEquals(0, wallpapers.adapter!!.itemCount)
    }
}
