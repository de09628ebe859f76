package dev.ralvirex.frames.extensions.views

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.LayoutRes
import dev.ralvirex.frames.data.readUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val imagesScope = MainScope()

fun ViewGroup.inflate(@LayoutRes layout: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layout, this, attachToRoot)

fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * Downloads and decodes the image off the main thread. The url is kept as the tag, so a view
 * that was bound to another url in the meantime ignores the stale result.
 */
fun ImageView.loadUrl(url: String?) {
    tag = url
    setImageDrawable(null)
    if (url.isNullOrBlank()) return
    imagesScope.launch {
        val bitmap = withContext(Dispatchers.IO) {
            runCatching { readUrl(url).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()
        }
        if (bitmap != null && tag == url) setImageBitmap(bitmap)
    }
}
