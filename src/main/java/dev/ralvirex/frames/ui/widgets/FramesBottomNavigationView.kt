/*
 * BottomNavigationView with a helper that shows or hides one menu item by id; an id not in the
 * menu is ignored.
 */
package dev.ralvirex.frames.ui.widgets

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.bottomnavigation.BottomNavigationView

class FramesBottomNavigationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.bottomNavigationStyle
) : BottomNavigationView(context, attrs, defStyleAttr) {
    fun setItemVisible(itemId: Int, visible: Boolean) {
        menu.findItem(itemId)?.isVisible = visible
    }
}
