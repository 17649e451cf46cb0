/*
 * Keeps a bounded in-memory log of failures and sends it out as a problem report. add scrubs and
 * stores events, and lines formats a snapshot of them. payload packs the formatted lines behind a
 * device header into numbered JSON parts, and send posts those parts through ServerPc under a
 * fresh six-symbol code. The deque is the only shared state, and every access to it holds its
 * lock.
 */
package org.jallero.desktop

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.jallero.desktop.data.DesktopStore
import org.json.JSONObject

/**
 * The PC's problem log. Every failure drops a line here; sending bundles them
 * (already redacted) into the app's own event endpoint as app_problem_log.
 */
object ProblemLog {
    /**
     * One logged event, where at is epoch milliseconds from System.currentTimeMillis.
     */
    data class Ev(val at: Long, val type: String, val chan: String, val detail: String)

    private val evs = ArrayDeque<Ev>()
    const val MAX = 300

    /** Type + chan + a short detail, all scrubbed before they live here. */
    fun add(type: String, chan: String, detail: String = "") {
        synchronized(evs) {
            evs.addLast(Ev(System.currentTimeMillis(), Scrub.clean(type).take(20),
                Scrub.clean(chan).take(60), Scrub.clean(detail).take(160)))
            // Keeps at most MAX events, so the 301st add evicts the oldest.
            while (evs.size > MAX) evs.removeFirst()
        }
    }

    fun lines(): List<String> {
        // Built on each call because SimpleDateFormat is not thread-safe.
        val f = SimpleDateFormat("d MMM HH:mm:ss", Locale.getDefault())
        // Copies the deque under the lock, then formats outside it, so add is never blocked by
        // formatting.
        return synchronized(evs) { evs.toList() }.map { e ->
            "${f.format(Date(e.at))}  ${e.type}" +
                (if (e.chan.isNotEmpty()) " · ${e.chan}" else "") +
                (if (e.detail.isNotEmpty()) " · ${e.detail}" else "")
        }
    }

    fun clear() = synchronized(evs) { evs.clear() }

    private const val CODE_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    fun newCode(): String {
        val r = SecureRandom()
        // Six picks from the 31 symbols in CODE_CHARS give 31^6 possible codes.
        return (1..6).map { CODE_CHARS[r.nextInt(CODE_CHARS.length)] }.joinToString("")
    }

    /** Packs the header and lines into " | "-joined parts of at most about
     *  [part] chars each, one JSON event per part. */
    fun payload(code: String, ls: List<String>, extra: String,
                part: Int = 560): List<JSONObject> {
        val parts = mutableListOf<String>(); val b = StringBuilder()
        for (l in listOf("pc · $extra") + ls) {
            // Flushes when the line plus the 3-char separator would pass part: with part 560, a
            // 500-char buffer and a 70-char line give 573, so a new part starts.
            if (b.isNotEmpty() && b.length + l.length + 3 > part) { parts.add(b.toString()); b.clear() }
            if (b.isNotEmpty()) b.append(" | ")
            b.append(l.take(part))
        }
        if (b.isNotEmpty() || parts.isEmpty()) parts.add(b.toString())
        return parts.mapIndexed { i, r -> JSONObject()
            .put("t", "app_problem_log").put("at", System.currentTimeMillis())
            .put("code", code).put("part", i + 1).put("of", parts.size)
            .put("n", ls.size).put("r", Scrub.clean(r)) }
    }

    /** Sends the current log in batches of 40 events. Returns the report code,
     *  or "" if any batch failed. */
    fun send(store: DesktopStore, version: String, note: String): String {
        val code = newCode()
        val extra = "windows ${System.getProperty("os.version")} · java ${System.getProperty("java.version")}" +
            (if (note.isNotBlank()) " · note: ${note.take(300)}" else "")
        val evs = payload(code, lines(), extra)
        // Posts 40 events per request and returns "" at the first non-2xx status, even though
        // earlier batches were already posted.
        for (chunk in evs.chunked(40)) {
            val rc = ServerPc.post("/e.php", ServerPc.events(ServerPc.deviceId(store), version, chunk)).first
            if (rc !in 200..299) return ""
        }
        return code
    }
}
