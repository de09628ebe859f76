/*
 * SearchView that forwards every text change and every submit to onQueryChanged, with an empty
 * string for null. A submit also clears focus, which closes the keyboard while keeping the query.
 * The onExpand and onCollapse hooks are never called from here.
 */
package dev.ralvirex.frames.ui.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SearchView

/**
 * The owner of the menu item calls [onExpand] and [onCollapse]; typed and submitted queries go
 * to [onQueryChanged].
 */
class CleanSearchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.searchViewStyle
) : SearchView(context, attrs, defStyleAttr) {
    var onExpand: () -> Unit = {}
    var onCollapse: () -> Unit = {}
    var onQueryChanged: (String) -> Unit = {}

    init {
        setOnQueryTextListener(object : OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                onQueryChanged(newText.orEmpty())
                // Returning true marks the change as handled by this listener.
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                onQueryChanged(query.orEmpty())
                clearFocus()
                // True stops the SearchView's default submit handling, so only onQueryChanged sees
                // the query.
                return true
            }
        })
    }
}
