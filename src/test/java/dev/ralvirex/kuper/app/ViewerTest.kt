/*
 * Robolectric tests of the wallpaper viewer screen, run against the stub server that each test
 * instance starts and stopServer stops. Most tests open the viewer the way a tap on the first
 * wallpaper does, wait for its image, then tap a bottom navigation item and check the outcome: a
 * file saved under Pictures, the bitmaps set on the lock and home screens, an error toast, or the
 * info sheet. The status pill is read as the first TextView placed directly in the content root.
 * After a finished action, waitForDone must clear the pill before the next action is checked.
 */
package dev.ralvirex.kuper.app

import android.app.WallpaperManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import android.widget.ImageView
import dev.ralvirex.frames.data.models.Wallpaper
import java.io.File
import java.time.Duration
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * NATIVE mode runs Android's real graphics code, so bitmaps hold decoded pixels; the image,
 * wallpaper bitmap and palette checks below work on such bitmaps.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewerTest {
    /**
     * JUnit builds a new instance for each test, so each test binds its own server on the fixed
     * port; it must be stopped after the test, or the next bind on that port fails.
     */
    private val server = startStubServer()

    /**
     * SynchronousExecutor runs each piece of enqueued work on the thread that enqueues it, so a
     * worker finishes before the enqueuing call returns.
     */
    @Before
    fun startWorkManager() {
        // Robolectric creates no content providers, so WorkManager's start-up provider does not run.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            org.robolectric.RuntimeEnvironment.getApplication(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    /**
     * A delay of 0 stops the server at once, without waiting for open exchanges to finish.
     */
    @After
    fun stopServer() = server.stop(0)

    /** Opens the viewer as a tap on the wallpapers tab does. */
    private fun openViewer(): CustomViewerActivity {
        val main = startMainActivity()
        val list = main.openTab(dev.ralvirex.kuper.R.id.wallpapers)
        waitUntil { list.childCount > 0 }
        list.getChildAt(0).performClick()
        // Robolectric only records the intent that the click starts, so the viewer is built from
        // that recorded intent.
        val viewer = Robolectric.buildActivity(CustomViewerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Waiting for the drawable means the image has loaded before any test taps download, apply
        // or details.
        waitUntil { viewer.findViewById<ImageView>(dev.ralvirex.frames.R.id.wallpaper).drawable != null }
        return viewer
    }

    /** The status pill's text, null while none shows. */
    private fun CustomViewerActivity.pill() = findViewById<ViewGroup>(android.R.id.content).children
        .filterIsInstance<TextView>().firstOrNull()?.text?.toString()

    private fun CustomViewerActivity.waitForDone() {
        // The pill is expected to show the done text first and to be gone once the main clock has
        // moved on 2 seconds; idleFor also runs any messages posted with a delay inside that time.
        waitUntil { pill() == getString(dev.ralvirex.kuper.R.string.done) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(pill())
    }

    private fun CustomViewerActivity.tapItem(itemId: Int) {
        getBottomNavigation()!!.findViewById<View>(itemId).performClick()
        // Idling runs the work the click posts, such as showing a bottom sheet, so
        // findFragmentByTag can find it right after.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Gives the shadow WallpaperManager's bitmaps as (lock, home); each is null until a wallpaper
     * is set for that screen.
     */
    private fun lockAndHome() = WallpaperManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).let {
        shadowOf(it).getBitmap(WallpaperManager.FLAG_LOCK) to shadowOf(it).getBitmap(WallpaperManager.FLAG_SYSTEM)
    }

    @Test
    fun downloadSavesTheServersImageToPictures() {
        val viewer = openViewer()
        // Clicked without tapItem's idle, so the test expects the saving text to be set by the
        // click itself.
        viewer.getBottomNavigation()!!.findViewById<View>(dev.ralvirex.frames.R.id.download).performClick()
        assertEquals(viewer.getString(dev.ralvirex.kuper.R.string.saving_wallpaper), viewer.pill())
        viewer.waitForDone()
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Kuper/ocean_blue.png")
        // The file may still be written after the pill shows done, so the test waits for a
        // non-empty file before comparing it byte for byte with the served image.
        waitUntil { saved.isFile && saved.length() > 0 }
        assertArrayEquals(File("stubs/server/files/images/ocean_blue.png").readBytes(), saved.readBytes())
    }

    @Test
    fun applySetsTheChosenScreens() {
        val viewer = openViewer()
        viewer.tapItem(dev.ralvirex.frames.R.id.apply)
        val sheet = viewer.supportFragmentManager.findFragmentByTag("set_wallpaper_bottom_sheet") as SetWallpaperBottomSheet
        sheet.requireView().findViewById<View>(R.id.option_lock).performClick()
        // Choosing the lock option must set only the lock bitmap, so home stays null.
        waitUntil { lockAndHome().first != null }
        assertNull(lockAndHome().second)

        // The first apply's pill is cleared before the second apply starts.
        viewer.waitForDone()
        viewer.tapItem(dev.ralvirex.frames.R.id.apply)
        (viewer.supportFragmentManager.findFragmentByTag("set_wallpaper_bottom_sheet") as SetWallpaperBottomSheet)
            .requireView().findViewById<View>(R.id.option_both).performClick()
        // Lock is already set by the first apply, so only home shows that the both option took
        // effect.
        waitUntil { lockAndHome().second != null }
    }

    @Test
    fun aUrlTheServerLacksShowsTheErrorToast() {
        // The stub server answers 404 for a path with no file under its folder, and gone.png is
        // such a path.
        val intent = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), CustomViewerActivity::class.java)
            .putExtra("wallpaper", Wallpaper("Gone", "http://127.0.0.1:${StubWallpaperServer.PORT}/images/gone.png"))
        // Built straight from the intent, so no image load is awaited before download is tapped.
        val viewer = Robolectric.buildActivity(CustomViewerActivity::class.java, intent).setup().get()
        viewer.tapItem(dev.ralvirex.frames.R.id.download)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(viewer.getString(dev.ralvirex.frames.R.string.unexpected_error_occurred), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun detailsOpenTheInfoSheet() {
        val viewer = openViewer()
        viewer.tapItem(dev.ralvirex.frames.R.id.details)
        val sheet = viewer.supportFragmentManager.findFragmentByTag("wallpaper_info_bottom_sheet") as WallpaperInfoBottomSheet
        // Name and author are expected to match the first wallpaper the server lists, and the
        // palette to gain at least one view.
        assertEquals("Ocean Blue", sheet.requireView().findViewById<TextView>(R.id.info_name).text.toString())
        assertEquals("Mia Hart", sheet.requireView().findViewById<TextView>(R.id.info_author).text.toString())
        assertTrue(sheet.requireView().findViewById<ViewGroup>(R.id.info_palette).childCount > 0)
    }
}
