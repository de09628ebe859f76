/*
 * Bottom sheet base whose content comes from getContentView, null by default, and which can be
 * shown from an activity through its support fragment manager under a tag.
 */
package dev.ralvirex.frames.ui.fragments.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

abstract class BaseBottomSheet : BottomSheetDialogFragment() {
    open fun getContentView(): View? = null

    /**
     * Subclasses either override getContentView or replace onCreateView entirely.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        getContentView()

    fun show(activity: FragmentActivity, tag: String) {
        show(activity.supportFragmentManager, tag)
    }
}
