/*
 * Background worker that downloads an image into an app-named folder under the public Pictures
 * directory and returns the file's absolute path as output. buildRequest wraps a non-blank url
 * into a one-time request. doWork fetches, creates the folder, writes, asks the media scanner to
 * index the file, and turns any exception into failure.
 */
package dev.ralvirex.frames.data.workers

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import dev.ralvirex.frames.R
import dev.ralvirex.frames.data.readUrl
import java.io.File

/**
 * Saves the image at the input "url" into the pictures folder; the output "path" is the file.
 */
class WallpaperDownloader(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * getExternalStoragePublicDirectory is deprecated from API 29, hence the suppression.
     */
    @Suppress("DEPRECATION")
    override suspend fun doWork(): Result {
        val url = inputData.getString("url") ?: return Result.failure()
        return runCatching {
            val bytes = readUrl(url)
            val folder = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                applicationContext.getString(R.string.app_name)
            )
            // mkdirs returns false when the folder already exists, so its result is not checked; a
            // real failure surfaces as an exception on the write.
            folder.mkdirs()
            // The name is the last path segment with the query dropped: a url ending in
            // /img/b.png?w=1 gives b.png, one ending in / gives wallpaper.jpg, and writeBytes
            // replaces any earlier file of that name.
            val file = File(folder, url.substringBefore('?').substringAfterLast('/').ifBlank { "wallpaper.jpg" })
            file.writeBytes(bytes)
            // Runs without a callback, so the worker succeeds without waiting for indexing to
            // finish.
            MediaScannerConnection.scanFile(applicationContext, arrayOf(file.absolutePath), null, null)
            Result.success(workDataOf("path" to file.absolutePath))
        }.getOrElse { Result.failure() }
    }

    companion object {
        fun buildRequest(url: String?): OneTimeWorkRequest? {
            if (url.isNullOrBlank()) return null
            return OneTimeWorkRequestBuilder<WallpaperDownloader>().setInputData(workDataOf("url" to url)).build()
        }
    }
}
