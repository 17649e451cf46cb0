/*
 * Writes the guide-update status text and reads it back: words and mb produce lines, and pct,
 * isProgress and honest check them against one pattern.
 */
package org.jallero.player.catalog

import java.util.Locale

/**
 * What the "Updating guide …" row shows while the guide downloads and is read, and the
 * checks that a run's progress lines keep to those shapes.
 */
object GuideProgress {

    /** Kotlin's `…` — the ellipsis the user reads, exactly as on screen. */
    const val START = "Updating guide…"
    const val READING = "Reading guide…"

    /** How often progress is reported, in milliseconds. */
    const val EVERY_MS = 500L

    /**
     * With a known total, a percent; without one, the bytes read so far.
     */
    fun words(read: Long, total: Long): String =
        if (total > 0 && read <= total) "Updating guide ${(read * 100 / total).coerceIn(0, 100)}%…"
        else "Updating guide · ${mb(read)}…"

    /**
     * Under 10 MiB one decimal is kept (5,242,880 bytes gives 5.0 MB); from 10 MiB the shift drops
     * it (15,728,640 gives 15 MB).
     */
    fun mb(b: Long): String = if (b < 10L shl 20) "%.1f MB".format(Locale.US, b / 1_048_576.0) else "${b shr 20} MB"

    // The two shapes the row may hold: a real percent, or bytes with no total.
    private val real = Regex("^Updating guide (\\d{1,3})%…$|^Updating guide · [0-9.]+ MB…$")

    /**
     * Only the percent shape fills group 1; a bytes line leaves it empty, so this returns null.
     */
    fun pct(line: String): Int? = real.find(line)?.groupValues?.get(1)?.toIntOrNull()

    fun isProgress(line: String): Boolean = real.matches(line)

    /**
     * A run's whole progress is honest: apart from [START] and [READING], every line is a
     * percent or bytes-read, and the percents stay within 0..100 and never fall.
     */
    fun honest(lines: List<String>): Boolean {
        val ps = lines.filterNot { it == START || it == READING }
        if (!ps.all { isProgress(it) }) return false
        val n = ps.mapNotNull { pct(it) }
        // The pattern admits up to three digits, so the range check rejects a value like 150;
        // equality with the sorted copy means no percent ever drops.
        return n.all { it in 0..100 } && n == n.sorted()
    }
}
