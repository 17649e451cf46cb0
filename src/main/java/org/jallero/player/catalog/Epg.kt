/*
 * Builds playback URLs for past programmes. An Xtream source gets a timeshift path built from its
 * credentials. An M3U channel gets a URL chosen by its catchup type and filled from a template
 * with start, end and current time in seconds. canCatchup decides whether a channel is eligible
 * before any URL is built.
 */
package org.jallero.player.catalog

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Xtream archive URL: `/timeshift/user/pass/{minutes}/{yyyy-MM-dd:HH-mm}/{streamId}.ts`.
 * The start stamp is written in [tz], or UTC when [tz] is empty. */
fun catchupUrl(src: Source.Xtream, streamId: String, start: Long, end: Long, tz: String): String {
    val zone = tz.ifEmpty { "UTC" }
    val c = Calendar.getInstance(TimeZone.getTimeZone(zone)).apply { timeInMillis = start }
    val stamp = "${c.get(Calendar.YEAR)}-${padTwo(c.get(Calendar.MONTH) + 1)}-${padTwo(c.get(Calendar.DAY_OF_MONTH))}:" +
        "${padTwo(c.get(Calendar.HOUR_OF_DAY))}-${padTwo(c.get(Calendar.MINUTE))}"
    // Duration is in whole minutes, rounded and never below 1: a 90-second programme gives 2 (1.5
    // rounds up), and a 20-second one gives 1.
    val dur = maxOf(1L, Math.round((end - start) / 60_000.0))
    // User and password are URL-encoded so reserved characters stay inside their own path
    // segments.
    val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }
    return "${src.base}/timeshift/${enc(src.user)}/${enc(src.pass)}/$dur/$stamp/$streamId.ts"
}

/** Archive URL for an M3U channel, built from its per-channel tvg-catchup info ("type|source").
 *  - ""                   → null
 *  - "append|src"         → channel URL + filled template
 *  - "xc"                 → Xtream-style timeshift URL derived from the channel's own live URL
 *  - flussonic variants   → the live URL's directory + timeshift_abs-{start}.(m3u8|ts)
 *  - shift/timeshift      → channel URL + ?utc=&lutc=
 *  - "default" and others → filled template
 * [now] is injectable for tests; default = wall clock. */
fun m3uCatchupUrl(c: Channel, start: Long, end: Long, now: Long = System.currentTimeMillis()): String? {
    if (c.catchup.isEmpty()) return null
    val type = c.catchup.substringBefore('|')
    // With no '|' the source is empty, so "shift" yields type "shift" and an empty source.
    val src = c.catchup.substringAfter('|', "")
    // Everything below works in seconds, and duration is floored at 60, so a 10-second range still
    // reports 60.
    val s = start / 1000; val e = end / 1000; val n = now / 1000
    val dur = (e - s).coerceAtLeast(60)
    // Types that need a source template return null when it is empty, and unknown types fill the
    // template the same way as "default".
    return when (type) {
        "append" -> if (src.isEmpty()) null else c.url + m3uCatchupUrlFill(s, e, n, dur, start, end, src)
        "xc" -> {
            // The live URL ({base}/[live/]{user}/{pass}/{streamId}[.ext]) carries everything the archive URL needs.
            val m = Regex("""^(https?://[^/]+)/(?:live/)?([^/]+)/([^/]+)/(\d+)(?:\.\w+)?$""")
                .find(c.url) ?: return null
            val (base, u, p, sid) = m.destructured
            // The formatter is given no zone, so the stamp is in the JVM default zone. Minutes
            // come from integer division, so 150 s gives 2.
            val f = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
            "$base/timeshift/$u/$p/${dur/60}/${f.format(Date(start))}/$sid.ts"
        }
        // Flussonic archives: timeshift_abs-{start}.(m3u8|ts) in the live URL's directory.
        "flussonic", "fs", "flussonic-hls", "flussonic-ts" -> {
            val i = c.url.lastIndexOf('/')
            if (i < 0) null else c.url.substring(0, i + 1) + (if (c.url.contains(".m3u8")) "timeshift_abs-$s.m3u8" else "timeshift_abs-$s.ts")
        }
        // shift: append ?utc=&lutc= — query-string catchup.
        "timeshift", "shift" -> c.url + (if (c.url.contains('?')) "&" else "?") + "utc=$s&lutc=$n"
        "default" -> if (src.isEmpty()) null else m3uCatchupUrlFill(s, e, n, dur, start, end, src)
        else -> if (src.isEmpty()) null else m3uCatchupUrlFill(s, e, n, dur, start, end, src)
    }
}

/** Can this channel be time-shifted at all? Xtream and portal sources qualify by archive days alone;
 *  other sources also need per-channel catchup info. */
fun canCatchup(p: Provider, c: Channel): Boolean = c.archiveDays > 0 && when (p.source) {
    is Source.Xtream -> true
    is Source.Portal -> true
    else -> c.catchup.isNotEmpty()
}

/**
 * Zero-pads to two digits, so 7 becomes 07.
 */
private fun padTwo(n: Int) = n.toString().padStart(2, '0')

/** Substitutes the time tokens of a catchup template. */
private fun m3uCatchupUrlFill(
    s: Long, e: Long, n: Long, dur: Long, startMs: Long, endMs: Long, template: String
): String {
    // Date and time tokens are written in UTC.
    val cs = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = startMs }
    // The end calendar feeds only the -end tokens.
    val ce = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = endMs }
    // The ${name} forms are replaced first, because the plain {name} pass would otherwise rewrite
    // the braces inside them and leave a stray $ before the value.
    var r = template
        .replace("\${start}", s.toString())
        .replace("\${end}", e.toString())
        .replace("\${timestamp}", n.toString())
        .replace("\${duration}", dur.toString())
        .replace("\${offset}", (n - s).toString())
        .replace("{utc}", s.toString()).replace("{start}", s.toString())
        .replace("{utcend}", e.toString()).replace("{end}", e.toString())
        .replace("{lutc}", n.toString()).replace("{now}", n.toString())
        .replace("{timestamp}", n.toString())
        .replace("{duration}", dur.toString())
        .replace("{offset}", (n - s).toString())
        // {m} = month, {M} = minute
        .replace("{Y}", cs.get(Calendar.YEAR).toString())
        .replace("{m}", padTwo(cs.get(Calendar.MONTH) + 1))
        .replace("{d}", padTwo(cs.get(Calendar.DAY_OF_MONTH)))
        .replace("{H}", padTwo(cs.get(Calendar.HOUR_OF_DAY)))
        .replace("{M}", padTwo(cs.get(Calendar.MINUTE)))
        .replace("{S}", padTwo(cs.get(Calendar.SECOND)))
        .replace("{Y-end}", ce.get(Calendar.YEAR).toString())
        .replace("{m-end}", padTwo(ce.get(Calendar.MONTH) + 1))
        .replace("{d-end}", padTwo(ce.get(Calendar.DAY_OF_MONTH)))
        .replace("{H-end}", padTwo(ce.get(Calendar.HOUR_OF_DAY)))
        .replace("{M-end}", padTwo(ce.get(Calendar.MINUTE)))
        .replace("{S-end}", padTwo(ce.get(Calendar.SECOND)))
    // {duration:N}: duration in units of N seconds
    r = Regex("""\{duration:(\d+)}""").replace(r) { m -> (dur / (m.groupValues[1].toLongOrNull() ?: 1L).coerceAtLeast(1L)).toString() }
    return r
}
