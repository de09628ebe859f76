/*
 * Base activity for the main screen. Subclasses supply the tab fragments, theme resources and
 * flags, and this class wires the toolbar, bottom navigation, back handling, search and the
 * storage permission prompt. A tab selection flows from the navigation listener into
 * changeFragment, which asks getNextFragment for a tag and fragment and replaces the container
 * content; currentItemId then decides whether back returns to initialItemId. Theme flags read from
 * default preferences in onCreate are kept and compared again in onRestart, so a changed setting
 * recreates the activity. Query text from the toolbar search view goes to the current fragment's
 * filter.
 */
package dev.ralvirex.kuper.ui.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.github.javiersantos.piracychecker.PiracyChecker
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.color.DynamicColors
import dev.ralvirex.frames.ui.fragments.CollectionsFragment
import dev.ralvirex.frames.ui.fragments.WallpapersFragment
import dev.ralvirex.frames.ui.fragments.base.BaseFramesFragment
import dev.ralvirex.frames.ui.widgets.CleanSearchView
import dev.ralvirex.frames.ui.widgets.FramesBottomNavigationView
import dev.ralvirex.kuper.R

abstract class KuperActivity : AppCompatActivity() {
    abstract val billingEnabled: Boolean
    abstract val wallpapersFragment: WallpapersFragment
    abstract val favoritesFragment: WallpapersFragment
    abstract val collectionsFragment: CollectionsFragment
    abstract val initialFragmentTag: String
    abstract val initialItemId: Int
    abstract val licenseChecker: PiracyChecker?
    abstract val licKey: String?

    abstract fun defaultTheme(): Int
    abstract fun defaultMaterialYouTheme(): Int
    abstract fun amoledTheme(): Int
    abstract fun amoledMaterialYouTheme(): Int
    abstract fun checkStores(): Boolean
    abstract fun amazonInstallsEnabled(): Boolean
    abstract fun checkLPF(): Boolean

    open fun canModifyFavorites(): Boolean = true

    var currentFragment: Fragment? = null
        private set
    var bottomNavigation: FramesBottomNavigationView? = null
        private set
    /**
     * Starts at 0, which is never a resource id, so the first changeFragment call is not skipped.
     */
    private var currentItemId: Int = 0
    /**
     * Holds the amoled and Material You flags as read in onCreate, which onRestart compares with
     * the current preferences.
     */
    private var themeFlags: Pair<Boolean, Boolean>? = null
    /**
     * Limits the permission prompt to once per activity instance. It is not saved, so a recreated
     * activity may ask again.
     */
    private var permissionRequested = false

    val isBackPressedCallbackEnabled: Boolean
        get() = currentItemId != initialItemId

