/*
 * Background worker that downloads an image and sets it as the home, lock or both wallpapers.
 * buildRequest builds the one-time request with the url and type inputs and returns null for
 * invalid input, and doWork checks the same inputs again before it fetches, decodes and applies.
 * Every error is reported as failure.
 */
package dev.ralvirex.frames.data.workers

import android.app.WallpaperManager
import android.content.Context
import android.graphics.BitmapFactory
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import dev.ralvirex.frames.data.readUrl

/**
 * Sets the image at the input "url" as the wallpaper of the input "type": 0 home, 1 lock, 2 both.
 */
class WallpaperApplier(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val url = inputData.getString("url") ?: return Result.failure()
        val type = inputData.getInt("type", -1)
        if (type !in 0..2) return Result.failure()
        return runCatching {
            val bytes = readUrl(url)
            // decodeByteArray returns null for bytes it cannot decode; because runCatching is
            // inline, this return leaves doWork directly.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return Result.failure()
            val manager = WallpaperManager.getInstance(applicationContext)
            // Type 2 combines both flags, so one setBitmap call updates home and lock together.
            val flags = when (type) {
                0 -> WallpaperManager.FLAG_SYSTEM
                1 -> WallpaperManager.FLAG_LOCK
                else -> WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK
            }
            // A null crop hint uses the whole bitmap, and true allows the wallpaper to be backed
            // up.
            manager.setBitmap(bitmap, null, true, flags)
            Result.success()
        }.getOrElse { Result.failure() }
    }

    companion object {
        fun buildRequest(url: String?, type: Int): OneTimeWorkRequest? {
            if (url.isNullOrBlank() || type !in 0..2) return null
            return OneTimeWorkRequestBuilder<WallpaperApplier>()
                .setInputData(workDataOf("url" to url, "type" to type))
                .build()
        }
    }
}
