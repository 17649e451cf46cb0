/*
 * Downloads an XMLTV guide, matches its channels to the app's channel list, and streams the
 * programmes that fall in the kept window to an EpgSink. run opens the stream through open, which
 * counts the bytes and adds gzip decoding when flagged. The channel callback builds the
 * channel-to-guide-id map and calls sink.begin; the programme callback then shifts, filters and
 * batches programmes. Batches pass through ShowWriter's bounded queue to a background thread that
 * calls sink.add while parsing continues. On success the writer is closed and sink.finish(true)
 * commits; any failure stops the writer, rolls back with finish(false) if begin ran, and rethrows
 * as SyncError.
 */
package org.jallero.player.catalog

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import org.jallero.player.safeThread

/**
 * Streams the [Xmltv] guide through a [progress]-reporting byte counter and fans
 * matched programmes to an [EpgSink]. Re-mapping and resolving channel names is
 * why this knows about [Channel]s, not just the guide.
 *
 * [shiftMs] is added to every programme's start and end before it's kept or
 * stored.
 */
class EpgSync(
    private val net: ((String) -> InputStream)? = null,
    private val progress: (String) -> Unit = {},
    private val shiftMs: Long = 0,
    private val sized: ((String) -> Http.Sized)? = null,
) {
    companion object {
        /** Capacity of the [ShowWriter] hand-off queue. */
        const val QUEUE = 4
    }

    /** Byte counter of the current download, for progress and [Result.kb]. */
    private var counted: CountingStream? = null

    // Filled by run: matched counts app channels mapped to a guide id, not distinct guide ids, and
    // progs counts only programmes kept after shifting and window filtering.
    data class Result(
        val guideChannels: Int,
        val matched: Int,
        val byName: Int,
        val progs: Int,
        /** Wall time from the start of the download through parse and the writer flush. */
        val readMs: Long = 0,
        /** Accumulated [EpgSink.add] wall time. */
        val dbMs: Long = 0,
        /** [EpgSink.finish] wall time. */
        val saveMs: Long = 0,
        val kb: Long = 0,
    )

    private fun open(url: String): InputStream {
        /**
         * The source is chosen in this order: the sized provider, then net with unknown length
         * (-1) and no gzip, then Http.sized.
         */
        val s = sized?.invoke(url) ?: net?.let { Http.Sized(it(url), -1, false) }
            ?: Http.sized(url, 300_000)
        val c = CountingStream(s.raw, s.length, progress)
        /**
         * Replaced on every open; run reads it afterwards for end() and for the kilobyte count.
         */
        counted = c
        /**
         * The counter sits under the gzip decoder, so it counts compressed bytes as they arrive.
         */
        return if (s.gzip) GZIPInputStream(c, 65_536) else c
    }

    // Blocks until download, parse and all writes finish; every failure surfaces as SyncError.
    fun run(
        url: String, channels: List<Channel>, sink: EpgSink, now: Long = System.currentTimeMillis(),
    ): Result {
        progress(GuideProgress.START)
        // Keyed by lowercase guide id, holding the largest archiveDays of the channels matched to
        // it; e.g. channels with 3 and 0 days on "bbc1" give 3.
        val want = HashMap<String, Int>()  // gid -> archiveDays
        // App Channel.id to lowercase guide id, handed to sink.begin.
        val map = HashMap<String, String>()
        var byName = 0
        var progs = 0
        var gch = 0
        // Default kept window is [now-6h, now+48h]; channels with archive days
        // keep programmes back that many days instead.
        val past = now - 21_600_000
        // Only the past bound varies: cap 2 gives keep = now − 172_800_000, while cap 0 falls back
        // to past; the future bound applies to every channel.
        val future = now + 172_800_000
        val batch = ArrayList<Prog>(2000)

        // Held so the SyncError mapping runs after finally has stopped the writer.
        var err: Exception? = null
        // Batches cross parser → writer thread → [sink], so the inserts overlap
        // the download and parse. The window filter stays on this thread so the
        // writer only handles rows that will be kept.
        val writer = ShowWriter(sink)
        // Set only once sink.begin has returned, so finish(false) is never called without an open
        // transaction.
        var began = false
        val t0 = System.nanoTime() / 1_000_000
        var readMs = 0L
        var saveMs = 0L
        try {
            open(url).use { raw ->
                Xmltv.parse(Xmltv.unpack(raw), onChannels = { chans ->
                    gch = chans.size
                    val idMap = chans.keys.associateBy { it.lowercase() }
                    val byNorm = HashMap<String, String>()
                    chans.forEach { (id, names) ->
                        names.forEach { n -> Xmltv.normName(n).takeIf { it.isNotEmpty() }?.let { byNorm.putIfAbsent(it, id.lowercase()) } }
                    }
                    channels.forEach { c ->
                        val mid = c.epg.lowercase()
                        // The epg id wins when the guide lists it, compared case-insensitively;
                        // otherwise the normalized name is looked up, and putIfAbsent means the
                        // first guide channel to claim a name keeps it.
                        val g = if (mid.isNotEmpty() && idMap.containsKey(mid)) mid
                                else Xmltv.normName(c.name).takeIf { it.isNotEmpty() }?.let { byNorm[it] }?.also { byName++ }
                        if (g != null) { map[c.id] = g; want[g] = maxOf(want[g] ?: 0, c.archiveDays) }
                    }
                    sink.begin(map)
                    began = true   // begin() is now paired with exactly one finish()
                }, onProg = { p0 ->
                    val sh = if (shiftMs == 0L) p0 else p0.copy(start = p0.start + shiftMs, end = p0.end + shiftMs)
                    val g = sh.gid.lowercase()
                    val cap = want[g] ?: return@parse   // unmatched → skip before store
                    val keep = if (cap > 0) now - cap * 86_400_000L else past
                    if (sh.end <= keep || sh.start >= future) return@parse   // outside the kept window
                    batch += sh.copy(gid = g)
                    progs++
                    if (batch.size >= 2000) { writer.put(batch.toList()); batch.clear() }
                })
            }
            // A guide that has channels but no programme in the window still commits, because only
            // an empty channel list plus zero kept programmes is rejected.
            if (!began || (gch == 0 && progs == 0)) {
                // Empty/non-XMLTV (or never opened the transaction): commit nothing and
                // keep the previous good guide.
                writer.stop()
                // Clearing began stops the catch block below from calling finish(false) a second
                // time for this SyncError.
                if (began) { sink.finish(false); began = false }
                throw SyncError("That guide link didn't contain a TV guide. Your saved guide was kept.")
            }
            counted?.end()  // pin the bar at 100% before the writer flush + finish
            progress(GuideProgress.READING)
            // The remainder under 2000 is sent as is, since nothing is added after this point.
            if (batch.isNotEmpty()) writer.put(batch)
            // Waits until every batch is written and rethrows a write error, so finish(true) never
            // commits after a failed add.
            writer.close()
            // readMs therefore includes the writer's drain time.
            readMs = System.nanoTime() / 1_000_000 - t0
            val s0 = System.nanoTime() / 1_000_000
            sink.finish(true)
            saveMs = System.nanoTime() / 1_000_000 - s0
        } catch (e: Exception) {
            // Unblock the writer first so a put() parked on a full queue can't
            // deadlock, then roll back an opened transaction.
            writer.stop()
            // Runs only if begin ran and began was not already cleared on the empty-guide path.
            if (began) sink.finish(false)
            err = e
        } finally {
            // stop is idempotent, so it is harmless after close or after the catch block has
            // already called it.
            writer.stop()
        }
        // GZIP format errors are IOExceptions, so they get the download wording.
        err?.let { e -> throw when (e) {
            is SyncError -> e   // already carries its own wording
            is HttpStatus -> SyncError("The TV guide server answered with an error (${e.code}).")
            is IOException -> SyncError("The TV guide couldn't be downloaded. Your saved guide was kept.")
            else -> SyncError("The TV guide couldn't be read (${e.javaClass.simpleName}). Your saved guide was kept.")
        } }
        // kb uses integer division of compressed bytes, e.g. 1500 bytes gives 1.
        return Result(gch, map.size, byName, progs, readMs, writer.dbMs, saveMs, (counted?.read ?: 0L) / 1024)
    }

    /**
     * Bounded pipeline between the parser and the DB writer thread: a full
     * queue makes the parser wait instead of buffering without limit.
     */
    class ShowWriter(private val sink: EpgSink) {
        /**
         * At most QUEUE batches of up to 2000 programmes wait here, which bounds memory while the
         * writer lags.
         */
        private val queue = ArrayBlockingQueue<List<Prog>>(QUEUE)
        /**
         * The end-of-stream sentinel, recognised by identity, so a real batch can never be
         * mistaken for it.
         */
        private val end = ArrayList<Prog>(0)

        @Volatile private var err: Throwable? = null
        @Volatile private var stopped = false
        @Volatile var dbMs: Long = 0
            private set

        /**
         * Started in the constructor, so every ShowWriter must be closed or stopped, or its thread
         * stays parked in take().
         */
        private val writerThread = safeThread("flex-guide-write", daemon = true) {
            var ended = false
            try {
                while (true) {
                    val b = queue.take()
                    // ended marks the normal exit so the finally block records no error.
                    if (b === end) { ended = true; return@safeThread }
                    // After stop or a write error, batches are taken and dropped so the queue
                    // keeps moving until the sentinel arrives.
                    if (stopped || err != null) continue   // drain without writing
                    try {
                        val t = System.nanoTime()
                        sink.add(b)
                        // Written only by this thread; readers see it through the volatile field,
                        // and the final value after join.
                        dbMs += (System.nanoTime() - t) / 1_000_000
                    } catch (e: Throwable) {   // the caller must never
                        err = e                // deadlock in put() on a dead writer
                    }
                }
            } finally {
                // Dying outside the sentinel path must fail the sync, not
                // wedge it in put().
                if (!ended && err == null) err = IllegalStateException("guide writer stopped")
            }
        }.apply { start() }

        private fun fail() { err?.let { throw it } }
        /**
         * Raises the writer's error if there is one, else fails once the thread has died, so the
         * offer loops cannot spin forever.
         */
        private fun gone() {
            fail()
            check(writerThread.isAlive) { "guide writer stopped" }
        }

        /** Blocks while the queue is full. Polled so a dead writer can never
         *  park the parser forever. */
        fun put(b: List<Prog>) {
            fail()
            // Each 200 ms timeout rechecks the writer's health before trying again.
            while (!queue.offer(b, 200, TimeUnit.MILLISECONDS)) gone()
        }

        /** Lets it drain and [fail]s on a write error — the success path. */
        fun close() {
            while (!queue.offer(end, 200, TimeUnit.MILLISECONDS)) gone()
            // Joining after the sentinel is accepted means err and dbMs are final when read.
            writerThread.join()
            fail()
        }

        /** Unblocks a [put] parked on a full queue and discards everything
         *  unwritten. Idempotent; the writer drains harmlessly afterwards.
         *  runCatching: called from finally, must never mask the original
         *  exception. */
        fun stop() {
            stopped = true
            // Clearing frees room so the sentinel offer succeeds, and the cleared batches never
            // reach the sink.
            queue.clear()
            // If the writer has already exited, join returns at once and the sentinel simply stays
            // queued.
            runCatching { queue.offer(end); writerThread.join() }
        }
    }
}
