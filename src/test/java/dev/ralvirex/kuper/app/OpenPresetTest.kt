/*
 * Checks what tapping a preset card does. A widget opens in its type's package with a kfile URI of
 * this app and the asset path. A wallpaper or lockscreen whose app is missing leads to a dialog
 * offering the store app or the store web page. A komponent shows a dialog and starts nothing.
 * Each test registers fake handlers so only the intents it expects can resolve.
 */
package dev.ralvirex.kuper.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OpenPresetTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun checkActivities() {
        // With activity checking on, starting an intent that no registered activity handles
        // throws, so each test installs exactly what it expects to resolve.
        shadowOf(app).checkActivities(true)
    }

    /**
     * Registers a fake activity in the package that handles VIEW intents of one scheme. The
     * default category is added because implicit starts require it.
     */
    private fun install(packageName: String, scheme: String) {
        val component = ComponentName(packageName, "$packageName.Handler")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            component,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme(scheme)
            }
        )
    }

    private fun tap(activity: MainActivity, name: String) {
        val list = activity.componentsList()
        waitUntil { list.childCount > 0 }
        // The card index comes from the shown names, so separator rows shift it just as in the
        // real list.
        list.holderAt(list.shownNames().indexOf(name)).itemView.performClick()
        waitUntil { true }
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun widgetOpensInItsKustomAppWithThePresetPath() {
        // Only the widget package with the kfile scheme can resolve, so the started intent must
        // carry that package and widgets/Clock.kwgt.
        install("org.kustom.widget", "kfile")
        val activity = startMainActivity()
        tap(activity, "Clock")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("org.kustom.widget", started.`package`)
        assertEquals("kfile://${app.packageName}/widgets/Clock.kwgt", started.dataString)
    }

    @Test
    fun missingKustomAppAsksToInstallItFromTheStore() {
        // Only a market handler exists, so the wallpaper app is missing and the dialog names the
        // app to install.
        install("com.example.store", "market")
        val activity = startMainActivity()
        tap(activity, "Aurora")
        val dialog = latestDialog()
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("KLWP"))
        // Confirming starts a market details intent for the wallpaper app's package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { true }
        assertEquals("market://details?id=org.kustom.wallpaper", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun withoutAStoreAppInstallOpensTheStoreWebPage() {
        // With only an https handler, confirming falls back to the store web page for the
        // lockscreen app.
        install("com.example.browser", "https")
        val activity = startMainActivity()
        tap(activity, "Minimal Lock")
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { true }
        assertEquals(
            "https://play.google.com/store/apps/details?id=org.kustom.lockscreen",
            shadowOf(activity).nextStartedActivity.dataString
        )
    }

    @Test
    fun komponentShowsTheKomponentsDialog() {
        val activity = startMainActivity()
        tap(activity, "Battery Ring")
        // Tapping a komponent starts no activity, and the dialog message is the open_komponents
        // string.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(
            activity.getString(dev.ralvirex.kuper.R.string.open_komponents),
            latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        )
    }
}
