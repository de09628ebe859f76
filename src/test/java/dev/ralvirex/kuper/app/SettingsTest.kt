/*
 * Tests the settings the main activity acts on. The wallpaper preview flag swaps each card's plain
 * colour background for the device wallpaper once storage permission is granted. The amoled and
 * Material You switches change the theme of the next main activity started. A small wallpaper is
 * set before each test so there is a file to read.
 */
package dev.ralvirex.kuper.app

import android.Manifest
import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import dev.ralvirex.kuper.ui.activities.SettingsActivity
import com.google.android.material.color.MaterialColors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setDeviceWallpaper() {
        // The 8 by 8 bitmap gives the device a wallpaper file to decode.
        WallpaperManager.getInstance(app).setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
    }

    private fun MainActivity.presetBackground() =
        componentsList().let { list ->
            waitUntil { list.childCount > 0 }
            list.getChildAt(0).findViewById<ImageView>(dev.ralvirex.kuper.R.id.component_wallpaper).drawable
        }

    @Test
    fun presetsShowOverTheWallpaperOnlyWithThePreviewSettingOn() {
        val activity = startMainActivity()
        val plain = activity.presetBackground()
        // With the preview setting off, the card background is a ColorDrawable of the preview
        // background colour.
        assertEquals(activity.getColor(R.color.kuper_preview_background), (plain as ColorDrawable).color)

        // commit writes synchronously, so the flag is visible at once.
        prefs.edit().putBoolean(AssetPreferences.previewWithWallpaperKey, true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The grant is simulated and the hook called directly instead of going through a
        // permission prompt, after which the background must turn into a bitmap.
        activity.internalOnPermissionsGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        waitUntil { activity.presetBackground() is BitmapDrawable }
    }

    @Test
    fun amoledSwitchOfTheSettingsScreenStartsTheAppWithTheAmoledTheme() {
        val main = startMainActivity()
        main.onOptionsItemSelected(main.findViewById<Toolbar>(dev.ralvirex.kuper.R.id.toolbar).menu.findItem(dev.ralvirex.frames.R.id.settings))
        // The settings activity is built from the intent the main activity started, so the menu
        // wiring is covered too.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val fragment = settings.supportFragmentManager.fragments.single() as PreferenceFragmentCompat
        // Setting the switch stores amoled_theme in default preferences, which a newly started
        // main activity reads in onCreate.
        fragment.findPreference<SwitchPreferenceCompat>("amoled_theme")!!.isChecked = true

        val activity = startMainActivity()
        // The amoled theme makes the window background black.
        assertEquals(Color.BLACK, MaterialColors.getColor(activity, android.R.attr.colorBackground, 0))

        fragment.findPreference<SwitchPreferenceCompat>("material_you")!!.isChecked = true
        val materialYou = startMainActivity()
        assertEquals(Color.BLACK, MaterialColors.getColor(materialYou, android.R.attr.colorBackground, 0))
        // With Material You added, the amoled overlay keeps the background black, while the
        // primary colour no longer equals the fixed accent.
        assertNotEquals(materialYou.getColor(R.color.accent), MaterialColors.getColor(materialYou, com.google.android.material.R.attr.colorPrimary, 0))
    }
}
