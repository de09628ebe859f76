/*
 * Describes one bundled preset by type, display name and asset path, and builds the VIEW intent
 * that opens it in the app package matching its type.
 */
package dev.ralvirex.kuper.data.models

import android.content.Context
import android.content.Intent
import android.net.Uri

data class Component(val type: Type, val name: String, val path: String) {
    enum class Type { KOMPONENT, WIDGET, LOCKSCREEN, WALLPAPER, UNKNOWN }

    /**
     * KOMPONENT and UNKNOWN get null. For example, a WIDGET at widgets/Clock.kwgt targets its
     * package with a kfile URI made of this app's package name plus that path.
     */
    fun getIntent(context: Context): Intent? {
        val pkg = when (type) {
            Type.WIDGET -> "org.kustom.widget"
            Type.LOCKSCREEN -> "org.kustom.lockscreen"
            Type.WALLPAPER -> "org.kustom.wallpaper"
            else -> return null
        }
        return Intent(Intent.ACTION_VIEW)
            .setPackage(pkg)
            .setData(Uri.parse("kfile://${context.packageName}/$path"))
    }
}
