/*
 * Fetches text from a portal over HTTP or HTTPS, following redirects by hand, decoding gzip bodies
 * and letting another thread cancel a blocked request. Both get overloads end in read, which makes
 * each request and hands the decoded UTF-8 reader to the caller's lambda. A request's connection
 * sits in active only while it waits for the status code and while the lambda reads the body, so
 * abort can disconnect only a request that is actually in progress.
 */
package org.jallero.player.catalog

import java.io.Reader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream

object PortalHttp : PortalNet {
    /**
     * Keyed by the thread making the request, so abort(t) finds that thread's current connection.
     */
    private val active = ConcurrentHashMap<Thread, HttpURLConnection>()

    fun abort(t: Thread) {
        // Disconnect off the caller's thread, and only if the same
        // connection is still in flight for that thread.
        val c = active[t] ?: return
        Thread({ if (active[t] === c) runCatching { c.disconnect() } }, "portal-abort")
            .apply { isDaemon = true }.start()
    }

    override fun get(
        url: String,
        headers: Map<String, String>,
        timeoutMs: Int,
    ): String = get(url, headers, timeoutMs, 15_000)

    override fun get(
        url: String,
        headers: Map<String, String>,
        timeoutMs: Int,
        connectMs: Int,
    ): String = read(url, headers, timeoutMs, connectMs) { it.readText() }

    override fun <T> read(
        url: String,
        headers: Map<String, String>,
        timeoutMs: Int,
        connectMs: Int,
        use: (Reader) -> T,
    ): T {
        var u = url
        // Six passes allow the first request plus five redirects; a sixth redirect ends the loop
        // and throws.
        for (i in 0..5) {
            val target = URL(u)
            // Checked on every pass, so a redirect can never lead to a scheme other than http or
            // https.
            if (target.protocol != "http" && target.protocol != "https") {
                throw SyncError("The portal sent the app to an address that isn't a web link.")
            }
            val c = target.openConnection() as HttpURLConnection
            // Following redirects here instead means every hop gets the scheme check and the same
            // headers, and the number of hops stays bounded.
            c.instanceFollowRedirects = false
            c.connectTimeout = connectMs
            c.readTimeout = timeoutMs
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            // Set after the caller's headers, so it replaces any Accept-Encoding the caller
            // passed.
            c.setRequestProperty("Accept-Encoding", "gzip")
            active[Thread.currentThread()] = c
            val code = try {
                c.responseCode
            } finally {
                active.remove(Thread.currentThread())
            }
            if (code in 300..399) {
                val redirect = c.getHeaderField("Location")
                c.disconnect()
                if (redirect.isNullOrBlank()) {
                    throw SyncError("The portal sent a broken redirect.")
                }
                u = URL(URL(u), redirect).toString()
                continue
            }
            if (code !in 200..299) {
                c.disconnect()
                throw HttpStatus(code)
            }
            val body = if ("gzip".equals(c.contentEncoding, true)) {
                GZIPInputStream(c.inputStream, 65_536)
            } else {
                c.inputStream
            }
            active[Thread.currentThread()] = c
            return try {
                body.bufferedReader(Charsets.UTF_8).use(use)
            } catch (e: Throwable) {
                c.disconnect()
                throw e
            } finally {
                active.remove(Thread.currentThread())
            }
        }
        throw SyncError("The portal redirected too many times.")
    }
}
