/*
 * Wallpaper viewer that replaces the base download, apply and details actions with its own flows.
 * Download and apply each enqueue a WorkManager request and show a status pill tinted from the
 * wallpaper's palette. They then observe that work's LiveData to finish, to hide the pill or to
 * show an error. Download first waits for the storage permission callback, holding the wallpaper
 * in pendingDownloadWallpaper. A busy flag and a tracked work id for each flow block a second
 * request of the same kind until an observer or a cancel clears them. Favorites are turned off on
 * this screen.
 */
package dev.ralvirex.kuper.app

import android.Manifest
import android.graphics.Color
import android.widget.ImageView
import android.widget.Toast
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.palette.graphics.Palette
import androidx.work.WorkInfo
import androidx.work.WorkManager
import dev.ralvirex.frames.data.models.Wallpaper
import dev.ralvirex.frames.data.workers.WallpaperApplier
import dev.ralvirex.frames.data.workers.WallpaperDownloader
import dev.ralvirex.frames.extensions.context.resolveColor
import dev.ralvirex.frames.ui.activities.ViewerActivity
import java.lang.ref.WeakReference
import java.util.UUID

class CustomViewerActivity : ViewerActivity() {
    /**
     * Id of the running apply work. Its observer ignores updates for any other id, and
     * cancelCustomApplyWork clears it.
     */
    private var currentApplyWorkId: UUID? = null
    private var currentDownloadWorkId: UUID? = null
    /**
     * Wallpaper held between the download tap and the storage permission grant. It is cleared when
     * the download starts, fails to build, ends or is cancelled.
     */
    private var pendingDownloadWallpaper: Wallpaper? = null
    /**
     * Busy flags, one per flow. Each is set when its work is enqueued and reset only by the cancel
     * and clear helpers or the observers, so taps made in between are ignored.
     */
    private var isApplyingWallpaper: Boolean = false
    private var isSavingWallpaper: Boolean = false

    private val customWorkManager: WorkManager by lazy { WorkManager.getInstance(this) }
    /**
     * Created on first use without locking, so it expects main-thread access. It looks up the
     * content root at that moment and asks for the bottom navigation later, through the lambda.
     */
    private val statusPillController: WallpaperStatusPillController by lazy(LazyThreadSafetyMode.NONE) {
        WallpaperStatusPillController(rootView = findViewById(android.R.id.content)) {
            getBottomNavigation()
        }
    }

    override fun shouldLoadFavorites(): Boolean = false

    override fun canModifyFavorites(): Boolean = false

    override fun canShowFavoritesButton(): Boolean = false

    /**
     * A null wallpaper returns false without reaching super. Download, apply and details start
     * their own flows and return false, and any other id goes to the base class.
     */
    override fun handleNavigationItemSelected(itemId: Int, wallpaper: Wallpaper?): Boolean {
        if (wallpaper == null) return false
        if (itemId == dev.ralvirex.frames.R.id.download) {
            requestWallpaperDownload(wallpaper)
            return false
        }
        if (itemId == dev.ralvirex.frames.R.id.apply) {
            SetWallpaperBottomSheet().apply {
                // The sheet reports an option index, which startApplyWithCustomPrompt accepts only
                // when it is 0, 1 or 2.
                onOptionSelected = { option -> startApplyWithCustomPrompt(wallpaper, option) }
                show(this@CustomViewerActivity, "set_wallpaper_bottom_sheet")
            }
            return false
        }
        if (itemId == dev.ralvirex.frames.R.id.details) {
            WallpaperInfoBottomSheet().apply {
                setWallpaper(wallpaper)
                // Palette colours are computed at tap time from the image currently shown, so the
                // list is empty if the image has no drawable yet.
                setPaletteColors(currentPaletteColors())
                show(this@CustomViewerActivity, "wallpaper_info_bottom_sheet")
            }
            return false
        }
        return super.handleNavigationItemSelected(itemId, wallpaper)
    }

