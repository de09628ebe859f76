/*
 * A named, serializable group of wallpapers whose cover is the first wallpaper, or null when the
 * group is empty.
 */
package dev.ralvirex.frames.data.models

import java.io.Serializable

data class Collection(
    val name: String,
    val wallpapers: ArrayList<Wallpaper> = ArrayList()
) : Serializable {
    val cover: Wallpaper?
        get() = wallpapers.firstOrNull()

    val count: Int
        get() = wallpapers.size
}
