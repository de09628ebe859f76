package dev.ralvirex.frames.data.models

import java.io.Serializable

/**
 * [collections] holds the names of the wallpaper's collections, separated by commas.
 */
data class Wallpaper(
    val name: String,
    val url: String,
    val author: String = "",
    val collections: String? = null
) : Serializable
