/*
 * turns an m3u link into Xtream panel credentials: Xtream.fromM3uLink is tried first, then the
 * query string is scanned. any exception, such as a malformed URL or bad percent-encoding, yields
 * null.
 */
package org.jallero.player

import java.net.URL
import java.net.URLDecoder
import org.jallero.player.catalog.Source
import org.jallero.player.catalog.Xtream

// lifts Xtream panel credentials out of an m3u link, or yields null.
object M3uAccount {

    fun panelOf(link: String): Source.Xtream? = runCatching {
        val u = URL(link.trim())
        // not an http(s) URL -> no credentials
        if (u.protocol != "http" && u.protocol != "https") return@runCatching null
        // the standard xtream link parser first
        Xtream.fromM3uLink(link)?.let { return@runCatching it }
        // otherwise look for username/password among the query parameters
        val q = (u.query ?: "").split("&").mapNotNull { kv ->
            val p = kv.split("=", limit = 2)
            if (p.size == 2) p[0].lowercase() to URLDecoder.decode(p[1], "UTF-8") else null
        }.toMap()
        val user = q["username"]
        val pass = q["password"]
        if (user.isNullOrEmpty() || pass.isNullOrEmpty()) return@runCatching null
        Source.Xtream("${u.protocol}://${u.authority}", user, pass)
    }.getOrNull()
}
