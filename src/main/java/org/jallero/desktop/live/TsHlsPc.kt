/*
 * Reads playlist text line by line into a Pl, collecting either variant entries or media segments,
 * plus flags for features a consumer may not handle. Tag lines set pending state that the next URI
 * line consumes, so the order of tags relative to URIs matters. Every URI is made absolute against
 * the playlist's own URL before it is stored.
 */
package org.jallero.desktop.live

import java.net.URL

/**
 * Parses an HLS playlist (master or media) and resolves variant and segment URIs against
 * the playlist's base URL.
 */
object TsHlsPc {
    data class Pl(
        val variants: List<Pair<Long, String>>,
        val segs: List<Seg>,
        val targetMs: Long,
        val encrypted: Boolean,
        val fmp4: Boolean,
        val ended: Boolean,
        val media: Boolean,
        val byterange: Boolean,
    ) { val unsupported: String get() = when {
        // Checks run in this order and the first true one wins, so a multi-variant playlist that
        // is also encrypted reports only the variant reason.
        variants.size > 1       -> "hls-variants"
        media                   -> "hls-media"
        byterange               -> "hls-byterange"
        encrypted               -> "hls-encrypted"
        fmp4                    -> "hls-fmp4"
        else                    -> "" }
    }
    data class Seg(val seq: Long, val uri: String, val durMs: Long)

    fun parse(text: String, base: String): Pl {
        val variants = ArrayList<Pair<Long, String>>(); val segs = ArrayList<Seg>()
        var seq = 0L; var target = 6000L; var enc = false; var fmp4 = false; var ended = false
        /**
         * A pendVar of -1 means no STREAM-INF is waiting; any BANDWIDTH value, including 0 when it
         * is missing, marks the next URI line as a variant.
         */
        var pendVar = -1L; var pendSeg = 0L
        var hasMedia = false; var byterange = false
        for (raw in text.lines()) {
            val l = raw.trim(); if (l.isEmpty()) continue
            if (l.startsWith("#EXT-X-STREAM-INF"))    { pendVar = """BANDWIDTH=(\d+)""".toRegex().find(l)?.groupValues?.get(1)?.toLongOrNull() ?: 0L; continue }
            if (l.startsWith("#EXT-X-MEDIA-SEQUENCE:")) { seq = l.substringAfter(':').trim().toLongOrNull() ?: 0L; continue }
            if (l.startsWith("#EXT-X-TARGETDURATION:")) { target = ((l.substringAfter(':').trim().toDoubleOrNull() ?: 6.0) * 1000).toLong(); continue }
            if (l.startsWith("#EXT-X-KEY"))           { if (!l.contains("METHOD=NONE")) enc = true; continue }
            if (l.startsWith("#EXT-X-MAP"))           { fmp4 = true; continue }
            if (l.startsWith("#EXT-X-MEDIA:"))        { if (l.contains("URI=")) hasMedia = true; continue }
            if (l.startsWith("#EXT-X-BYTERANGE"))     { byterange = true; continue }
            if (l.startsWith("#EXT-X-ENDLIST"))       { ended = true; continue }
            // Seconds become milliseconds, so #EXTINF:5.005,title gives 5005, and an unreadable
            // value gives 0.
            if (l.startsWith("#EXTINF:"))             { pendSeg = ((l.substringAfter(':').substringBefore(',').trim().toDoubleOrNull() ?: 0.0) * 1000).toLong(); continue }
            if (l.startsWith("#")) continue
            if (pendVar >= 0) { variants.add(pendVar to absUrl(base, l)); pendVar = -1L; continue }
            // Segments are numbered upward from the MEDIA-SEQUENCE value, and pendSeg is cleared
            // so that a URI without its own EXTINF gets a duration of 0.
            segs.add(Seg(seq++, absUrl(base, l), pendSeg)); pendSeg = 0L
        }
        // Segments ending in .mp4/.m4s also count as fMP4, even without #EXT-X-MAP
        fmp4 = fmp4 || segs.any { it.uri.substringBefore('?').let { u -> u.endsWith(".mp4", true) || u.endsWith(".m4s", true) } }
        return Pl(variants, segs, target, enc, fmp4, ended, hasMedia, byterange)
    }

    private fun absUrl(base: String, u: String): String {
        val s = u.trim()
        return try { URL(URL(base), s).toString() } catch (_: Throwable) { s }
    }
}
