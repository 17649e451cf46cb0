/*
 * Holds desktop helpers. One starts named threads whose body runs under SafeThreads.guard. The
 * other turns key/value account attributes into an expiry time in epoch milliseconds and rejects
 * values outside a plausible range.
 */
package org.jallero.player

import java.text.SimpleDateFormat
import java.util.Locale

// ---- threads: the body runs through SafeThreads.guard.
internal fun safeThread(name: String = "flex-bg", daemon: Boolean = false, block: () -> Unit): Thread =
    Thread({ SafeThreads.guard(name, block) }, name).apply { isDaemon = daemon }

// Expiry time from a panel's account attributes: the first non-blank value among the known
// expiry keys, read as epoch seconds/milliseconds or as a date in one of the listed formats.
// Returns 0 when nothing is found, nothing parses, or the time lies before 2010 or more than
// 20 years after [now].
internal fun headerEnd(attrs: Map<String, String>, now: Long = System.currentTimeMillis()): Long {
    // Keys are tried in this order, and the first one that is present and non-blank after trimming
    // wins, even if its value later fails to parse.
    val key = listOf(
        "expire", "expires", "expiry", "exp", "expiration",
        "exp-date", "exp_date", "expire-date", "end-date", "end_date", "valid-until",
    ).firstNotNullOfOrNull { attrs[it]?.trim()?.takeIf(String::isNotEmpty) } ?: return 0L
    // A non-numeric value falls through to the date patterns, which are tried in order with strict
    // parsing in the JVM default time zone. A value that no pattern parses returns 0.
    val raw = key.toLongOrNull()?.let {// numeric: epoch seconds, or already milliseconds
        // Values above 100,000,000,000 are taken as milliseconds; for example, 1700000000 becomes
        // 1700000000000.
        if (it > 100_000_000_000L) it else it * 1000
    } ?: listOf(
        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd",
        "dd.MM.yyyy", "dd/MM/yyyy", "yyyy/MM/dd",
    ).firstNotNullOfOrNull { pattern ->
        runCatching { SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(key)?.time }.getOrNull()
    } ?: return 0L
    // Both bounds are inclusive, and the upper one counts 20 years as 20 × 365 days, with no leap
    // days.
    return if (raw in 1_262_304_000_000L..now + 20L * 365 * 86_400_000) raw else 0L
}
