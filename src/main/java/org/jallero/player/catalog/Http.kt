/*
 * Fetches a URL over HttpURLConnection and follows redirects by hand, so every hop carries the UA
 * and gzip is handled here. sized returns the raw body with its length and gzip flag, stream
 * unwraps gzip, and open wraps that in a UTF-8 reader. custom is volatile, so a change from
 * settings is seen by the next request.
 */
package org.jallero.player.catalog

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import org.jallero.player.LoginNet

/**
 * [Net] on the platform's own HTTP stack.
 *
 * The user agent is replaceable ([custom]).
 */
object Http : Net {

    const val DEFAULT_UA = "FlexPlayer/1 (Android)"

    /** Replaced by settings; empty = [DEFAULT_UA]. */
    @Volatile var custom: String = ""

    val UA: String get() = custom.ifEmpty { DEFAULT_UA }

    override fun open(url: String, timeoutMs: Int): BufferedReader =
        BufferedReader(InputStreamReader(stream(url, timeoutMs), Charsets.UTF_8), 64 * 1024)

    fun stream(url: String, timeoutMs: Int): InputStream {
        val s = sized(url, timeoutMs)
        // A gzip body is unwrapped with a 64 KiB buffer; otherwise the connection's stream is
        // returned as is.
        return if (s.gzip) GZIPInputStream(s.raw, 64 * 1024) else s.raw
    }

    fun sized(url: String, timeoutMs: Int): Sized {
        // Follow redirects by hand, one hop at a time, sending the UA every time; at most
        // six requests in all.
        var current = url
        repeat(6) {
            val u = URL(current)
            // Only web links are followed.
            if (u.protocol != "http" && u.protocol != "https")
                throw SyncError("The server sent the app to an address that isn't a web link.")
            val c = u.openConnection() as HttpURLConnection
            c.instanceFollowRedirects = false
            c.connectTimeout = 15_000
            c.readTimeout = timeoutMs
            c.setRequestProperty("User-Agent", UA)
            c.setRequestProperty("Accept-Encoding", "gzip")   // set by hand: setting it here tells the stack not to decompress for us
            // Reading responseCode sends the request and waits for the status line, within the
            // connect and read timeouts set above.
            val code = c.responseCode
            // Any 3xx status is taken as a redirect, and the connection is closed before the next
            // hop is tried.
            if (code in 300..399) {
                val loc = c.getHeaderField("Location")
                c.disconnect()
                if (loc.isNullOrBlank()) throw SyncError("The server sent a broken redirect.")
                current = URL(u, loc).toString()              // a relative Location is still that host's
                return@repeat
            }
            // A non-2xx status closes the connection and raises HttpStatus carrying the code.
            if (code !in 200..299) { c.disconnect(); throw HttpStatus(code) }
            // contentLengthLong is -1 when absent, which is the value we treat as unknown.
            return Sized(c.inputStream, c.contentLengthLong,
                "gzip".equals(c.contentEncoding, ignoreCase = true))
        }
        // Reached only when all six requests answered with a redirect.
        throw SyncError(LoginNet.REDIRECTS)
    }

    /** A response body with its declared length and whether it is gzip-encoded. */
    class Sized(val raw: InputStream, val length: Long, val gzip: Boolean)
}
