package dev.ralvirex.frames.ui.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox
import dev.ralvirex.frames.R

/**
 * A heart that is filled when checked. No theme style is applied, so the icons keep their colours.
 */
class FavoriteCheckbox @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatCheckBox(context, attrs, defStyleAttr) {
    init {
        isClickable = true
        setButtonDrawable(R.drawable.frames_favorite_selector)
    }
}
