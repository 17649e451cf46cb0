/*
 * Wraps an input stream so each read or skip adds to a running byte count, and hands progress text
 * to the callback at a rate limited by the injectable clock.
 */
package org.jallero.player.catalog

import java.io.FilterInputStream
import java.io.InputStream

/** Counts bytes as they stream and reports progress at most once per 500 ms. [end] reports once
 *  more, so the last report carries the final total. */
class CountingStream(
    private val raw: InputStream,
    private val total: Long,
    private val say: (String) -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : FilterInputStream(raw) {
    var read = 0L
        private set
    private var last = Long.MIN_VALUE
    private var done = false

    fun end() { if (!done) { done = true; say(GuideProgress.words(read, total)) } }

    private fun count(n: Int) {
        // A negative count means end of stream, so it triggers the single final report and is not
        // added to the total.
        if (n < 0) { end(); return }
        read += n
        val t = clock()
        // Long.MIN_VALUE means nothing reported yet; subtracting it would overflow.
        if (last == Long.MIN_VALUE || t - last >= 500) { last = t; say(GuideProgress.words(read, total)) }
    }

    // A single-byte read counts as one byte, or as end of stream when it returns -1.
    override fun read(): Int { val n = super.read(); count(if (n < 0) -1 else 1); return n }
    override fun read(b: ByteArray, off: Int, len: Int): Int { val n = super.read(b, off, len); count(n); return n }
    override fun skip(n: Long): Long { val s = super.skip(n); if (s > 0) count(s.toInt()); return s }
}
