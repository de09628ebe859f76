/*
 * Checks that favourites toggled in the components tab appear in the favourites tab under their
 * type separators. It also checks that removals update the list at once, that a fresh activity
 * start keeps favourites, and that the empty state text shows once none remain.
 */
package dev.ralvirex.kuper.app

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    /**
     * Finds the card by its shown name, taps its favourite button, and advances the main looper
     * 150 ms so delayed work runs.
     */
    private fun RecyclerView.toggleFavorite(name: String) {
        holderAt(shownNames().indexOf(name)).itemView.findViewById<View>(R.id.fav_button).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
    }

    @Test
    fun favouritesTabFollowsToggledPresetsAndShowsItsEmptyState() {
        val activity = startMainActivity()
        val all = activity.componentsList()
        waitUntil { all.childCount > 0 }
        all.toggleFavorite("Clock")
        all.toggleFavorite("Aurora")

        activity.bottomNavigation!!.selectedItemId = dev.ralvirex.kuper.R.id.favorites
        // Clock and Aurora each bring their type separator, giving four rows.
        waitUntil { activity.componentsList().adapter?.itemCount == 4 }
        val favorites = activity.componentsList()
        assertEquals(listOf("[KWGT]", "Clock", "[KLWP]", "Aurora"), favorites.shownNames())

        favorites.toggleFavorite("Clock")
        // Removing Clock also drops its separator, since no widget favourite remains.
        assertEquals(listOf("[KLWP]", "Aurora"), favorites.shownNames())
        // A restart keeps the favourite.
        val restarted = startMainActivity().apply { openTab(dev.ralvirex.kuper.R.id.favorites) }
        // The first activity stays in use after this second one starts.
        waitUntil { restarted.componentsList().shownNames() == listOf("[KLWP]", "Aurora") }

        favorites.toggleFavorite("Aurora")
        // The empty view is read from the original activity's fragment after its last favourite is
        // removed.
        val root = activity.currentFragment!!.requireView()
        assertEquals(View.VISIBLE, root.findViewById<View>(dev.ralvirex.frames.R.id.empty_view).visibility)
        assertEquals(
            activity.getString(R.string.no_favorite_assets_found),
            root.findViewById<TextView>(dev.ralvirex.frames.R.id.empty_text).text.toString()
        )
    }
}
