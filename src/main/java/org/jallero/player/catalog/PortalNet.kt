/*
 * Defines the blocking HTTP GET the portal sync uses. The body comes back as a string, and both
 * defaulted variants are built on that plain get: the connect-budget overload forwards to it, and
 * read wraps that overload's result in a StringReader for the callback.
 */
package org.jallero.player.catalog

import java.io.Reader
import java.io.StringReader

/**
 * The blocking GET the portal sync goes through.
 */
interface PortalNet {
    /**
     * Returns the whole reply body. An implementation that overrides only this still serves both
     * defaulted overloads, which route through it.
     */
    fun get(url: String, headers: Map<String, String>, timeoutMs: Int): String

    /**
     * A GET with an explicit connect budget. [connectMs] bounds the connect; [timeoutMs]
     * bounds the read. By default the connect budget is ignored and this is plain [get].
     */
    fun get(url: String, headers: Map<String, String>, timeoutMs: Int, connectMs: Int): String =
        get(url, headers, timeoutMs)

    /**
     * [get] but handing the body over as a [Reader]. By default the whole body is fetched
     * with [get] and wrapped in a [StringReader].
     */
    fun <T> read(
        url: String,
        headers: Map<String, String>,
        timeoutMs: Int,
        connectMs: Int,
        use: (Reader) -> T,
    ): T = use(StringReader(get(url, headers, timeoutMs, connectMs)))
}