    override fun internalOnPermissionsGranted(permission: String) {
        // This method handles only a storage grant that arrives while a download is pending. The
        // pending value is cleared before the download starts, so a repeated grant finds nothing
        // to start. Every other grant goes to the base class.
        if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            pendingDownloadWallpaper?.let {
                pendingDownloadWallpaper = null
                startDownloadWithCustomPrompt(it)
                return
            }
        }
        super.internalOnPermissionsGranted(permission)
    }

    /**
     * Both works are cancelled before super.onDestroy and the pill is hidden afterwards. The
     * observers are bound to this activity's lifecycle, so LiveData removes them on destroy.
     */
    override fun onDestroy() {
        pendingDownloadWallpaper = null
        cancelCustomDownloadWork()
        cancelCustomApplyWork()
        super.onDestroy()
        statusPillController.hideNow()
    }

    private fun requestWallpaperDownload(wallpaper: Wallpaper) {
        // Ignored while a download is running. Otherwise the flow continues when
        // internalOnPermissionsGranted is called with the storage permission.
        if (isSavingWallpaper) return
        pendingDownloadWallpaper = wallpaper
        requestStoragePermission()
    }

    private fun startDownloadWithCustomPrompt(wallpaper: Wallpaper) {
        if (isSavingWallpaper) return
        val request = WallpaperDownloader.buildRequest(wallpaper.url)
        // A null request drops the pending wallpaper and shows an error without setting the busy
        // flag, so the user can try again.
        if (request == null) {
            pendingDownloadWallpaper = null
            showUnexpectedErrorToast()
            return
        }
        isSavingWallpaper = true
        val accentColor = currentPromptColor()
        cancelCustomDownloadWork()
        // The id is recorded before enqueueing, so the observer's first update for this work
        // matches it instead of being adopted or ignored.
        currentDownloadWorkId = request.id
        statusPillController.showSaving(accentColor)
        customWorkManager.enqueue(request)
        // LiveData for this single work id. The observer keeps it so it can unregister itself if
        // the activity has been collected.
        val workInfoLiveData = customWorkManager.getWorkInfoByIdLiveData(request.id)
        workInfoLiveData.observe(
            this,
            DownloadWallpaperObserver(workInfoLiveData, this, accentColor)
        )
    }

    private fun startApplyWithCustomPrompt(
        wallpaper: Wallpaper,
        type: Int
    ) {
        // Only option indexes 0, 1 and 2 are accepted. Other indexes, and taps while an apply is
        // running, do nothing.
        if (type < 0 || type >= 3) return
        if (isApplyingWallpaper) return

        val request = WallpaperApplier.buildRequest(wallpaper.url, type)
        // A null request only shows an error. isApplyingWallpaper is still false, so another
        // attempt is allowed.
        if (request == null) {
            showUnexpectedErrorToast()
            return
        }

        // Same order as download: mark busy, take the accent colour, cancel any older work, record
        // the new id, then show the pill and enqueue.
        isApplyingWallpaper = true
        val accentColor = currentPromptColor()
        cancelCustomApplyWork()
        currentApplyWorkId = request.id
        statusPillController.showSettingUp(accentColor)
        customWorkManager.enqueue(request)
        val workInfoLiveData = customWorkManager.getWorkInfoByIdLiveData(request.id)
        workInfoLiveData.observe(
            this,
            ApplyWallpaperObserver(
                workInfoLiveData,
                this,
                accentColor
            )
        )
    }

    /**
     * Uses the most common palette colour if there is one. Otherwise it uses resolveColor for
     * colorPrimaryContainer, passing as the second argument resolveColor for colorSurface, which
     * in turn is passed a fixed hex colour.
     */
    private fun currentPromptColor(): Int {
        return currentPaletteColors().firstOrNull()
            ?: resolveColor(
                com.google.android.material.R.attr.colorPrimaryContainer,
                resolveColor(com.google.android.material.R.attr.colorSurface, Color.parseColor("#4C7680"))
            )
    }

    private fun currentPaletteColors(): List<Int> {
        // Returns an empty list when the wallpaper view or its drawable is missing, or when
        // toBitmap throws, as it does for a drawable with no intrinsic size.
        val drawable = findViewById<ImageView>(dev.ralvirex.frames.R.id.wallpaper)?.drawable ?: return emptyList()
        val bitmap = runCatching { drawable.toBitmap() }.getOrNull() ?: return emptyList()
        // Palette runs synchronously here with at most 8 colours. Swatches are sorted by pixel
        // count, repeats of the same RGB keep only the first, and at most 6 remain, so the first
        // entry is the dominant colour.
        return Palette.Builder(bitmap)
            .maximumColorCount(8)
            .generate()
            .swatches
            .sortedByDescending { it.population }
            .map { it.rgb }
            .distinct()
            .take(6)
    }

    private fun cancelCustomApplyWork() {
        // WorkManager errors are swallowed and the id is cleared either way. Unlike the download
        // variant, this leaves isApplyingWallpaper for the caller to reset.
        currentApplyWorkId?.let {
            try {
                customWorkManager.cancelWorkById(it)
                customWorkManager.pruneWork()
            } catch (_: Exception) {
                // no-op
            }
        }
        currentApplyWorkId = null
    }

    private fun cancelCustomDownloadWork() {
        // Returns early when no download is tracked, so the busy flag and the pending wallpaper
        // are reset only when an id exists.
        val downloadWorkId = currentDownloadWorkId ?: return
        try {
            customWorkManager.cancelWorkById(downloadWorkId)
            customWorkManager.pruneWork()
        } catch (_: Exception) {
            // no-op
        }
        isSavingWallpaper = false
        currentDownloadWorkId = null
        pendingDownloadWallpaper = null
    }

    private fun clearCustomDownloadWork() {
        // Called after the download has ended, so it only prunes finished work records instead of
        // cancelling. It then resets the download state the same way the cancel does.
        try {
            customWorkManager.pruneWork()
        } catch (_: Exception) {
            // no-op
        }
        isSavingWallpaper = false
        currentDownloadWorkId = null
        pendingDownloadWallpaper = null
    }

    private fun showUnexpectedErrorToast() {
        Toast.makeText(
            this,
            dev.ralvirex.frames.R.string.unexpected_error_occurred,
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Watches one apply work item through a weak reference, so a finished activity is not kept
     * alive. statusPillCompleted makes showDone run once even if SUCCEEDED is delivered again.
     */
    private class ApplyWallpaperObserver(
        private val trackedLiveData: LiveData<WorkInfo?>,
        activity: CustomViewerActivity,
        private val accentColor: Int
    ) : Observer<WorkInfo?> {
        private var statusPillCompleted = false
        private val activity: WeakReference<CustomViewerActivity> = WeakReference(activity)

        override fun onChanged(value: WorkInfo?) {
            // If the activity has been collected, the observer unregisters itself and drops the
            // update.
            val wallpaperActivity = activity.get() ?: run {
                trackedLiveData.removeObserver(this)
                return
            }
            // With no tracked id, the update's id is adopted. After cleanup clears the id, a later
            // update adopts its own id again, which is why a repeated SUCCEEDED takes the else
            // branch and only repeats the cleanup.
            if (wallpaperActivity.currentApplyWorkId == null) {
                wallpaperActivity.currentApplyWorkId = value?.id
            }
            // Updates for a different id are ignored, as is a null WorkInfo while an id is
            // tracked.
            if (value?.id != wallpaperActivity.currentApplyWorkId) return

            // ENQUEUED, RUNNING, BLOCKED and a null state fall to else and change nothing, so the
            // setting-up pill stays visible.
            when (value?.state) {
                WorkInfo.State.SUCCEEDED -> {
                    if (!statusPillCompleted) {
                        statusPillCompleted = true
                        // Cleanup runs only when showDone invokes this callback. Until then the
                        // busy flag stays set and new apply taps are ignored.
                        wallpaperActivity.statusPillController.showDone(accentColor) {
                            wallpaperActivity.cancelCustomApplyWork()
                            wallpaperActivity.isApplyingWallpaper = false
                            wallpaperActivity.customWorkManager.pruneWork()
                        }
                    } else {
                        wallpaperActivity.cancelCustomApplyWork()
                        wallpaperActivity.isApplyingWallpaper = false
                        wallpaperActivity.customWorkManager.pruneWork()
                    }
                }
                // Failure hides the pill at once, clears the state and shows the generic error
                // toast. Cancellation below does the same without the toast.
                WorkInfo.State.FAILED -> {
                    wallpaperActivity.statusPillController.hideNow()
                    wallpaperActivity.cancelCustomApplyWork()
                    wallpaperActivity.isApplyingWallpaper = false
                    wallpaperActivity.customWorkManager.pruneWork()
                    wallpaperActivity.showUnexpectedErrorToast()
                }
                WorkInfo.State.CANCELLED -> {
                    wallpaperActivity.statusPillController.hideNow()
                    wallpaperActivity.cancelCustomApplyWork()
                    wallpaperActivity.isApplyingWallpaper = false
                }
                else -> Unit
            }
        }
    }

    /**
     * Same flow as ApplyWallpaperObserver but for the download work. Every end state cleans up
     * through clearCustomDownloadWork, which prunes finished work instead of cancelling it.
     */
    private class DownloadWallpaperObserver(
        private val trackedLiveData: LiveData<WorkInfo?>,
        activity: CustomViewerActivity,
        private val accentColor: Int
    ) : Observer<WorkInfo?> {
        private var statusPillCompleted = false
        private val activity: WeakReference<CustomViewerActivity> = WeakReference(activity)

        override fun onChanged(value: WorkInfo?) {
            val wallpaperActivity = activity.get() ?: run {
                trackedLiveData.removeObserver(this)
                return
            }
            // Id adoption and filtering work as in the apply observer, using the download id.
            if (wallpaperActivity.currentDownloadWorkId == null) {
                wallpaperActivity.currentDownloadWorkId = value?.id
            }
            if (value?.id != wallpaperActivity.currentDownloadWorkId) return

            when (value?.state) {
                WorkInfo.State.SUCCEEDED -> {
                    if (!statusPillCompleted) {
                        statusPillCompleted = true
                        wallpaperActivity.statusPillController.showDone(accentColor) {
                            wallpaperActivity.clearCustomDownloadWork()
                        }
                    } else {
                        wallpaperActivity.clearCustomDownloadWork()
                    }
                }
                // As for apply, failure adds the error toast, while cancellation only hides the
                // pill and resets the state.
                WorkInfo.State.FAILED -> {
                    wallpaperActivity.statusPillController.hideNow()
                    wallpaperActivity.clearCustomDownloadWork()
                    wallpaperActivity.showUnexpectedErrorToast()
                }
                WorkInfo.State.CANCELLED -> {
                    wallpaperActivity.statusPillController.hideNow()
                    wallpaperActivity.clearCustomDownloadWork()
                }
                else -> Unit
            }
        }
    }
}
