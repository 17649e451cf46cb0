/*
 * Keeps an in-memory tally of feature-use codes and periodically sends it as one telemetry event.
 * count drops a code unless every dotted segment is in VOCAB, and it also drops it unless the on
 * predicate returns true. The default predicate returns false, so nothing is counted until a
 * caller assigns one. flush takes a snapshot of the shared map and clears it under the same lock,
 * then posts the snapshot as "code=count" pairs through ServerPc.
 */
package org.jallero.desktop

import org.jallero.desktop.data.DesktopStore
import org.json.JSONObject

/**
 * Opt-in, anonymized desktop feature-usage tally. Each use is counted ONLY
 * while the opt-in switch is on. [flush] sends the tally as one `app_use`
 * event through the shared ServerPc telemetry channel.
 *
 * Privacy contract:
 *  - Allowlisted feature CODES only. A word is accepted solely if it's in
 *    [VOCAB]; anything else is dropped. NEVER send channel names, URLs, titles,
 *    playlist entries, search text, or free-form strings.
 *  - Counts only; nothing is held when the switch is OFF.
 */
object UsagePc {

    /** Allowed words; a code is one or more of these joined by dots. */
    val VOCAB = setOf(
        "home", "guide", "live", "catchup", "movie", "episode", "movies", "series", "search", "settings",
        "playlist", "add", "history", "favorites", "channel", "fav", "on", "off", "lock", "unlock", "hide", "show",
        "timeshift", "pause", "golive", "back", "forward", "multiview", "mini", "full",
        "rec", "start", "now", "sched", "end", "complete", "failed", "delete", "recordings",
        "backup", "restore", "manual", "done", "problem", "sent", "update", "subs", "found", "sleep",
        "soundsync", "picture", "number", "jump", "pin", "set", "forgot", "err", "reminder", "crash",
        "portal", "xtream", "m3u",
    )

    /** Accept a dotted code ONLY if every segment is a known word; else null. */
    fun clean(code: String): String? {
        // The length cap is checked before splitting. An empty code or one like "live..on" has an
        // empty segment that is not in VOCAB, so it returns null.
        if (code.length > 40) return null
        val parts = code.split('.')
        return if (parts.isNotEmpty() && parts.all { it in VOCAB }) code else null
    }

    const val EVERY_MS = 5 * 60_000L   // upload interval: 5 min
    /**
     * Insertion order is kept, so flush lists codes in order of first use. The map also serves as
     * the lock object.
     */
    private val counts = LinkedHashMap<String, Int>()

    /** Whether the opt-in switch is on. */
    @Volatile var on: () -> Boolean = { false }

    /** Count one use of [code] (no-op when OFF or the code isn't allowlisted). */
    fun count(code: String) {
        // Cleaning happens before the switch check, so an unknown code is dropped either way.
        val c = clean(code) ?: return
        if (!on()) return
        synchronized(counts) { counts[c] = (counts[c] ?: 0) + 1 }
    }

    /** Submit the tallied uses as ONE anonymous bundled `app_use` event over the
     *  shared telemetry channel, then reset. No-op when OFF / empty. */
    fun flush(store: DesktopStore, version: String) {
        // When the switch is off, anything held from before is discarded instead of sent.
        if (!on()) { synchronized(counts) { counts.clear() }; return }
        // Copying and clearing under one lock means counts arriving during the upload start a
        // fresh tally.
        val take = synchronized(counts) { LinkedHashMap(counts).also { counts.clear() } }
        if (take.isEmpty()) return
        // For example, {live.on=3, search=1} becomes "live.on=3 search=1". The 600-character cut
        // can end the string in the middle of a pair.
        val r = take.entries.joinToString(" ") { "${it.key}=${it.value}" }.take(600)
        ServerPc.post("/e.php", ServerPc.events(ServerPc.deviceId(store), version, listOf(
            JSONObject().put("t", "app_use").put("at", System.currentTimeMillis()).put("r", r))))
    }
}
