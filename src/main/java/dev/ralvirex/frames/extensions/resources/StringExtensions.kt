/*
 * Lowercasing with Locale.ROOT keeps case-insensitive filtering independent of the device
 * language.
 */
package dev.ralvirex.frames.extensions.resources

import java.util.Locale

fun String.lower(): String = lowercase(Locale.ROOT)
