/*
 * Tests the components tab against the bundled presets: the order of the list, and where the fast
 * scroller lands and which section title it reports.
 */
package dev.ralvirex.kuper.app

import android.os.Looper
import androidx.recyclerview.widget.GridLayoutManager
import dev.ralvirex.kuper.data.models.Component
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComponentsTabTest {
    @Test
    fun listsBundledPresetsByTypeThenNameWithBothSeparators() {
        val list = startMainActivity().componentsList()
        waitUntil { list.adapter!!.itemCount > 0 }
        // Within each type names are alphabetical. Only two separators appear, before widgets and
        // before wallpapers, so lockscreens follow the widgets directly.
        assertEquals(
            listOf(
                "Battery Ring", "Cloudy Weather", "[KWGT]", "Clock", "Music Player",
                "Glass Lock", "Minimal Lock", "[KLWP]", "Aurora", "Neon Grid"
            ),
            list.shownNames()
        )
    }

    @Test
    fun fastScrollJumpsToARowStartAndNamesItsSection() {
        val activity = startMainActivity()
        val list = activity.componentsList() as KuperStatefulRecyclerView
        waitUntil { list.childCount > 0 }
        val adapter = list.adapter as ComponentsGalleryAdapter

        // At each progress the first visible item must start its row, and the returned title must
        // be that item's section name.
        for (progress in listOf(0f, 0.45f, 0.8f)) {
            val title = list.scrollToPositionAtProgress(progress)
            // Idling the main looper lets the scroll settle before the first visible position is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            val first = (list.layoutManager as GridLayoutManager).findFirstVisibleItemPosition()
            assertEquals(first, adapter.rowStartPosition(adapter.rowIndex(first)))
            assertEquals(adapter.getSectionName(first), title)
        }
        // At full progress the last item names the section, though its row starts earlier.
        assertEquals(
            ComponentsGalleryAdapter.sectionTitleFor(activity, Component.Type.WALLPAPER),
            list.scrollToPositionAtProgress(1f)
        )
    }
}
