/*
 * Reduces a failure to a short reason code. HTTP errors become "http" plus the status, and
 * timeouts become "timeout". Other errors are matched on their message text in a fixed order, so
 * the first matching rule wins. An IOException that matches nothing uses its cause's code when
 * that code is more specific, and otherwise reports "net".
 */
package org.jallero.player.catalog

import java.io.IOException
import java.net.SocketTimeoutException

/**
 * An I/O failure carrying a reason code.
 */
class PortalIo(val code: String, cause: Throwable) : IOException(cause.message, cause) {
    companion object {
        /**
         * Status-derived codes such as "http404" are built on the fly and are not in this set.
         */
        val CODES = setOf(
            "notloaded", "notportal", "refused", "blocked", "devlock",
            "unreadable", "nolink", "timeout", "net", "other",
        )

        /**
         * Order matters: a message containing both "refused" and "blocked" yields "refused",
         * because that check comes first.
         */
        fun codeOf(e: Throwable): String {
            val m = e.message.orEmpty()
            return when {
                e is HttpStatus -> "http${e.code}"
                e is SocketTimeoutException -> "timeout"
                m.startsWith(StalkerParse.DEVLOCK) -> "devlock"
                m == "This portal isn't loaded" -> "notloaded"
                m.startsWith("Not a portal") -> "notportal"
                m == "The portal refused the login." ||
                    m.contains("refused", true) -> "refused"
                m.contains("blocked", true) -> "blocked"
                m.contains("can't read") ||
                    m.contains("didn't answer properly") -> "unreadable"
                m.contains("didn't give a link") -> "nolink"
                e is SyncError -> "other"
                // The c !== e check stops the recursion when an exception is its own cause.
                e is IOException -> {
                    // Use the cause's code when it is more specific than "other".
                    val c = e.cause
                    (if (c != null && c !== e) codeOf(c) else null)?.takeIf { it != "other" }
                        ?: "net"
                }
                else -> "other"
            }
        }
    }
}
