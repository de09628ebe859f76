/*
 * Full-screen wallpaper viewer: it loads the Wallpaper passed as the "wallpaper" extra into the
 * image view and forwards each bottom-navigation selection, together with that wallpaper, to
 * handleNavigationItemSelected. Subclasses supply behaviour through the open hooks.
 * requestStoragePermission always ends in internalOnPermissionsGranted, either at once or after
 * the system prompt is granted; a denial ends silently.
 */
package dev.ralvirex.frames.ui.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import dev.ralvirex.frames.R
import dev.ralvirex.frames.data.models.Wallpaper
import dev.ralvirex.frames.extensions.views.loadUrl
import dev.ralvirex.frames.ui.widgets.FramesBottomNavigationView

/**
 * Shows the intent's "wallpaper" full screen, with download, apply and details actions below it.
 */
open class ViewerActivity : AppCompatActivity() {
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) internalOnPermissionsGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    open fun shouldLoadFavorites(): Boolean = true

    open fun canModifyFavorites(): Boolean = true

    open fun canShowFavoritesButton(): Boolean = true

    /**
     * The return value decides whether the item shows as selected; the default handles nothing and
     * returns false.
     */
    open fun handleNavigationItemSelected(itemId: Int, wallpaper: Wallpaper?): Boolean = false

    /**
     * Called with WRITE_EXTERNAL_STORAGE by requestStoragePermission and by the launcher callback.
     */
    open fun internalOnPermissionsGranted(permission: String) {}

    fun getBottomNavigation(): FramesBottomNavigationView? = findViewById(R.id.viewer_bottom_navigation)

    /**
     * Storage needs no grant on API 29 and up, nor when it is already granted.
     */
    fun requestStoragePermission() {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        ) {
            internalOnPermissionsGranted(permission)
        } else {
            permissionLauncher.launch(permission)
        }
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.frames_activity_viewer)
        // A missing or mistyped extra gives null.
        val wallpaper = intent?.getSerializableExtra("wallpaper") as? Wallpaper
        // A null url only clears the image, because loadUrl returns before downloading.
        findViewById<ImageView>(R.id.wallpaper)?.loadUrl(wallpaper?.url)
        // The wallpaper is captured once here, so every selection receives the one from the
        // launching intent.
        getBottomNavigation()?.setOnItemSelectedListener { handleNavigationItemSelected(it.itemId, wallpaper) }
    }
}
