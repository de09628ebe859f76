package dev.ralvirex.kuper.app

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.javiersantos.piracychecker.PiracyChecker
import com.google.android.material.color.MaterialColors
import com.google.android.material.navigation.NavigationBarView
import dev.ralvirex.frames.extensions.context.boolean
import dev.ralvirex.frames.ui.fragments.CollectionsFragment
import dev.ralvirex.frames.ui.fragments.WallpapersFragment
import dev.ralvirex.frames.ui.fragments.base.BaseFramesFragment
import dev.ralvirex.frames.ui.widgets.CleanSearchView
import dev.ralvirex.kuper.ui.activities.KuperActivity
import org.xmlpull.v1.XmlPullParser
import java.util.WeakHashMap
import u12b.ueduec.bi
import u12bi.uefi.pk
import kotlin.math.roundToInt

class MainActivity : KuperActivity() {
    private var searchOpen: Boolean = false
    override val billingEnabled: Boolean = false
    private var wrappedSearchView: CleanSearchView? = null
    private var defaultSoftInputMode: Int? = null
    private var searchRecyclerView: RecyclerView? = null
    private var searchRecyclerBasePaddingBottom: Int = 0
    private var isBottomNavigationHiddenForSearch: Boolean = false
    private var whatsNewDialog: Dialog? = null
    private var isRefiningBottomNavigation: Boolean = false
    private val refinedBottomNavigationItemPadding = WeakHashMap<View, Pair<Int, Int>>()
    /**
     * Lazy, so each tab keeps one fragment instance for the activity's lifetime.
     */
    private val widgetsFragment: ComponentsGalleryFragment by lazy { ComponentsGalleryFragment.create() }
    private val favoriteAssetsFragment: ComponentsGalleryFragment by lazy { ComponentsGalleryFragment.createFavoritesOnly() }
    override val wallpapersFragment: WallpapersFragment by lazy {
        CustomWallpapersFragment.create(canModifyFavorites = canModifyFavorites())
    }
    override val favoritesFragment: WallpapersFragment by lazy {
        CustomWallpapersFragment.createForFavs(canModifyFavorites = canModifyFavorites())
    }
    override val collectionsFragment: CollectionsFragment by lazy { CustomCollectionsFragment.create() }
    override val initialFragmentTag: String = "components_fragment"
    override val initialItemId: Int = dev.ralvirex.kuper.R.id.widgets

    private val wallpapersTabEnabled: Boolean
        get() = boolean(R.bool.show_wallpapers_tab, true)

    /**
     * The components and favourite-assets tabs are handled here. A wallpapers selection while that
     * tab is disabled falls back to components. All other ids go to the base class, and a null
     * result there throws.
     */
    override fun getNextFragment(itemId: Int): Pair<Pair<String, Fragment>, Boolean> {
        if (itemId == dev.ralvirex.kuper.R.id.widgets) {
            return ("components_fragment" to widgetsFragment) to true
        }
        if (itemId == dev.ralvirex.kuper.R.id.favorites) {
            return ("favorite_assets_fragment" to favoriteAssetsFragment) to true
        }
        if (itemId == dev.ralvirex.kuper.R.id.wallpapers && !wallpapersTabEnabled) {
            return ("components_fragment" to widgetsFragment) to true
        }
        val nextFragment = requireNotNull(super.getNextFragment(itemId))
        val fragmentPair = requireNotNull(nextFragment.first)
        return (requireNotNull(fragmentPair.first) to requireNotNull(fragmentPair.second)) to nextFragment.second
    }

    override fun defaultTheme(): Int = R.style.MyApp_Default

    override fun defaultMaterialYouTheme(): Int = R.style.MyApp_Default_MaterialYou

    override fun amoledTheme(): Int = R.style.MyApp_Default_Amoled

    override fun amoledMaterialYouTheme(): Int = R.style.MyApp_Default_Amoled_MaterialYou

    override fun checkStores(): Boolean = false

    override fun amazonInstallsEnabled(): Boolean = false

    override fun checkLPF(): Boolean = false

    override val licenseChecker: PiracyChecker?
        get() = null

    override val licKey: String?
        get() = null

