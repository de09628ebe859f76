/*
 * Context shortcuts for reading resources. The boolean, dimension and integer readers return a
 * default instead of throwing when the resource is missing, and resolveColor turns a theme
 * attribute into a colour int, following it either to a literal colour or to a colour resource.
 */
package dev.ralvirex.frames.extensions.context

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.BoolRes
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.IntegerRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

fun Context.boolean(@BoolRes res: Int, default: Boolean = false): Boolean =
    runCatching { resources.getBoolean(res) }.getOrDefault(default)

fun Context.color(@ColorRes res: Int): Int = ContextCompat.getColor(this, res)

fun Context.dimenPixelSize(@DimenRes res: Int, default: Int = 0): Int =
    runCatching { resources.getDimensionPixelSize(res) }.getOrDefault(default)

fun Context.integer(@IntegerRes res: Int, default: Int = 0): Int =
    runCatching { resources.getInteger(res) }.getOrDefault(default)

/**
 * The colour a theme attribute points at, or [default] when the theme does not define it.
 */
fun Context.resolveColor(@AttrRes attr: Int, default: Int = 0): Int {
    val value = TypedValue()
    // resolveRefs true follows references, so the value ends as either a literal colour or a
    // resource id.
    if (!theme.resolveAttribute(attr, value, true)) return default
    return when {
        value.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT -> value.data
        // A colour state list resolves to its default colour; a resource that is not a colour
        // throws and gives the default.
        value.resourceId != 0 -> runCatching { color(value.resourceId) }.getOrDefault(default)
        else -> default
    }
}

/**
 * Without arguments the unformatted getString is used, so a literal % in the text is not parsed as
 * a format specifier.
 */
fun Context.string(@StringRes res: Int, vararg args: Any?): String =
    if (args.isEmpty()) getString(res) else getString(res, *args)
