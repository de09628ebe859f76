/*
 * Bottom sheet with three wallpaper target buttons and a cancel button; it reports the choice
 * through a callback property. In onCreateView the content starts transparent and shifted down 28
 * dp. onStart restyles the dialog's sheet container and then fades and slides the content into
 * place. Every way of closing the sheet ends in onDismiss, which fires the dismissal callback.
 */
package dev.ralvirex.kuper.app

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.material.animation.AnimationUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

import dev.ralvirex.frames.ui.fragments.base.BaseBottomSheet

class SetWallpaperBottomSheet : BaseBottomSheet() {
    /**
     * Receives 0 for the home button, 1 for the lock button and 2 for the both button.
     */
    var onOptionSelected: ((Int) -> Unit)? = null
    /**
     * Called on every dismissal, including after an option click or cancel.
     */
    var onDismissed: (() -> Unit)? = null

    private var sheetView: View? = null

    override fun getTheme(): Int = R.style.ThemeOverlay_MyApp_BottomSheetDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.bottom_sheet_set_wallpaper, container, false)
        sheetView = view
        view.alpha = 0f
        // 28 dp in pixels; at density 3 this is 84 px.
        view.translationY = resources.displayMetrics.density * 28f

        view.findViewById<MaterialButton>(R.id.option_home).setOnClickListener { onOptionClicked(0) }
        view.findViewById<MaterialButton>(R.id.option_lock).setOnClickListener { onOptionClicked(1) }
        view.findViewById<MaterialButton>(R.id.option_both).setOnClickListener { onOptionClicked(2) }
        view.findViewById<MaterialButton>(R.id.cancel_button).setOnClickListener {
            dismissAllowingStateLoss()
        }

        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissed?.invoke()
    }

    override fun onStart() {
        super.onStart()
        styleBottomSheetContainer()
        // Each onStart restarts the reveal from the view's current alpha and translation, so on a
        // later start the view is already in place and does not move.
        sheetView?.animate()?.cancel()
        sheetView?.animate()
            ?.alpha(1f)
            ?.translationY(0f)
            ?.setDuration(300)
            ?.setInterpolator(AnimationUtils.LINEAR_OUT_SLOW_IN_INTERPOLATOR)
            ?.start()
    }

    /**
     * The inflated root, or null before onCreateView has run.
     */
    override fun getContentView(): View? = sheetView

    /**
     * A selection closes the sheet first, then reports the option code.
     */
    private fun onOptionClicked(option: Int) {
        dismissAllowingStateLoss()
        onOptionSelected?.invoke(option)
    }

    /**
     * Swaps the container background for a shape drawable from the overlay style, filled with
     * colorSurface and given the container's elevation for the elevation overlay. It returns
     * without changes if the dialog is not a BottomSheetDialog or has no sheet container.
     */
    private fun styleBottomSheetContainer() {
        val bottomSheetDialog = dialog as? BottomSheetDialog ?: return
        val container = bottomSheetDialog.findViewById<FrameLayout>(
            com.google.android.material.R.id.design_bottom_sheet,
        ) ?: return
        val shapeAppearance = ShapeAppearanceModel.builder(
            requireContext(),
            0,
            R.style.ShapeAppearanceOverlay_MyApp_BottomSheet,
        ).build()

        val drawable = MaterialShapeDrawable(shapeAppearance).apply {
            initializeElevationOverlay(requireContext())
            val surfaceColor = MaterialColors.getColor(container, com.google.android.material.R.attr.colorSurface)
            fillColor = ColorStateList.valueOf(surfaceColor)
            elevation = container.elevation
        }

        container.background = drawable
        // Clips the content to the drawable's outline so children follow its shape.
        container.clipToOutline = true
    }
}
