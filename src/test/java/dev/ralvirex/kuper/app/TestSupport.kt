package dev.ralvirex.kuper.app

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import dev.ralvirex.frames.ui.fragments.base.BaseFramesFragment
import com.sun.net.httpserver.HttpServer
import java.nio.file.Paths
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the stub wallpapers server that the app's json_url names. */
fun startStubServer(): HttpServer =
    StubWallpaperServer.start(StubWallpaperServer.PORT, Paths.get("stubs/server/files"))

/** Runs the main looper until the condition holds, while background threads (IO, workers) go on. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

fun startMainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.componentsList(): RecyclerView =
    (currentFragment as ComponentsGalleryFragment).recyclerView!!

/** The names the list shows, with separators as their titles in brackets. */
fun RecyclerView.shownNames(): List<String> {
    val adapter = adapter as ComponentsGalleryAdapter
    return (0 until adapter.itemCount).map { position ->
        val index = adapter.componentIndex(position)
        if (index < 0) "[${if (adapter.getItemId(position) == Long.MIN_VALUE) "KWGT" else "KLWP"}]"
        else adapter.components[index].name
    }
}

/** The items that a wallpapers or collections list holds. */
fun RecyclerView.frameItems(): List<Any?> = (adapter as dev.ralvirex.frames.ui.adapters.ItemsAdapter<*>).items

fun MainActivity.openTab(itemId: Int): RecyclerView {
    bottomNavigation!!.selectedItemId = itemId
    waitUntil { (currentFragment as? BaseFramesFragment<*>)?.recyclerView != null }
    return (currentFragment as BaseFramesFragment<*>).recyclerView!!
}

/** Scrolls the list to the position and returns its view holder once laid out. */
fun RecyclerView.holderAt(position: Int): RecyclerView.ViewHolder {
    scrollToPosition(position)
    waitUntil { findViewHolderForAdapterPosition(position) != null }
    return findViewHolderForAdapterPosition(position)!!
}