    /**
     * Starts disabled. When enabled, back selects the initial tab, whose listener switches the
     * fragment and disables this callback again, so the next back press falls through to default
     * handling and finishes the activity.
     */
    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            bottomNavigation?.selectedItemId = initialItemId
        }
    }

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. Only permissions granted in the result are passed on, one call each.
     */
    private val permissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            results.filterValues { it }.keys.forEach { internalOnPermissionsGranted(it) }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme and the colour overlays run before super.onCreate and setContentView so the
        // inflated views pick them up. For example, amoled on with Material You off picks
        // amoledTheme().
        val (amoled, materialYou) = readThemeFlags().also { themeFlags = it }
        setTheme(
            when {
                amoled && materialYou -> amoledMaterialYouTheme()
                amoled -> amoledTheme()
                materialYou -> defaultMaterialYouTheme()
                else -> defaultTheme()
            }
        )
        if (materialYou) DynamicColors.applyToActivityIfAvailable(this)
        // Applied last with force so the amoled values override the Material You theme and its
        // dynamic colours.
        if (amoled && materialYou) theme.applyStyle(R.style.ThemeOverlay_MyApp_Amoled, true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.kuper_activity_main)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        bottomNavigation = findViewById(R.id.bottom_navigation)
        // The Boolean returned by changeFragment tells the navigation view whether to show the
        // item as selected. The back callback is re-evaluated after each selection.
        bottomNavigation?.setOnItemSelectedListener { item ->
            changeFragment(item.itemId).also { enableOnBackPressedCallback(isBackPressedCallbackEnabled) }
        }
        onBackPressedDispatcher.addCallback(this, backCallback)
        // If selecting the initial item already switched fragments through the listener, the
        // direct changeFragment call returns false because currentItemId then matches.
        if (savedInstanceState == null) {
            bottomNavigation?.selectedItemId = initialItemId
            changeFragment(initialItemId)
        } else {
            // After recreation the fragment manager has already restored the fragment in the
            // container, so it is looked up rather than replaced. Only the tab id comes from the
            // saved bundle.
            currentItemId = savedInstanceState.getInt(KEY_CURRENT_ITEM, initialItemId)
            currentFragment = supportFragmentManager.findFragmentById(R.id.fragments_container)
            enableOnBackPressedCallback(isBackPressedCallbackEnabled)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_CURRENT_ITEM, currentItemId)
    }

    override fun onRestart() {
        super.onRestart()
        // Theme settings changed in the settings screen apply on return.
        if (themeFlags != readThemeFlags()) recreate()
    }

    override fun onResume() {
        super.onResume()
        val previewWithWallpaper = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean("assets_preview_with_wallpaper", false)
        // Asks only when wallpaper previews are on, nothing was asked yet in this instance, and
        // the SDK is below 33. Holding the write permission counts as already granted.
        if (!previewWithWallpaper || permissionRequested || Build.VERSION.SDK_INT >= 33) return
        val write = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(this, write) == PackageManager.PERMISSION_GRANTED) return
        permissionRequested = true
        permissionsLauncher.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, write))
    }

    /**
     * Returns amoled first and Material You second, each false when unset.
     */
    private fun readThemeFlags(): Pair<Boolean, Boolean> {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        return prefs.getBoolean("amoled_theme", false) to prefs.getBoolean("material_you", false)
    }

    /**
     * The outer Boolean must be true and the fragment non-null for a switch to happen, and the
     * string is the fragment tag. Ids not handled here give null, so subclasses override this to
     * add tabs.
     */
    open fun getNextFragment(itemId: Int): Pair<Pair<String?, Fragment?>?, Boolean>? = when (itemId) {
        R.id.wallpapers -> ("wallpapers_fragment" to wallpapersFragment) to true
        R.id.collections -> ("collections_fragment" to collectionsFragment) to true
        else -> null
    }

    /**
     * Returns false and changes nothing for the tab already shown or one that getNextFragment
     * rejects. Otherwise it commits the replacement, which runs asynchronously, and records the
     * new fragment and item right away.
     */
    fun changeFragment(itemId: Int): Boolean {
        if (itemId == currentItemId) return false
        val next = getNextFragment(itemId) ?: return false
        val fragment = next.first?.second
        if (!next.second || fragment == null) return false
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragments_container, fragment, next.first?.first)
            .commit()
        currentFragment = fragment
        currentItemId = itemId
        return true
    }

    fun enableOnBackPressedCallback(enable: Boolean) {
        backCallback.isEnabled = enable
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.kuper_toolbar, menu)
        val searchItem = menu.findItem(R.id.search)
        val searchView = searchItem?.actionView as? CleanSearchView
        // Each query change filters the current fragment, and both calls here pass byIntent as
        // false.
        searchView?.onQueryChanged = { internalDoSearch(it, false) }
        searchItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                searchView?.onExpand?.invoke()
                return true
            }

            // Collapsing clears the filter with an empty string so the full list returns.
            // Returning true lets the collapse go ahead.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                searchView?.onCollapse?.invoke()
                internalDoSearch("", false)
                return true
            }
        })
        return true
    }

    /**
     * Returning from settings runs onRestart, which recreates the activity if the theme flags
     * changed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only a current fragment that is a BaseFramesFragment receives the filter; any other fragment
     * ignores it.
     */
    open fun internalDoSearch(filter: String, byIntent: Boolean) {
        (currentFragment as? BaseFramesFragment<*>)?.applyFilter(filter)
    }

    /**
     * Empty hook for subclasses, called once for each permission granted by the launcher.
     */
    open fun internalOnPermissionsGranted(permission: String) {}

    private companion object {
        const val KEY_CURRENT_ITEM = "kuper_current_item"
    }
}