    override fun canModifyFavorites(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        pk.process(this)
        bi.b(this)
        super.onCreate(savedInstanceState)
        // Falls back through the containers in order, ending with the system content view.
        val backdropSource: View = findViewById<View>(R.id.fragments_container)
            ?: findViewById<View>(R.id.activity_root_view)
            ?: findViewById<View>(android.R.id.content)

        fun configureFramesHost(
            host: FloatingBottomNavigationHost?,
            renderScale: Float,
            refreshIntervalMs: Long,
            overlayAlpha: Float
        ) {
            host?.apply {
                setBackdropSource(backdropSource)
                captureSampleScale = renderScale
                minRefreshIntervalMs = refreshIntervalMs
                refreshOnGlobalLayoutEnabled = false
                overlayAlphaFraction = overlayAlpha
            }
        }

        findViewById<FloatingBottomNavigationHost?>(R.id.top_app_bar_host)?.apply {
            configureFramesHost(
                this,
                renderScale = 0.06f,
                refreshIntervalMs = 64L,
                overlayAlpha = 0.34f
            )
            blurStrengthMultiplier = 1.05f
            cornerRadiusMultiplier = 0f
            strokeAlphaFraction = 0.05f
            overlayColorOverride = resolveTopBarOverlayColor(this)
        }
        findViewById<FloatingBottomNavigationHost?>(R.id.bottom_navigation_host)?.apply {
            configureFramesHost(
                this,
                renderScale = 0.09f,
                refreshIntervalMs = 56L,
                overlayAlpha = 0.4f
            )
        }
        installTopAppBarInsetsHandler()
        bottomNavigation?.setItemVisible(dev.ralvirex.kuper.R.id.favorites, true)
        if (!wallpapersTabEnabled) {
            bottomNavigation?.setItemVisible(dev.ralvirex.kuper.R.id.wallpapers, false)
        }
        bottomNavigation?.setOnItemSelectedListener { item ->
            val changed = changeFragment(item.itemId)
            if (changed) {
                animateBottomNavigationItemPress(item.itemId)
                bottomNavigation?.post { refineBottomNavigationItemSpacing() }
            }
            // The back callback is enabled only when the fragment actually changed.
            enableOnBackPressedCallback(changed && isBackPressedCallbackEnabled)
            // Returning false keeps the previous item shown as selected.
            changed
        }
        bottomNavigation?.setOnItemReselectedListener { item ->
            animateBottomNavigationItemPress(item.itemId)
            bottomNavigation?.post { refineBottomNavigationItemSpacing() }
        }
        installSearchInsetsHandler()
        // Only a size change runs the pass again: the pass itself requests layouts, so running it
        // on every layout would never settle.
        bottomNavigation?.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) refineBottomNavigationItemSpacing()
        }
        bottomNavigation?.post { refineBottomNavigationItemSpacing() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val result = super.onCreateOptionsMenu(menu)
        val searchItem = menu.findItem(dev.ralvirex.frames.R.id.search)
        val searchView = searchItem?.actionView as? CleanSearchView
        // Wraps each search view only once. Without the identity check, every menu rebuild would
        // wrap the previous wrapper and run the callbacks several times.
        if (searchView != null && searchView !== wrappedSearchView) {
            wrappedSearchView = searchView
            // The previous callbacks are kept and still called inside the wrappers.
            val onExpand = searchView.onExpand
            searchView.onExpand = {
                searchOpen = true
                hideBottomNavigationForSearch()
                bindSearchRecyclerView((currentFragment as? BaseFramesFragment<*>)?.recyclerView)
                if (defaultSoftInputMode == null) {
                    // Recorded only once, so a second expand doesn't store ADJUST_NOTHING as the
                    // mode to restore.
                    defaultSoftInputMode = window.attributes.softInputMode
                }
                // The keyboard inset is applied as list padding instead of resizing the window
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                onExpand()
                requestSearchInsets()
            }
            val onCollapse = searchView.onCollapse
            searchView.onCollapse = {
                clearSearchImePadding()
                searchOpen = false
                showBottomNavigationForSearch(immediate = false)
                onCollapse()
                defaultSoftInputMode?.let { window.setSoftInputMode(it) }
                searchRecyclerView = null
                requestSearchInsets()
            }
        }
        return result
    }

    override fun onDestroy() {
        // The dialog is dismissed before the window goes away, so it isn't left attached to a
        // destroyed activity.
        whatsNewDialog?.dismiss()
        whatsNewDialog = null
        clearSearchImePadding()
        // Immediate, so no animation runs on a view that is being destroyed.
        showBottomNavigationForSearch(immediate = true)
        defaultSoftInputMode?.let { window.setSoftInputMode(it) }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == dev.ralvirex.frames.R.id.changelog) {
            showWhatsNewDialog()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun internalDoSearch(filter: String, byIntent: Boolean) {
        val currentFragment = currentFragment as? BaseFramesFragment<*>
        // The anchor is taken before the base search runs, because filtering replaces the list
        // contents. It is only taken for a blank query on a list that can scroll.
        val anchor = if (shouldPreserveSearchScroll(currentFragment, filter)) {
            captureScrollAnchor(currentFragment)
        } else {
            null
        }
        super.internalDoSearch(filter, byIntent)
        // Clearing the filter while search is open rebinds the shown list and re-applies keyboard
        // padding to it.
        if (searchOpen && !byIntent && filter.isBlank()) {
            bindSearchRecyclerView(currentFragment?.recyclerView)
            requestSearchInsets()
        }
        if (anchor != null) {
            restoreScrollAnchor(currentFragment, anchor)
        }
    }

    override fun internalOnPermissionsGranted(permission: String) {
        super.internalOnPermissionsGranted(permission)
        if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            (currentFragment as? ComponentsGalleryFragment)?.updateDeviceWallpaper()
        }
    }

    private fun bindSearchRecyclerView(recyclerView: RecyclerView?) {
        // The base padding is recorded only when a different list is bound. Re-binding the same
        // list would otherwise record padding that already includes the keyboard inset, and it
        // would grow on every pass.
        if (recyclerView == null || searchRecyclerView == recyclerView) return
        searchRecyclerView = recyclerView
        searchRecyclerBasePaddingBottom = recyclerView.paddingBottom
    }

    private fun shouldPreserveSearchScroll(
        currentFragment: BaseFramesFragment<*>?,
        query: String
    ): Boolean {
        val recyclerView = currentFragment?.recyclerView ?: return false
        return query.isBlank() &&
                (recyclerView.canScrollVertically(-1) || recyclerView.canScrollVertically(1))
    }

    // Shrinks the icon briefly, then springs it back with an overshoot
    private fun animateBottomNavigationItemPress(itemId: Int) {
        val itemView = findBottomNavigationItemView(itemId) ?: return
        // Falls back to scaling the whole item when it has no icon view.
        val iconView = itemView.findViewById<View?>(
            com.google.android.material.R.id.navigation_bar_item_icon_view
        ) ?: itemView
        iconView.animate().cancel()
        itemView.animate().cancel()
        val pressX = ObjectAnimator.ofFloat(iconView, View.SCALE_X, 1f, 0.72f)
        val pressY = ObjectAnimator.ofFloat(iconView, View.SCALE_Y, 1f, 0.72f)
        val releaseX = ObjectAnimator.ofFloat(iconView, View.SCALE_X, 0.72f, 1.12f, 1f)
        val releaseY = ObjectAnimator.ofFloat(iconView, View.SCALE_Y, 0.72f, 1.12f, 1f)
        val press = AnimatorSet().apply {
            playTogether(pressX, pressY)
            duration = 105L
        }
        val release = AnimatorSet().apply {
            playTogether(releaseX, releaseY)
            // After the 105 ms press, the release runs for 645 ms, overshooting past 1.12 before
            // settling at 1. That is 750 ms in total.
            duration = 645L
            interpolator = OvershootInterpolator(1.55f)
        }
        AnimatorSet().apply {
            playSequentially(press, release)
            start()
        }
    }

    private fun refineBottomNavigationItemSpacing() {
        // Guards against re-entry while a pass is running. The flag is cleared in finally so an
        // exception can't block later passes.
        if (isRefiningBottomNavigation) return
        val navigation = bottomNavigation ?: return
        isRefiningBottomNavigation = true
        try {
            val verticalPadding = resources.getDimensionPixelSize(R.dimen.bottom_navigation_item_vertical_padding)
            // Labels are turned off, so the per-item changes below centre icons only.
            navigation.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_UNLABELED
            navigation.itemGravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            navigation.itemPaddingTop = verticalPadding
            navigation.itemPaddingBottom = verticalPadding
            navigation.setPadding(
                navigation.paddingLeft,
                0,
                navigation.paddingRight,
                0
            )
            (navigation.getChildAt(0) as? ViewGroup)?.let { menuView ->
                for (index in 0 until menuView.childCount) {
                    val itemView = menuView.getChildAt(index) ?: continue
                    // Only padding that no earlier pass has scaled is scaled, so it doesn't shrink on
                    // every pass.
                    val scale = if (refinedBottomNavigationItemPadding[itemView] == itemView.paddingStart to itemView.paddingEnd) 1f else 0.8f
                    itemView.setPaddingRelative(
                        (itemView.paddingStart * scale).roundToInt(),
                        0,
                        (itemView.paddingEnd * scale).roundToInt(),
                        0
                    )
                    refinedBottomNavigationItemPadding[itemView] = itemView.paddingStart to itemView.paddingEnd
                    itemView.minimumHeight = 0
                    itemView.translationY = 0f
                    centerBottomNavigationItemContent(itemView)
                }
            }
        } finally {
            isRefiningBottomNavigation = false
        }
    }

    private fun centerBottomNavigationItemContent(itemView: View) {
        val content = itemView.findViewById<LinearLayout?>(
            com.google.android.material.R.id.navigation_bar_item_content_container
        ) ?: return

        (content.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
            params.gravity = Gravity.CENTER
            params.topMargin = 0
            params.bottomMargin = 0
            content.layoutParams = params
        }

        content.gravity = Gravity.CENTER
        content.minimumHeight = 0
        content.setPadding(0, 0, 0, 0)

        itemView.findViewById<View?>(
            com.google.android.material.R.id.navigation_bar_item_labels_group
        )?.let { labels ->
            labels.visibility = View.GONE
            labels.alpha = 0f
            labels.minimumHeight = 0
            labels.setPadding(0, 0, 0, 0)
            (labels.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                var changed = false
                if (params.width != 0) {
                    params.width = 0
                    changed = true
                }
                if (params.height != 0) {
                    params.height = 0
                    changed = true
                }
                if (params.topMargin != 0 || params.bottomMargin != 0) {
                    params.topMargin = 0
                    params.bottomMargin = 0
                    changed = true
                }
                // Layout params are reassigned only when a value changed. Assigning them requests
                // a new layout, which fires the layout change listener and runs this pass again.
                if (changed) {
                    labels.layoutParams = params
                }
            }
        }

        itemView.findViewById<View?>(
            com.google.android.material.R.id.navigation_bar_item_icon_container
        )?.let { icon ->
            (icon.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
                params.gravity = Gravity.CENTER
                params.topMargin = 0
                params.bottomMargin = 0
                icon.layoutParams = params
            }
        }

        itemView.findViewById<View?>(
            com.google.android.material.R.id.navigation_bar_item_inner_content_container
        )?.let { inner ->
            (inner.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
                params.gravity = Gravity.CENTER
                params.topMargin = 0
                params.bottomMargin = 0
                inner.layoutParams = params
            }
        }
    }

    private fun showWhatsNewDialog() {
        val changelog = readChangelogContent() ?: return
        val dialogView = View.inflate(this, R.layout.dialog_changelog, null)
        val root = dialogView.findViewById<FrameLayout>(R.id.dialog_changelog_root)
        val card = dialogView.findViewById<FloatingBottomNavigationHost>(R.id.dialog_changelog_card)
        val content = dialogView.findViewById<TextView>(R.id.changelog_content)
        content.text = buildChangelogBody(changelog)
        card.setBackdropSource(null)
        card.overlayAlphaFraction = 0.32f
        card.blurStrengthMultiplier = 1.28f
        card.cornerRadiusMultiplier = 1f
        card.strokeAlphaFraction = 0.08f
        // The card takes 84% of the screen width. For example, 1080 px gives 907 px.
        card.layoutParams = card.layoutParams.apply {
            width = (resources.displayMetrics.widthPixels * 0.84f).toInt()
        }
        // Matches the animators' start values, so the card doesn't show at full size before the
        // post runs.
        card.alpha = 0f
        card.scaleX = 0.94f
        card.scaleY = 0.94f
        // Only one dialog is kept, and this field always refers to the one on screen.
        whatsNewDialog?.dismiss()
        whatsNewDialog = Dialog(this, R.style.ThemeOverlay_MyApp_TransparentDialog).apply {
            setContentView(dialogView)
            setCanceledOnTouchOutside(false)
            window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                decorView.setBackgroundColor(Color.TRANSPARENT)
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                @Suppress("DEPRECATION")
                clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                )
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                setDimAmount(0f)
                setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
                )
                setGravity(Gravity.CENTER)
            }
            root?.setOnClickListener { dismiss() }
            // Consumes taps on the card so they don't reach the dismissing root
            card.setOnClickListener { }
            show()
            // Called after show(), and copies the activity's bar colours and icon tone onto the
            // dialog window.
            syncDialogWindowSystemBars(this)
            // Runs after the card is measured, so its size and screen position are valid for the
            // snapshot.
            card.post {
                val insetPx = calculateBackdropCaptureInsetPx(card.blurStrengthMultiplier)
                card.setBackdropSnapshot(captureDialogBackdropSnapshot(card, insetPx), insetPx)
                card.animate().cancel()
                val fadeIn = ObjectAnimator.ofFloat(card, View.ALPHA, 0f, 1f).apply {
                    duration = 240L
                    interpolator = DecelerateInterpolator()
                }
                val scaleX = ObjectAnimator.ofFloat(card, View.SCALE_X, 0.94f, 1.02f, 1f)
                val scaleY = ObjectAnimator.ofFloat(card, View.SCALE_Y, 0.94f, 1.02f, 1f)
                AnimatorSet().apply {
                    playTogether(fadeIn, scaleX, scaleY)
                    duration = 320L
                    interpolator = OvershootInterpolator(0.55f)
                    start()
                }
            }
        }
    }

    private fun syncDialogWindowSystemBars(dialog: Dialog) {
        val dialogWindow = dialog.window ?: return
        val activityWindow = window
        dialogWindow.statusBarColor = activityWindow.statusBarColor
        dialogWindow.navigationBarColor = activityWindow.navigationBarColor

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dialogWindow.isStatusBarContrastEnforced = activityWindow.isStatusBarContrastEnforced
            dialogWindow.isNavigationBarContrastEnforced = activityWindow.isNavigationBarContrastEnforced
        }

        val activityInsets = WindowInsetsControllerCompat(activityWindow, activityWindow.decorView)
        val dialogInsets = WindowInsetsControllerCompat(dialogWindow, dialogWindow.decorView)
        dialogInsets.isAppearanceLightStatusBars = activityInsets.isAppearanceLightStatusBars
        dialogInsets.isAppearanceLightNavigationBars = activityInsets.isAppearanceLightNavigationBars
    }

    private fun readChangelogContent(): ChangelogContent? {
        val parser: XmlResourceParser = resources.getXml(R.xml.changelog)
        val items = mutableListOf<String>()
        var versionTitle: String? = null
        // A parse error stops reading but keeps whatever was collected up to that point.
        runCatching {
            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "version" -> versionTitle = parser.getAttributeValue(null, "title")
                        "item" -> parser.getAttributeValue(null, "text")?.let { items.add(it) }
                    }
                }
                parser.next()
            }
        }
        parser.close()
        // With no title and no items there is nothing to show, so the menu action does nothing.
        return if (!versionTitle.isNullOrBlank() || items.isNotEmpty()) ChangelogContent(
            versionTitle,
            items
        ) else null
    }

    /**
     * For example, title "1.2" with items a and b gives "1.2", "- a" and "- b" on three lines.
     */
    private fun buildChangelogBody(changelog: ChangelogContent): String =
        buildList {
            changelog.versionTitle?.takeIf { it.isNotBlank() }?.let { add(it) }
            if (changelog.items.isNotEmpty()) {
                addAll(changelog.items.map { "- $it" })
            }
        }.joinToString(separator = "\n")

    private fun installTopAppBarInsetsHandler() {
        val topAppBarHost = findViewById<FloatingBottomNavigationHost?>(R.id.top_app_bar_host) ?: return
        ViewCompat.setOnApplyWindowInsetsListener(topAppBarHost) { view, insets ->
            val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // Pushes the bar's content below the status bar.
            view.updatePadding(top = statusBars.top)
            // Re-resolved on every inset pass so the overlay follows the current status bar
            // colour.
            topAppBarHost.overlayColorOverride = resolveTopBarOverlayColor(topAppBarHost)
            // Insets are returned unconsumed so child views still receive them.
            insets
        }
        ViewCompat.requestApplyInsets(topAppBarHost)
    }

    private fun installSearchInsetsHandler() {
        val rootView = findViewById<View?>(android.R.id.content) ?: return
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, windowInsets ->
            handleSearchInsets(windowInsets)
            // Not consumed here, so the rest of the hierarchy still gets the insets.
            windowInsets
        }
        requestSearchInsets()
    }

    private fun requestSearchInsets() {
        val contentView = findViewById<View?>(android.R.id.content) ?: return
        ViewCompat.requestApplyInsets(contentView)
    }

    private fun handleSearchInsets(insets: WindowInsetsCompat) {
        // Runs on every inset dispatch of the content view, so bar visibility is re-derived from
        // searchOpen even when nothing else changed.
        updateBottomNavigationVisibilityForSearch(searchOpen)

        val recyclerView = searchRecyclerView ?: return
        val imeBottom = if (searchOpen && insets.isVisible(WindowInsetsCompat.Type.ime())) {
            insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        } else {
            0
        }
        // Bottom padding is the padding recorded at bind time plus the keyboard height. For
        // example, 24 plus 800 gives 824. With the keyboard hidden or search closed it drops back
        // to the recorded value.
        val bottomPadding = searchRecyclerBasePaddingBottom + imeBottom
        recyclerView.setPadding(
            recyclerView.paddingLeft,
            recyclerView.paddingTop,
            recyclerView.paddingRight,
            bottomPadding
        )
    }

    private fun clearSearchImePadding() {
        searchRecyclerView?.setPadding(
            searchRecyclerView?.paddingLeft ?: 0,
            searchRecyclerView?.paddingTop ?: 0,
            searchRecyclerView?.paddingRight ?: 0,
            searchRecyclerBasePaddingBottom
        )
        // Reset after restoring, so a later bind records fresh padding instead of reusing this
        // list's value.
        searchRecyclerBasePaddingBottom = 0
    }

    private fun hideBottomNavigationForSearch() {
        val host = findViewById<FloatingBottomNavigationHost?>(R.id.bottom_navigation_host) ?: return
        if (isBottomNavigationHiddenForSearch) return

        isBottomNavigationHiddenForSearch = true
        host.animate().cancel()
        host.isClickable = false
        host.isFocusable = false
        host.animate()
            .alpha(0f)
            .translationY(host.height.coerceAtLeast(1) * 0.45f)
            .setDuration(220L)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                // If the bar was shown again before the fade finished, the flag is false and the
                // bar is not made invisible.
                if (isBottomNavigationHiddenForSearch) {
                    host.visibility = View.INVISIBLE
                }
            }
            .start()
    }

    private fun showBottomNavigationForSearch(immediate: Boolean) {
        val host = findViewById<FloatingBottomNavigationHost?>(R.id.bottom_navigation_host) ?: return

        // The flag is cleared first so a pending hide end action leaves the bar visible.
        isBottomNavigationHiddenForSearch = false
        host.animate().cancel()
        host.isVisible = true
        host.isClickable = true
        host.isFocusable = true

        if (immediate) {
            host.alpha = 1f
            host.translationY = 0f
            return
        }

        // Skips the animation when the bar is already fully shown, for example alpha 1 and no
        // translation.
        if (host.alpha < 0.99f || host.translationY != 0f) {
            host.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(260L)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
    }

    private fun updateBottomNavigationVisibilityForSearch(isSearchOpen: Boolean) {
        // An open search hides the bar and a closed one shows it. The call returns early when the
        // hidden flag already matches, so repeated inset passes don't restart the fade animation.
        if (isSearchOpen == isBottomNavigationHiddenForSearch) return
        if (isSearchOpen) {
            hideBottomNavigationForSearch()
        } else {
            showBottomNavigationForSearch(immediate = false)
        }
    }

    private fun captureScrollAnchor(currentFragment: BaseFramesFragment<*>?): ScrollAnchor? {
        val recyclerView = currentFragment?.recyclerView ?: return null
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return null
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        // Returned for an empty list, so nothing is restored.
        if (firstVisible == RecyclerView.NO_POSITION) return null
        val firstVisibleView = layoutManager.findViewByPosition(firstVisible)
        // Offset of the first visible item below the top padding. For example, an item top of 40
        // with padding 16 gives 24. A missing view counts as 0.
        val topOffset = (firstVisibleView?.top ?: recyclerView.paddingTop) - recyclerView.paddingTop
        return ScrollAnchor(firstVisible, topOffset)
    }

    private fun restoreScrollAnchor(
        currentFragment: BaseFramesFragment<*>?,
        anchor: ScrollAnchor
    ) {
        val fragment = currentFragment ?: return
        // Posted so the scroll is restored after the list has taken the filtered data. The list is
        // read again inside the post because the fragment's view may have changed by then.
        fragment.recyclerView?.post {
            val recyclerView = fragment.recyclerView ?: return@post
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                ?: return@post
            recyclerView.stopScroll()
            layoutManager.scrollToPositionWithOffset(anchor.position, anchor.offset)
        }
    }

    private fun findBottomNavigationItemView(itemId: Int): View? {
        val menuView = bottomNavigation?.getChildAt(0) as? ViewGroup ?: return null
        for (index in 0 until menuView.childCount) {
            val child = menuView.getChildAt(index) ?: continue
            if (child.id == itemId) return child
        }
        return null
    }

    private fun resolveTopBarOverlayColor(view: View): Int {
        // A fully transparent status bar colour falls back to the theme surface colour, or black
        // if that attribute is missing.
        val statusBarColor = window.statusBarColor
            .takeIf { Color.alpha(it) > 0 }
        return statusBarColor ?: MaterialColors.getColor(
            view.context,
            com.google.android.material.R.attr.colorSurface,
            Color.BLACK
        )
    }

    private fun captureDialogBackdropSnapshot(target: View, outsetPx: Int): Bitmap? {
        val contentView = findViewById<View>(android.R.id.content) ?: return null
        // An unmeasured card yields no snapshot. This is why the capture below is posted until
        // after the dialog is laid out.
        if (target.width <= 0 || target.height <= 0) {
            return null
        }

        // The capture area grows by the outset on every side. For example, a 300×200 card with a
        // 20 px outset gives 340×240, which the 0.16 scale turns into a 54×38 bitmap.
        val targetWidth = target.width + outsetPx * 2
        val targetHeight = target.height + outsetPx * 2
        val scale = 0.16f
        val bitmapWidth = (targetWidth * scale).roundToInt().coerceAtLeast(1)
        val bitmapHeight = (targetHeight * scale).roundToInt().coerceAtLeast(1)

        // A failed allocation yields no snapshot instead of a crash.
        val bitmap = runCatching {
            Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        }.getOrNull() ?: return null

        val surface = Canvas(bitmap)
        // Filled first so transparent parts of the content don't leave empty pixels in the
        // snapshot.
        surface.drawColor(resolveBackdropBaseColor(target))

        val targetLocation = IntArray(2)
        val contentLocation = IntArray(2)
        target.getLocationOnScreen(targetLocation)
        contentView.getLocationOnScreen(contentLocation)

        // The scale is applied before the translate, so the translate is in full-size pixels. It
        // places the card's top-left corner, minus the outset, at the bitmap origin.
        surface.scale(bitmapWidth / targetWidth.toFloat(), bitmapHeight / targetHeight.toFloat())
        surface.translate(
            (contentLocation[0] - targetLocation[0] + outsetPx).toFloat(),
            (contentLocation[1] - targetLocation[1] + outsetPx).toFloat()
        )
        contentView.draw(surface)
        return bitmap
    }

    private fun resolveBackdropBaseColor(view: View): Int =
        MaterialColors.getColor(
            view.context,
            android.R.attr.colorBackground,
            Color.BLACK
        )

    private fun calculateBackdropCaptureInsetPx(blurStrengthMultiplier: Float): Int {
        val blurRadiusPx =
            resources.getDimension(R.dimen.bottom_navigation_blur_radius) * blurStrengthMultiplier.coerceAtLeast(1f)
        return blurRadiusPx.roundToInt()
    }

    data class ChangelogContent(val versionTitle: String?, val items: List<String>)

    data class ScrollAnchor(val position: Int, val offset: Int)
}
