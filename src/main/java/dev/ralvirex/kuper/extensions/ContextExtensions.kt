/*
 * Reads the system home screen wallpaper file into a drawable for use behind previews. It returns
 * null when no storage permission is held or reading fails.
 */
package dev.ralvirex.kuper.extensions

import android.Manifest
import android.app.WallpaperManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat

/**
 * The device's home screen wallpaper, read from its file, which needs storage permission.
 */
fun Context.getUserWallpaper(): Drawable? {
    // Either storage permission on its own is enough to try.
    val granted = listOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    ).any { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
    if (!granted) return null
    // Any exception from the wallpaper manager or from decoding becomes null instead of
    // propagating.
    return runCatching {
        val file = WallpaperManager.getInstance(this).getWallpaperFile(WallpaperManager.FLAG_SYSTEM)
        // Closing the stream also closes the file descriptor. A stream that BitmapFactory cannot
        // decode gives null.
        ParcelFileDescriptor.AutoCloseInputStream(file).use { stream ->
            BitmapFactory.decodeStream(stream)?.let { BitmapDrawable(resources, it) }
        }
    }.getOrNull()
}
