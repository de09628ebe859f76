/*
 * Stores asset favorites as a string set in a private preferences file, keyed by component type
 * and path, and reads the wallpaper-preview switch from the default preferences. Every favorite
 * write reads the current set, changes a copy and saves it in the background.
 */
package dev.ralvirex.kuper.app

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import dev.ralvirex.kuper.data.models.Component

object AssetPreferences {
    const val previewWithWallpaperKey = "assets_preview_with_wallpaper"

    private const val prefsName = "jfdb_confs"
    private const val favoriteAssetsKey = "favorite_assets"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * The key joins the type name and the path with a bar, so type name T at path p gives "T|p".
     * Two components with the same type and path share one key.
     */
    fun favoriteKey(component: Component): String = "${component.type.name}|${component.path}"

    fun getFavoriteKeys(context: Context): Set<String> {
        // toSet copies the returned set, so callers never hold the instance that SharedPreferences
        // owns and that must not be changed. A missing entry yields an empty set.
        return prefs(context).getStringSet(favoriteAssetsKey, emptySet())?.toSet() ?: emptySet()
    }

    fun isFavorite(context: Context, component: Component): Boolean {
        return getFavoriteKeys(context).contains(favoriteKey(component))
    }

    fun setFavorite(context: Context, component: Component, favorite: Boolean): Set<String> {
        // Works on a mutable copy, so adding a key that is already present or removing one that is
        // absent leaves the saved set unchanged. apply() saves in the background, and the updated
        // set is returned so callers need not read it again.
        val updated = getFavoriteKeys(context).toMutableSet()
        val key = favoriteKey(component)
        if (favorite) updated.add(key) else updated.remove(key)
        prefs(context).edit().putStringSet(favoriteAssetsKey, updated).apply()
        return updated
    }

    fun usesWallpaperPreview(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(previewWithWallpaperKey, false)
    }
}
