/*
 * Bottom sheet with a wallpaper's name, author, collections and url plus a row of colour dots. The
 * setters store values in the arguments bundle, which onCreateView reads, so they must run before
 * the view is created. A text row with a blank value is hidden, and the palette row is hidden when
 * no colours were set.
 */
package dev.ralvirex.kuper.app

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.BundleCompat
import androidx.core.view.isVisible
import dev.ralvirex.frames.data.models.Wallpaper
import dev.ralvirex.frames.ui.fragments.base.BaseBottomSheet

/**
 * The wallpaper and its colours are kept in the arguments, so they survive recreation.
 */
class WallpaperInfoBottomSheet : BaseBottomSheet() {

    fun setWallpaper(wallpaper: Wallpaper) {
        // Wallpaper is Serializable, so the whole object goes into the arguments.
        args().putSerializable(ARG_WALLPAPER, wallpaper)
    }

    fun setPaletteColors(colors: List<Int>) {
        args().putIntArray(ARG_COLORS, colors.toIntArray())
    }

    override fun getTheme(): Int = R.style.ThemeOverlay_MyApp_BottomSheetDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.wallpaper_info_sheet, container, false)
        // BundleCompat gives the type-checked lookup on every API level; a missing argument leaves
        // all rows empty.
        val wallpaper = arguments?.let { BundleCompat.getSerializable(it, ARG_WALLPAPER, Wallpaper::class.java) }
        view.findViewById<TextView>(R.id.info_name)?.text = wallpaper?.name
        view.findViewById<TextView>(R.id.info_author)?.showText(wallpaper?.author)
        view.findViewById<TextView>(R.id.info_collections)?.showText(wallpaper?.collections)
        view.findViewById<TextView>(R.id.info_url)?.showText(wallpaper?.url)
        // Without a palette container the sheet still returns the filled text rows.
        val palette = view.findViewById<LinearLayout>(R.id.info_palette) ?: return view
        // 32 dp in pixels, e.g. 96 px at density 3; the gap after each dot is a quarter of that,
        // 24 px.
        val size = (resources.displayMetrics.density * 32).toInt()
        arguments?.getIntArray(ARG_COLORS)?.forEach { color ->
            palette.addView(
                View(requireContext()).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(color)
                    }
                },
                LinearLayout.LayoutParams(size, size).apply { marginEnd = size / 4 }
            )
        }
        // An empty or absent colour array adds no dots, so the row is hidden.
        palette.isVisible = palette.childCount > 0
        return view
    }

    private fun TextView.showText(value: String?) {
        text = value
        // Null or blank hides the row, so an empty author or a null collections field leaves no
        // gap.
        this.isVisible = !value.isNullOrBlank()
    }

    /**
     * Reuses an existing bundle, so each setter adds to it instead of replacing values stored
     * earlier.
     */
    private fun args(): Bundle = arguments ?: Bundle().also { arguments = it }

    private companion object {
        const val ARG_WALLPAPER = "wallpaper"
        const val ARG_COLORS = "palette_colors"
    }
}
