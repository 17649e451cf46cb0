/*
 * Builds an archive URL for a time window by rewriting a live stream URL whose final path segment
 * is in LIVE_MARKERS.
 */
package org.jallero.player.catalog

import java.net.URL

private val LIVE_MARKERS = setOf("mpegts", "index.m3u8", "video.m3u8", "mono.m3u8", "index.ts")

/**
 * Derives an archive URL from a live channel URL whose last path segment is a known
 * live marker, replacing that segment with `archive-<start>-<secs>.ts` and keeping the
 * query string. Returns null for anything else.
 *
 * @param start/[end] epoch milliseconds.
 */
fun StalkerParse.archiveFromLive(live: String, start: Long, end: Long): String? {
    val u = runCatching { URL(live) }.getOrNull() ?: return null
    val startSec = start / 1000
    // Whole seconds, at least 60: for example, 1000000 to 1030000 ms gives 30, raised to 60.
    val durSec = ((end - start) / 1000).coerceAtLeast(60)
    val path = u.path ?: ""
    val query = u.query?.let { "?$it" } ?: ""
    val base = "${u.protocol}://${u.authority}"
    val lastSeg = path.substringAfterLast('/')
    return when {
        // Two slashes are required, so "/live/index.m3u8" qualifies but "/index.m3u8" does not.
        lastSeg in LIVE_MARKERS && path.count { it == '/' } >= 2 ->
            "$base${path.substringBeforeLast('/')}/archive-$startSec-$durSec.ts$query"
        else -> null
    }
}
