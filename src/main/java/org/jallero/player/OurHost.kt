/*
 * Opens an HTTP connection to the app's host URL and passes it to a caller-supplied block. The
 * connection is always disconnected afterwards, and the block's result is returned.
 */
package org.jallero.player

import java.net.HttpURLConnection
import java.net.URL

/** The one place the app talks to its own host. */
object OurHost {
    const val BASE = "https://ourhost.example"

    /** Open, run, and ALWAYS disconnect. */
    fun <T> call(url: String, use: (HttpURLConnection) -> T): T {
        val c = URL(url).openConnection() as HttpURLConnection
        return try {
            use(c)
        } finally {
            // runCatching stops a disconnect failure from replacing the block's result or its
            // exception.
            runCatching { c.disconnect() }
        }
    }
}
