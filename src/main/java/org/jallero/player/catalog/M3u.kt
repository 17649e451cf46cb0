/*
 * Streams an M3U playlist line by line and turns each #EXTINF header plus the URL line after it
 * into an M3uEntry for the callback. Header attributes wait in pending until a URL line uses them.
 * An #EXTGRP group stays in effect for later entries. The #EXTM3U attributes go to onHeader, and
 * its EPG URL is returned once input ends.
 */
package org.jallero.player.catalog

import java.io.BufferedReader

object M3u {
    /**
     * Captures key="value" pairs; a value cannot contain quotes, and the caller lowercases keys.
     */
    private val ATTR = Regex("""([a-zA-Z0-9_-]+)="([^"]*)"""")

    // Quote-aware header scan: split at the first comma not inside a quoted value.
    fun parseExtinf(line: String): Pair<Map<String, String>, String> {
        var inQ = false
        var cut = -1
        for (i in line.indices) {
            val c = line[i]
            // Each quote flips the state, so the comma in tvg-name="A, B" does not end the header.
            if (c == '"') inQ = !inQ
            else if (c == ',' && !inQ) { cut = i; break }
        }
        val head = if (cut >= 0) line.substring(0, cut) else line
        val attr = ATTR.findAll(head).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
        // With no unquoted comma the title is empty, and parse falls back to other names.
        val name = if (cut >= 0) line.substring(cut + 1) else ""
        return attr to name.trim()
    }

    fun kindFromUrl(url: String): String = when {
        url.contains("/movie/", true) -> "vod"
        url.contains("/series/", true) -> "series"
        // The extension must end the URL or come before a query, so "x.mp4?t=1" is vod but
        // "x.mp4.m3u8" is live.
        url.contains(Regex("""\.(mp4|mkv|avi|m4v|mov)(\?|$)""", RegexOption.IGNORE_CASE)) -> "vod"
        else -> "live"
    }

    /** Streaming parse: invokes [onEntry] per playlist entry.
     *  Returns the EPG URL from the #EXTM3U header (x-tvg-url, url-tvg or tvg-url), or null. */
    fun parse(reader: BufferedReader, onHeader: (Map<String, String>) -> Unit = {}, onEntry: (M3uEntry) -> Unit): String? {
        var epgUrl: String? = null
        var pending: Pair<Map<String, String>, String>? = null
        var groupTag: String? = null
        var firstLine = true
        while (true) {
            val raw = reader.readLine() ?: break
            var line = raw
            // Only the first line is checked for a byte order mark, which would otherwise hide
            // #EXTM3U.
            if (firstLine) { line = line.removePrefix("\uFEFF"); firstLine = false }
            line = line.trim()
            if (line.isEmpty()) continue
            when {
                line.startsWith("#EXTM3U") -> {
                    val a = parseExtinf("$line,").first
                    // A later #EXTM3U line replaces this value, possibly with null.
                    epgUrl = a["x-tvg-url"] ?: a["url-tvg"] ?: a["tvg-url"]
                    onHeader(a)
                }
                line.startsWith("#EXTINF") -> pending = parseExtinf(line)
                line.startsWith("#EXTGRP:") -> groupTag = line.substring(8).trim()
                line.startsWith("#") -> Unit
                !line.contains("://") -> pending = null // not a valid URL; drop and wait for next EXTINF
                else -> {
                    val attrs = pending?.first ?: emptyMap()
                    val name = pending?.second?.takeIf { it.isNotEmpty() }
                        ?: attrs["tvg-name"]?.takeIf { it.isNotEmpty() }
                        ?: line.substringAfterLast('/').ifEmpty { "Untitled" }
                    // catchup: stored as "type|source" when the entry has an enabled catchup type and
                    // a positive number of days; source may be empty.
                    val tvCatchupType = (attrs["catchup"] ?: attrs["catchup-type"] ?: "").lowercase()
                    // A missing or non-numeric day count becomes 0, which turns catch-up off.
                    val days = (attrs["catchup-days"] ?: attrs["timeshift"] ?: attrs["tvg-rec"])?.toIntOrNull() ?: 0
                    val hasCatchup = tvCatchupType.isNotEmpty() && tvCatchupType != "disabled" && days > 0
                    val catchup = if (hasCatchup) "$tvCatchupType|${attrs["catchup-source"] ?: ""}" else ""
                    val group = attrs["group-title"]?.takeIf { it.isNotEmpty() } ?: groupTag?.takeIf { it.isNotEmpty() } ?: "Ungrouped"
                    val logo = attrs["tvg-logo"] ?: ""
                    val tvgId = attrs["tvg-id"] ?: ""
                    // The window is capped, so catchup-days="30" stores 14.
                    onEntry(M3uEntry(decodeEntities(name), line, decodeEntities(group), logo, tvgId, kindFromUrl(line), if (hasCatchup) days.coerceAtMost(14) else 0, catchup))
                    pending = null
                }
            }
        }
        return epgUrl
    }
}
