/*
 * Tests navigation, search and the changelog on the main screen. Back returns from other tabs to
 * the widgets tab before leaving. Search filters the components tab and hides the bottom
 * navigation host while expanded. The changelog dialog lists the version and its items.
 */
package dev.ralvirex.kuper.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import dev.ralvirex.frames.ui.widgets.CleanSearchView
import dev.ralvirex.kuper.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NavigationSearchTest {
    private fun MainActivity.toolbarMenu() = findViewById<Toolbar>(R.id.toolbar).menu

    @Test
    fun backReturnsToTheComponentsTabThenLeaves() {
        val activity = startMainActivity()
        // The first navigation item gets a known padding of 40 so the spacing pass can be
        // observed.
        val item = (activity.bottomNavigation!!.getChildAt(0) as ViewGroup).getChildAt(0)
        item.setPaddingRelative(40, 0, 40, 0)
        activity.openTab(R.id.collections)
        assertTrue(activity.currentFragment is CustomCollectionsFragment)
        activity.openTab(R.id.favorites)
        val favorites = activity.currentFragment
        // Opening the current tab again must keep the same fragment instance.
        activity.openTab(R.id.favorites)
        assertTrue(favorites === activity.currentFragment)
        // Each tab change runs the spacing pass again, and only the first scales the padding by 0.8.
        assertEquals(32, item.paddingStart)

        // Back from favourites selects the widgets tab without finishing the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { activity.currentFragment is ComponentsGalleryFragment }
        assertEquals(R.id.widgets, activity.bottomNavigation!!.selectedItemId)
        assertFalse(activity.isFinishing)

        // On the initial tab the back callback is disabled, so back finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun searchFiltersTheComponentsTabAndCollapsingRestoresIt() {
        val activity = startMainActivity()
        val list = activity.componentsList()
        waitUntil { list.adapter!!.itemCount > 0 }
        val all = list.shownNames()
        val search = activity.toolbarMenu().findItem(R.id.search)
        val host = activity.findViewById<View>(R.id.bottom_navigation_host)

        search.expandActionView()
        (search.actionView as CleanSearchView).setQuery("clo", false)
        // Only names containing clo in any case remain. The widgets separator stays before Clock,
        // while Cloudy Weather, a komponent, has no separator.
        waitUntil { list.shownNames() == listOf("Cloudy Weather", "[KWGT]", "Clock") }
        // While search is expanded the bottom navigation host is invisible.
        waitUntil { host.visibility == View.INVISIBLE }

        search.collapseActionView()
        // Collapsing clears the filter, which brings back the full list and the host.
        waitUntil { list.shownNames() == all && host.visibility == View.VISIBLE }
    }

    @Test
    fun changelogShowsTheVersionAndItsItems() {
        val activity = startMainActivity()
        waitUntil { activity.toolbarMenu().findItem(R.id.changelog) != null }
        activity.onOptionsItemSelected(activity.toolbarMenu().findItem(R.id.changelog))
        waitUntil { true }
        // The text is the version line followed by each item on its own line, prefixed by a dash.
        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.changelog_content).text.toString()
        assertEquals(
            "1.0\n- Komponents, KWGT widgets, KLCK lockscreens and KLWP themes in one gallery\n" +
                "- Favourite presets\n- Wallpapers and collections with download, apply and details",
            text
        )
    }
}
