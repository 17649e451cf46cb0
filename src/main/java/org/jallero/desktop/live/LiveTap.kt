/*
 * Records a live MPEG-TS stream over HTTP into a disk ring buffer on a background daemon thread,
 * either by copying a raw TS response or by polling an HLS playlist and fetching its segments.
 * start() launches run(), which first waits for other connections in the process to settle, then
 * loops: link gives a URL, counted opens and tracks the connection, and stream sniffs the content.
 * Failures lead to reconnects with growing delays. Every write also records a (wall time, ring
 * offset) sample, which offsetAt uses to map a wall time to a packet-aligned read position; each
 * write is copied to the sinks too. close() stops the loop and finishes shutdown on a separate
 * thread.
 */
package org.jallero.desktop.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger

/**
 * link is called with true only on the first pass of run and with false on every reconnect; cap
 * sizes the ring, keepMs bounds how old an index sample may be, and clock drives every time check
 * except lastClose.
 */
class LiveTap(
    private val link: (first: Boolean) -> String,
    private val userAgent: String,
    dir: File,
    cap: Long = DEFAULT_CAP,
    private val keepMs: Long = KEEP_MS,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : Closeable {
    // The process-wide counter keeps ids distinct within the process, and the random hex suffix is
    // added to it; the id also names the ring file.
    val id: String = "t" + ids.incrementAndGet() + "-" + java.lang.Long.toHexString(ThreadLocalRandom.current().nextLong())
    // The directory is created first, and the ring lives in dir/<id>.ts.
    val ring = dir.also { it.mkdirs() }.let { TsRingPc(File(it, "$id.ts"), cap) }

    // This is Compose state, so the UI observes it, but the recorder and closer threads write it.
    var state by mutableStateOf(State.STARTING)
        private set
    // Holds the Unsupported message for UNSUPPORTED, or the exception's simple class name for
    // FAILED.
    @Volatile var why: String = ""
        private set
    // Counts every connection opened over the tap's life, including segment and playlist fetches.
    val connections = AtomicInteger(0)
    // HTTP connections this tap has open right now
    val openNow = AtomicInteger(0)
    // Copy-on-write lets the recorder thread iterate while other threads add or remove sinks.
    val sinks = CopyOnWriteArrayList<TapSink>()
    // (wall time, ring offset) samples, at most one per INDEX_MS
    private val index = ArrayDeque<Pair<Long, Long>>()
    // Set before the response code is read, so close() can disconnect even a connect still in
    // progress.
    @Volatile private var conn: HttpURLConnection? = null
    @Volatile private var closing = false
    private val thread = Thread(::run, "flex-livetap").apply { isDaemon = true }

    // Returns this for chaining; Thread.start throws IllegalThreadStateException if called twice.
    fun start() = apply { thread.start() }

    // Ring offset of the newest sample at or before wall, aligned to a TS packet. Samples
    // that fell out of the ring or are older than keepMs are dropped first; with nothing
    // indexed the answer is where the ring starts
    fun offsetAt(wall: Long): Long = synchronized(index) {
        val floor = ring.start
        // At least one sample is always kept, so a lookup never falls back to ring.start once
        // writes have begun.
        while (index.size > 1 && (index.first().second < floor || clock() - index.first().first > keepMs)) index.removeFirst()
        // Example: with samples at walls 1000, 1250 and 1500, wall 1400 picks 1250, while wall 900
        // precedes them all and takes the first sample.
        val hit = index.lastOrNull { it.first <= wall } ?: index.firstOrNull() ?: return ring.start
        val off = maxOf(hit.second, ring.start)
        // Rounds down to a 188-byte packet, for example 1000 becomes 940.
        off - off % 188
    }

    // How far back, in ms, the index still reaches
    fun keptMs(): Long = synchronized(index) { index.firstOrNull()?.let { clock() - it.first } ?: 0L }

    // A little behind wall time, so the bytes there have already arrived
    fun liveOffset(): Long = offsetAt(clock() - LIVE_BACK_MS)

    /** Where the player reads the live point through [TapServer]. */
    fun liveUrl(): String = TapServer.url(this, liveOffset())

    /** Where the player reads from [wall] on through [TapServer]. */
    fun offsetUrl(wall: Long): String = TapServer.url(this, offsetAt(wall))

    /**
     * The player's first link when time shift starts: the tap's live point once it records; a
     * stream the tap can't keep plays straight from the provider's link ([first] as the player
     * asks).
     */
    fun beginHandoff(first: Boolean): String? =
        if (awaitReady(HANDOFF_WAIT_MS) == State.RECORDING) liveUrl() else link(first)

    // Waits up to ms while the tap is starting, or recording with fewer than 50 packets in the ring
    fun awaitReady(ms: Long): State {
        val f = clock() + ms
        // RECONNECTING, FAILED or a timeout also end the wait, so callers must check the returned
        // state.
        while (clock() < f && (state == State.STARTING || (state == State.RECORDING && ring.end < 9400L)))
            Thread.sleep(50)
        return state
    }

    private fun note(at: Long) {
        synchronized(index) {
            val now = clock()
            // Example: writes at t=0, 100 and 260 leave samples at 0 and 260 only.
            if (index.isEmpty() || now - index.last().first >= INDEX_MS) index.addLast(now to at)
        }
    }

    private fun write(b: ByteArray, off: Int, len: Int) {
        // Noting before writing makes the sample point at where these bytes begin in the ring.
        note(ring.end)
        ring.write(b, off, len)
        // A failing sink is ignored so it cannot stop recording.
        for (s in sinks) runCatching { s.onBytes(b, off, len) }
    }

    // Follows redirects by hand, at most six hops
    private fun openConn(url: String): HttpURLConnection {
        var u = url
        var hops = 0
        while (true) {
            if (closing) throw IOException("closed")
            val c = URL(u).openConnection() as HttpURLConnection
            c.instanceFollowRedirects = false
            c.connectTimeout = 10_000
            c.readTimeout = 15_000
            c.setRequestProperty("User-Agent", userAgent)
            c.setRequestProperty("Connection", "close")
            // Overwritten on each hop, so conn is always the newest attempt.
            conn = c
            val code = try { c.responseCode } catch (e: IOException) { c.disconnect(); throw e }
            // After six hops a further redirect leaves the loop and fails below as a non-2xx code.
            if (code !in 300..399 || hops >= 6) {
                if (code !in 200..299) { c.disconnect(); throw IOException("HTTP $code") }
                return c
            }
            val loc = c.getHeaderField("Location")
            c.disconnect()
            if (loc.isNullOrEmpty()) throw IOException("redirect without a place")
            // Resolves a relative Location against the current URL.
            u = URL(URL(u), loc).toString()
            hops++
        }
    }

    // Inline, so f may return from the caller; the counters rise only after a successful open and
    // always fall in finally.
    private inline fun <T> counted(url: String, f: (HttpURLConnection, InputStream) -> T): T {
        val c = openConn(url)
        connections.incrementAndGet(); openNow.incrementAndGet(); allOpen.incrementAndGet()
        try { c.inputStream.use { s -> return f(c, s) } }
        finally { c.disconnect(); lastClose = System.currentTimeMillis(); openNow.decrementAndGet(); allOpen.decrementAndGet(); if (conn === c) conn = null }
    }

    private fun run() {
        var first = true
        var fails = 0
        // Wait, for at most QUIET_WAIT_MS, until no tap in the process has a connection open
        val f = clock() + QUIET_WAIT_MS
        while (allOpen.get() > 0 && clock() < f && !closing) Thread.sleep(50)
        // Leave CLOSE_GRACE_MS after the last connection closed anywhere in the process
        while (System.currentTimeMillis() - lastClose < CLOSE_GRACE_MS && !closing) Thread.sleep(20)
        while (!closing) {
            try {
                val url = link(first)
                first = false
                // stream returns null once a TS copy ends, or the playlist text with its final
                // URL.
                val pair = counted(url) { c, s -> stream(c.url.toString(), s) }
                if (pair != null) {
                    val (base, text) = pair
                    hls(base, text)
                }
                // A normal end of data is treated as a failure so the loop reconnects.
                if (!closing) throw IOException("the stream ended")
            } catch (u: Unsupported) { why = u.message ?: ""; state = State.UNSUPPORTED; break }
              catch (e: Exception) {
                if (closing) break
                for (s in sinks) runCatching { s.onBreak() }
                // A pass that recorded starts the count again, so the limit applies to breaks in a
                // row; delays grow 1 s, 2 s and so on, up to 5 s.
                if (state == State.RECORDING) fails = 0
                if (++fails > MAX_RECONNECTS) { why = e.javaClass.simpleName; state = State.FAILED; break }
                state = State.RECONNECTING
                Thread.sleep((1000L * fails).coerceAtMost(5000L))
            }
        }
        // The closer thread also sets CLOSED after the ring closes.
        if (closing) state = State.CLOSED
    }

    // Sniffs the start of the response: TS is copied into the ring here, an HLS playlist
    // is returned whole with its base URL
    private fun stream(base: String, ins: InputStream): Pair<String, String>? {
        val head = ByteArray(4096)
        var n = 0
        // Reads until at least 1024 bytes or end of stream; a read may fill up to 4096 bytes.
        while (n < 1024) {
            val r = ins.read(head, n, head.size - n)
            if (r < 0) break
            n += r
        }
        return when (TsSniffPc.kind(head, n)) {
            TsSniffPc.Kind.TS -> { state = State.RECORDING; copyTs(head, n, ins); null }
            // The rest of the playlist is read whole and decoded with the platform charset.
            TsSniffPc.Kind.HLS -> base to (String(head, 0, n) + String(ins.readBytes()))
            TsSniffPc.Kind.UNKNOWN -> throw Unsupported("unknown")
        }
    }

    // Resyncs on the sync byte and keeps whole packets only, so a half-packet at a
    // read boundary never reaches the ring
    private fun copyTs(head: ByteArray, n: Int, ins: InputStream) {
        val buf = ByteArray(188 * 1024)
        var have = 0
        var s = 0
        // skip a torn first packet
        while (s < n && head[s] != 0x47.toByte()) s++
        System.arraycopy(head, s, buf, 0, n - s)
        have = n - s
        while (!closing) {
            // Example: have = 500 writes 376 bytes and moves the 124-byte tail to the front.
            val whole = (have / 188) * 188
            if (whole > 0) {
                write(buf, 0, whole)
                System.arraycopy(buf, whole, buf, 0, have - whole)
                have -= whole
            }
            val r = ins.read(buf, have, buf.size - have)
            if (r < 0) return
            have += r
            // Only the first byte is checked, so a sync byte there is trusted as a packet start.
            if (have >= 188 && buf[0] != 0x47.toByte()) {
                var i = 0
                while (i < have && buf[i] != 0x47.toByte()) i++
                System.arraycopy(buf, i, buf, 0, have - i)
                have -= i
            }
        }
    }

    private fun hls(base: String, text: String) {
        var pl = TsHlsPc.parse(text, base)
        // Encrypted or otherwise unsupported playlists end recording without retries.
        if (pl.unsupported.isNotEmpty()) throw Unsupported(pl.unsupported)
        var last = -1L
        var plUrl = base
        while (!closing) {
            // on the first pass only the last three segments are fetched
            val fresh = pl.segs.filter { it.seq > last }.let { if (last < 0) it.takeLast(3) else it }
            for (sg in fresh) {
                if (closing) return
                counted(sg.uri) { _, s ->
                    val b = s.readBytes()
                    // A segment that doesn't sniff as TS stops the tap as unsupported.
                    if (TsSniffPc.kind(b, minOf(b.size, 1024)) != TsSniffPc.Kind.TS) throw Unsupported("hls-not-ts")
                    var st = 0
                    while (st < b.size && b[st] != 0x47.toByte()) st++
                    val whole = ((b.size - st) / 188) * 188
                    // A trailing partial packet is dropped, since each segment is handled on its
                    // own.
                    if (whole > 0) { state = State.RECORDING; write(b, st, whole) }
                }
                last = sg.seq
            }
            // An ended playlist returns to run, which then reconnects.
            if (pl.ended) return
            // Example: a 10 s target polls every 5 s, and a 1 s target is clamped up to 1 s.
            Thread.sleep((pl.targetMs / 2).coerceIn(1000L, 6000L))
            pl = counted(plUrl) { c, s ->
                plUrl = c.url.toString()
                TsHlsPc.parse(String(s.readBytes()), plUrl)
            }
        }
    }

    // Disconnecting unblocks a pending read; the join and the ring close run on their own thread
    override fun close() {
        if (closing) return
        closing = true
        runCatching { conn?.disconnect() }
        thread.interrupt()
        // The ring is closed only after the recorder thread ends or 5 s pass.
        Thread({ runCatching { thread.join(5000) }; ring.close(); state = State.CLOSED }, "flex-livetap-close").apply { isDaemon = true }.start()
        TapServer.forget(this)
    }

    enum class State { STARTING, RECORDING, RECONNECTING, UNSUPPORTED, FAILED, CLOSED }
    // Thrown to leave run without retrying.
    private class Unsupported(why: String) : Exception(why)

    companion object {
        private val ids = AtomicInteger()
        // Connections open across every tap in the process
        val allOpen = AtomicInteger(0)
        /**
         * Longest time run waits for other taps' connections to close.
         */
        const val QUIET_WAIT_MS = 3000L
        // Longest wait for the tap's first packets before the player starts
        const val HANDOFF_WAIT_MS = 15_000L
        const val CLOSE_GRACE_MS = 400L
        /**
         * Shared by all taps; set whenever any counted connection closes.
         */
        @Volatile var lastClose = 0L
        // Ring size in bytes (1500 MiB)
        const val DEFAULT_CAP = 1572864000L
        /**
         * Index samples older than two hours are dropped.
         */
        const val KEEP_MS = 7_200_000L
        const val INDEX_MS = 250L
        const val LIVE_BACK_MS = 1500L
        /**
         * The seventh failure ends the tap as FAILED.
         */
        const val MAX_RECONNECTS = 6
    }
}
