/*
 * Launches the main activity, waits until the components list has items, and checks the
 * surrounding layout. The toolbar must sit directly in the top bar host, the bottom navigation
 * must lie inside its host, the visible tabs must appear in a fixed order with widgets selected,
 * and the shown fragment must be the components gallery. The test then draws the whole window into
 * a bitmap and saves it as a PNG, so a successful run also leaves a screenshot.
 */
package dev.ralvirex.kuper.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.appcompat.widget.Toolbar
import dev.ralvirex.frames.ui.widgets.FramesBottomNavigationView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Starts the app as its launcher does and writes its first screen to target/screens/main.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun startsOnComponentsTabWithTopBarAndFloatingNavigation() {
        val activity = startMainActivity()
        waitUntil { activity.componentsList().adapter!!.itemCount > 0 }

        val topBar = activity.findViewById<View>(R.id.top_app_bar_host)
        val toolbar = activity.findViewById<Toolbar>(dev.ralvirex.kuper.R.id.toolbar)
        assertSame(topBar, toolbar.parent)
        assertSame(toolbar, activity.supportActionBar?.let { toolbar })
        val navigation = activity.findViewById<FramesBottomNavigationView>(dev.ralvirex.kuper.R.id.bottom_navigation)
        // The navigation view may be nested, so every ancestor is walked until the host turns up.
        assertTrue(generateSequence(navigation.parent) { it.parent }.any { it === activity.findViewById(R.id.bottom_navigation_host) })
        // Hidden menu items are filtered out, so only visible tabs count, and they must appear in
        // this menu order.
        assertEquals(
            listOf(dev.ralvirex.kuper.R.id.widgets, dev.ralvirex.kuper.R.id.wallpapers, dev.ralvirex.kuper.R.id.collections, dev.ralvirex.kuper.R.id.favorites),
            (0 until navigation.menu.size()).map { navigation.menu.getItem(it).itemId }.filter { navigation.menu.findItem(it).isVisible }
        )
        assertEquals(dev.ralvirex.kuper.R.id.widgets, navigation.selectedItemId)
        assertTrue(activity.currentFragment is ComponentsGalleryFragment)

        val root = activity.window.decorView
        // The bitmap uses the laid-out size of the decor view. Real pixels come from the native
        // graphics mode set on the class.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory of the test run.
        File("target/screens").mkdirs()
        File("target/screens/main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
