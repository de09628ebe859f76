/*
 * Fetches a URL with a blocking GET and returns the whole body in memory, or throws an IOException
 * for a status outside 200..299.
 */
package dev.ralvirex.frames.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reads the whole body; a response outside 2xx throws.
 */
internal fun readUrl(url: String): ByteArray {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} for $url")
        return connection.inputStream.use { it.readBytes() }
    } finally {
        // Runs on success and after the status exception alike, so the connection is released
        // either way.
        connection.disconnect()
    }
}
