/*
 * fetches a url with GET and returns the body text, following redirects by hand. each loop pass
 * spends one unit of the caller's budget and opens a connection. on a 3xx it resolves Location
 * against the current address and goes round again. a 2xx ends the loop and the body is read;
 * anything else throws HttpStatus. connect and response failures come out as NetError tagged with
 * the phase, and every path disconnects the connection it opened.
 */
package org.jallero.player

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.jallero.player.catalog.Http
import org.jallero.player.catalog.HttpStatus
import org.jallero.player.catalog.SyncError

// GET transport with typed connect/read failures and a manual redirect cap.
// error messages never carry the URL.
object LoginNet {

    // budget caps the total requests, MAX_REDIRECTS the redirect hops per call.
    fun fetch(
        url: String,
        budget: Budget,
        timeoutMs: Int = 15_000,
    ): String {
        var u = url
        var redirects = 0
        var c: HttpURLConnection
        var code: Int
        while (true) {
            // with the default budget of 3 and MAX_REDIRECTS 2, a redirect chain fails on the
            // third 3xx at the hop cap; a budget already spent by earlier calls fails here before
            // any request.
            if (budget.left <= 0) throw SyncError(REDIRECTS)
            budget.left--
            val conn = URL(u)
            // only web links (http or https) are followed
            if (conn.protocol != "http" && conn.protocol != "https") {
                throw SyncError("The server sent the app to an address that isn't a web link.")
            }
            c = conn.openConnection() as HttpURLConnection
            c.instanceFollowRedirects = false
            // the connect timeout stays fixed; timeoutMs only governs reads.
            c.connectTimeout = 15_000
            c.readTimeout = timeoutMs
            c.useCaches = false
            c.setRequestProperty("User-Agent", Http.UA)
            // connect and read are split so the caller can tell "won't connect"
            // from "cut off".
            try {
                c.connect()
            } catch (e: IOException) {
                c.disconnect()
                throw NetError(Phase.CONNECT, e)
            }

            try {
                // responseCode sends the request and reads the status line, so a failure here
                // counts as READ.
                code = c.responseCode
            } catch (e: IOException) {
                c.disconnect()
                throw NetError(Phase.READ, e)
            }

            if (code in 300..399) {
                val loc = c.getHeaderField("Location")
                c.disconnect()
                if (loc.isNullOrBlank()) throw SyncError("The server sent a broken redirect.")
                // hop cap (never walk a redirect chain forever)
                if (++redirects > MAX_REDIRECTS) throw SyncError(REDIRECTS)
                u = URL(URL(u), loc).toString()
                continue
            }
            break
        }
        if (code !in 200..299) {
            c.disconnect()
            throw HttpStatus(code)
        }
        // the whole body read is guarded: readText can throw mid-body
        // and must surface as a read failure.
        try {
            return c.inputStream.bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            throw NetError(Phase.READ, e)
        } finally {
            c.disconnect()
        }
    }

    const val REDIRECTS = "The server redirected too many times."
    const val MAX_REDIRECTS = 2

    enum class Phase { CONNECT, READ }

    // failure type that carries which phase died
    class NetError(val phase: Phase, cause: IOException) :
        IOException(phase.name, cause)

    // caller-owned request budget (a class, so the left count writes back out
    // of fetch).
    class Budget(initial: Int = 3) { @Volatile var left: Int = initial }
}
