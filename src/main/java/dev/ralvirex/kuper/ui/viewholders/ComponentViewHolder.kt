/*
 * Binds one preset card: the wallpaper background, the name, a click handler and a preview image
 * taken from inside the preset's zip asset. Previews load on a shared main-thread scope, with the
 * zip read on the IO dispatcher. Decoded bitmaps go into one LRU cache shared by every holder and
 * keyed by asset path. The preview view's tag records the path it was last bound to, so a late
 * result for a recycled view is dropped.
 */
package dev.ralvirex.kuper.ui.viewholders

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dev.ralvirex.kuper.R
import dev.ralvirex.kuper.data.models.Component
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.zip.ZipInputStream

class ComponentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val wallpaperView: ImageView? = view.findViewById(R.id.component_wallpaper)
    private val previewView: ImageView? = view.findViewById(R.id.component_preview)
    private val nameView: TextView? = view.findViewById(R.id.component_name)

    fun bind(component: Component, wallpaper: Drawable?, onClick: (Component) -> Unit) {
        wallpaperView?.setImageDrawable(wallpaper)
        nameView?.text = component.name
        itemView.setOnClickListener { onClick(component) }
        loadPreview(component.path)
    }

    private fun loadPreview(path: String) {
        // The tag is set first so a load started for an earlier binding sees the mismatch. A cache
        // miss sets null, which stops the recycled view from showing the previous preset while
        // loading.
        val view = previewView ?: return
        view.tag = path
        val cached = cache.get(path)
        view.setImageBitmap(cached)
        if (cached != null) return
        val assets = view.context.assets
        scope.launch {
            // A failure opening or reading the archive yields no bitmap. Failed loads are not
            // cached, so a later bind tries again.
            val bitmap = withContext(Dispatchers.IO) { runCatching { readPreview(assets, path) }.getOrNull() }
            if (bitmap != null) cache.put(path, bitmap)
            // A recycled view now showing another preset keeps its own image.
            if (view.tag == path) view.setImageBitmap(bitmap)
        }
    }

    companion object {
        /**
         * SupervisorJob keeps one failed load from cancelling the others. The scope is not tied to
         * any view, so loads run to completion after views are recycled.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        /**
         * Holds at most 48 bitmaps, because LruCache counts each entry as 1 unless sizeOf is
         * overridden.
         */
        private val cache = LruCache<String, Bitmap>(48)

        /**
         * Lower is better. A png or jpg containing thumb_portrait ranks 0, another thumb image 1
         * and any other image 2, while non-images rank Int.MAX_VALUE and are never picked. For
         * example, cover_thumb.JPG ranks 1 because the match ignores case.
         */
        private fun rank(name: String): Int {
            val lower = name.lowercase()
            return when {
                !lower.endsWith(".png") && !lower.endsWith(".jpg") -> Int.MAX_VALUE
                lower.contains("thumb_portrait") -> 0
                lower.contains("thumb") -> 1
                else -> 2
            }
        }

        /**
         * The preview is the archive's portrait thumbnail, else any thumbnail, else any image.
         */
        private fun readPreview(assets: AssetManager, path: String): Bitmap? {
            var best: ByteArray? = null
            var bestRank = Int.MAX_VALUE
            ZipInputStream(assets.open(path)).use { zip ->
                while (bestRank > 0) {
                    val entry = zip.nextEntry ?: break
                    val entryRank = rank(entry.name)
                    if (!entry.isDirectory && entryRank < bestRank) {
                        // readBytes reads only the current entry, up to where the next entry
                        // begins.
                        best = zip.readBytes()
                        bestRank = entryRank
                    }
                }
            }
            // Only the chosen bytes are decoded, once. The result is null when the archive has no
            // image entry.
            return best?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        }
    }
}
