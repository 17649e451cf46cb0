/*
 * Downloads an Xtream source's movie and series catalogs, with one background reader thread per
 * kind, and hands the rows to a VodSink from the calling thread. On a first load, rows stream in
 * chunks through a bounded per-kind queue guarded by a single monitor. On a quiet refresh, the
 * reader gathers the whole list while holding a one-slot semaphore turn, and the drainer replaces
 * the stored list in one step. The calling thread drains the queues, counts readers whose final
 * task is still pending, records per-kind errors and tells the failing kind's reader to stop.
 * After joining the readers, the first recorded error is mapped to a user message and thrown;
 * otherwise the saved counts are returned.
 */
package org.jallero.player.catalog

import android.database.sqlite.SQLiteException
import android.os.Process
import com.google.gson.JsonParseException
import java.io.IOException
import java.util.Collections
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

// VOD movie/series sync.
class VodSync(
    private val net: Net = Http,
    private val progress: (String) -> Unit = {},
    private val saved: (String, Int) -> Unit = { _, _ -> },
    private val chunk: Int = CHUNK,
    private val firstChunk: Int = FIRST_CHUNK,
) {
    // Set just before fail, which reads it to name the kind in its message.
    var what = "Movies"   // word in errors: who was downloading
        private set
    // Kinds whose build threw this run.
    var failed = setOf<String>(); private set
    // Updated inside put under the queue monitor and never reset by run, so it keeps the highest
    // value across runs.
    var maxQueued = 0; private set   // most chunks waiting in one kind's queue
    // Written from reader threads using wholeNow's count, and also never reset by run.
    var maxWhole = 0; private set    // most refresh downloads held at once
    // Entries are "kind:groups", "kind+N" per chunk, "kind=" when saved and "kind!" on an error;
    // run never clears it.
    val log: Queue<String> = ConcurrentLinkedQueue() // per-event trace

    // Any network or parse failure yields an empty list, so missing groups never fail the sync.
    private fun groups(src: Source.Xtream, action: String): List<Group> = runCatching {
        net.open(Xtream.apiUrl(src, action), 30_000).use {
            Xtream.parseGroups(Xtream.asArray(it.readText(), "Groups"))
        }
    }.getOrDefault(emptyList())

    // One worker per kind streams from the server; this thread drains the
    // kind the sink prefers (see [VodSink.prefer]), else the other kind.
    fun run(src: Source.Xtream, sink: VodSink, kinds: Set<String> = setOf("m", "s")): Result {
        // Cleared first so a previous run's failures don't show; the finally block writes it
        // again.
        failed = emptySet()
        // Returns before sink.want, so no reader is started.
        if (kinds.isEmpty()) return Result(0, 0) // nothing to fetch
        sink.want(kinds)
        progress("Downloading movies and series")
        // Groups are fetched before the catalog.
        val mg = if ("m" in kinds) groups(src, "get_vod_categories") else emptyList()
        val sg = if ("s" in kinds) groups(src, "get_series_categories") else emptyList()

        // Asked once per kind: a first load (chunked) or a quiet refresh (whole list).
        val first = HashMap<String, Boolean>()
        val err = Collections.synchronizedMap(HashMap<String, Throwable>())
        for (kind in kinds) {
            // A firstLoad that throws counts as false, which makes that kind a quiet refresh.
            first[kind] = runCatching { sink.firstLoad(kind) }.getOrDefault(false)
            if (first[kind] == true) {
                try {
                    sink.startLoad(kind, if (kind == "m") mg else sg)
                    log += "$kind:groups"
                } catch (t: Throwable) {
                    // An interrupt leaves run; any other startLoad error marks the kind failed,
                    // and such a kind gets no reader.
                    if (t is InterruptedException) throw t
                    err[kind] = t
                }
            }
        }

        // One monitor guards bufs and unfinished; readers and the drainer both wait on it in 200
        // ms steps and notifyAll after each change.
        val q = Object()
        val bufs = mapOf("m" to ArrayDeque<Task>(), "s" to ArrayDeque<Task>())
        val stopped = ConcurrentHashMap.newKeySet<String>()
        var unfinished = 0 // readers whose last task hasn't been taken yet
        // Kept at least 1 so a zero or negative MAX_PENDING can't block every chunk forever.
        val pending = MAX_PENDING.coerceAtLeast(1)
        // One whole-list download at a time; first loads don't wait for a turn.
        val wholeGate = Semaphore(1)
        val wholeHeld = ConcurrentHashMap.newKeySet<String>()
        val wholeNow = AtomicInteger()
        val counts = ConcurrentHashMap<String, Int>()   // rows seen per kind
        var lineAt = 0L                                 // when the line last changed
        val downloads = kinds.filter { it !in err }.map { kind ->
          synchronized(q) { unfinished++ } // count before the thread exists, or the reader can finish first and the writer stops early
          Thread({
            // Below the default priority.
            runCatching { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND) }
            try {
                // A quiet refresh holds a whole list, so it waits for a turn.
                if (first[kind] != true) {
                    // Polling in 200 ms steps lets a stopped kind leave the wait instead of
                    // blocking on acquire.
                    while (!wholeGate.tryAcquire(200, TimeUnit.MILLISECONDS)) {
                        if (kind in stopped) throw Stopped()
                    }
                    // Marks this kind as the holder, so releaseWhole gives the permit back once
                    // even though several paths call it.
                    wholeHeld += kind
                    maxWhole = maxOf(maxWhole, wholeNow.incrementAndGet())
                }
                val buf = ArrayList<Any>()
                var n = 0
                // With the defaults, 9000 rows go out as chunks of 500, 4000, 4000 and a leftover
                // 500, then End(9000).
                var size = firstChunk
                // The first chunk has firstChunk rows, later ones chunk rows.
                // A quiet refresh collects the whole list instead.
                val each: (Any) -> Unit = { x ->
                    if (kind in stopped) throw Stopped()
                    buf += x
                    n++
                    if (first[kind] == true) {
                        if (buf.size >= size) {
                            // A copy is queued because buf is cleared and reused right after.
                            put(q, bufs, pending, stopped, Task.Chunk(kind, ArrayList(buf)))
                            buf.clear()
                            size = chunk
                        }
                    } else if (kind == "m" && n % 5000 == 0) {
                        // The quiet path hands nothing over until the end, so
                        // report reading progress meanwhile.
                        progress("Reading movies: $n")
                    }
                }
                // The parser calls each per row, so a Stopped thrown from each aborts the parse
                // mid-stream.
                if (kind == "m") net.open(Xtream.apiUrl(src, "get_vod_streams"), 300_000).use { Vod.parseMovies(it, each) }
                else net.open(Xtream.apiUrl(src, "get_series"), 300_000).use { Vod.parseShows(it, each) }
                if (first[kind] == true) {
                    if (buf.isNotEmpty()) put(q, bufs, pending, stopped, Task.Chunk(kind, ArrayList(buf)))
                    put(q, bufs, pending, stopped, Task.End(kind, n))
                } else {
                    // A refresh queues its buffer as is, since nothing reuses it.
                    put(q, bufs, pending, stopped, Task.Whole(kind, buf))
                }
            } catch (_: Stopped) {
                // Giving the turn back before queueing the end lets a kind waiting for a turn
                // start at once.
                releaseWhole(wholeHeld, wholeNow, wholeGate, kind)
                // End with -1 so the drainer stops waiting for this kind.
                put(q, bufs, pending, stopped, Task.End(kind, -1))
            } catch (t: Throwable) {
                releaseWhole(wholeHeld, wholeNow, wholeGate, kind)
                // Sent to the drainer, which rethrows it on the calling thread so it is recorded
                // like its own errors.
                put(q, bufs, pending, stopped, Task.Fail(kind, t))
            }
          }, "flex-vod-$kind").also { it.isDaemon = true; it.start() }
        }

        var movies = 0
        var shows = 0
        var cut = false
        // Starts as "s" so that, with no preference, the alternation tries movies first.
        var lastKind = "s"
        try {
          while (true) {
            val task = synchronized(q) {
                var next: Task? = null
                while (true) {
                    // A prefer call that throws counts as no preference.
                    val pref = runCatching { sink.prefer() }.getOrNull()
                    // Takes the preferred kind's queue if it is non-empty, else the kind not
                    // served last, else any non-empty queue.
                    val buf = pref?.let { bufs[it] }?.takeIf { it.isNotEmpty() }
                        ?: bufs[if (lastKind == "m") "s" else "m"]?.takeIf { it.isNotEmpty() }
                        ?: bufs.values.firstOrNull { it.isNotEmpty() }
                    if (buf != null) {
                        val t = buf.removeFirst()
                        lastKind = t.kind
                        // Wakes readers blocked in put on a full queue.
                        q.notifyAll()
                        next = t
                        break
                    }
                    // The loop ends only when every reader's final task has been taken and all
                    // queues are empty.
                    if (unfinished == 0) break
                    q.wait(200)
                }
                next
            } ?: break
            val kind = task.kind
            // These are a reader's final task; chunks are not.
            if (task is Task.Fail || task is Task.End || task is Task.Whole) {
                synchronized(q) { unfinished-- }
            }
            // Once a kind has an error, its chunks and ends are dropped, while Fail tasks still
            // reach the catch below.
            if (kind in err && task !is Task.Fail) {
                // A discarded whole list still gives back its turn.
                if (task is Task.Whole) releaseWhole(wholeHeld, wholeNow, wholeGate, kind)
                continue // a failed part: let the others finish
            }
            try {
                when (task) {
                    is Task.Chunk -> {
                        // The cast holds because "m" readers queue only rows from parseMovies.
                        if (kind == "m") sink.appendMovies(task.items as List<Movie>)
                        else sink.appendShows(task.items as List<Show>)
                        counts[kind] = (counts[kind] ?: 0) + task.items.size
                        // Also report progress under the sink's own pid.
                        (sink as? PidSink)?.let {
                            VodLoad.progress(it.pid, kind, counts[kind] ?: 0)
                        }
                        log += "$kind+${task.items.size}"
                        lineAt = lineSoon(lineAt, first, counts)
                    }
                    is Task.End -> if (task.n >= 0) {
                        sink.endLoad(kind, task.n)
                        log += "$kind="
                        if (kind == "m") movies = task.n else shows = task.n
                        saved(kind, task.n)
                        // force it, or the last count can't be what reaches the screen
                        lineAt = lineSoon(lineAt, first, counts, force = true)
                    }
                    is Task.Whole -> {
                      try {
                        if (kind == "m") {
                            progress("Saving ${task.items.size} movies")
                            sink.replaceMovies(mg, task.items as List<Movie>); movies = task.items.size
                        } else {
                            progress("Saving ${task.items.size} series")
                            sink.replaceShows(sg, task.items as List<Show>); shows = task.items.size
                        }
                        log += "$kind="; saved(kind, task.items.size)
                      } finally {
                        // Give back the turn once the list is written.
                        releaseWhole(wholeHeld, wholeNow, wholeGate, kind)
                      }
                    }
                    is Task.Fail -> throw task.e
                }
            } catch (t: Throwable) {
                // An interrupt goes on to the outer handler; any other error fails only this kind.
                if (t is InterruptedException) throw t
                err[kind] = t
                // The reader sees this at its next row, or while waiting in put or for a turn, and
                // then ends with -1.
                stopped += kind
                log += "$kind!"
                // Tell the sink this first load failed.
                if (first[kind] == true) runCatching { sink.loadFailed(kind) }
            }
          }
        } catch (t: InterruptedException) {
            // cut skips the joins so an interrupted caller returns without waiting on readers.
            stopped += kinds; cut = true; throw t
        } finally {
            // Failed kinds are stopped before the joins, so their readers wind down instead of
            // running to the end.
            stopped += kinds.filter { it in err }
            // Join readers, bounded in case a socket never answers, unless interrupted.
            if (!cut) {
                for (t in downloads) {
                    // Waits up to 300 s per reader.
                    runCatching { t.join(300_000) }
                }
            }
            // Give back any turn still held.
            for (kind in kinds) releaseWhole(wholeHeld, wholeNow, wholeGate, kind)
            // Called only when at least one kind was a first load.
            if (first.values.any { it }) runCatching { sink.finishLater() }
            failed = err.keys.toSet()
        }
        // Movies are reported first; a series error mentions saved movies when both were asked.
        err["m"]?.let { what = "Movies"; fail(it, null) }
        // fail always throws, so when both kinds failed only the movies error reaches the caller.
        err["s"]?.let { what = "Series"; fail(it, "movies".takeIf { "m" in kinds }) }
        // Reached only with no errors; kinds not asked for stay 0.
        return Result(movies, shows)
    }

    // Thrown only to unwind a reader whose kind was stopped.
    private class Stopped : RuntimeException()

    // Separate queue per kind. Chunks are bounded per kind; whole lists,
    // ends and failures are not.
    private sealed class Task(val kind: String) {
        /**
         * Chunks come only from first loads and Whole only from refreshes; End's n is the row
         * count, or -1 when the reader stopped.
         */
        class Chunk(kind: String, val items: List<Any>) : Task(kind)
        class Whole(kind: String, val items: List<Any>) : Task(kind)
        class End(kind: String, val n: Int) : Task(kind)
        class Fail(kind: String, val e: Throwable) : Task(kind)
    }

    // Does nothing unless k holds a turn, so repeated calls release the permit at most once.
    private fun releaseWhole(
        wholeHeld: ConcurrentHashMap.KeySetView<String, Boolean>,
        wholeNow: AtomicInteger,
        wholeGate: Semaphore,
        k: String,
    ) {
        if (wholeHeld.remove(k)) { wholeNow.decrementAndGet(); wholeGate.release() }
    }

    // Only a Chunk can block here, while the kind already has pending chunks queued; waiting on a
    // stopped kind throws Stopped. Ends, Whole and Fail tasks never wait, so the Stopped handler
    // can always queue its end.
    private fun put(q: Object, bufs: Map<String, ArrayDeque<Task>>, pending: Int, stopped: ConcurrentHashMap.KeySetView<String, Boolean>, t: Task) {
        synchronized(q) {
            val buf = bufs.getValue(t.kind)
            // Non-chunk tasks in the queue don't count toward the limit.
            if (t is Task.Chunk) while (buf.count { it is Task.Chunk } >= pending) {
                if (t.kind in stopped) throw Stopped(); q.wait(200)
            }
            buf += t
            maxQueued = maxOf(maxQueued, buf.count { it is Task.Chunk })
            q.notifyAll()
        }
    }

    // Progress line for first loads; counts only the kinds loading for the first time.
    private fun line(first: Map<String, Boolean>, counts: Map<String, Int>): String? {
        if (first.values.none { it }) return null // quiet refreshes have no screen to report on
        // Kinds on a quiet refresh pass null even if they have counts.
        val movies = counts["m"]?.takeIf { first["m"] == true }
        val shows = counts["s"]?.takeIf { first["s"] == true }
        return VodLoad.line(movies, shows)
    }

    // Shows the line at most every LINE_MS unless forced. Returns the time of
    // the last line actually shown; with nothing shown, the old time stays.
    private fun lineSoon(lineAt: Long, first: Map<String, Boolean>, counts: Map<String, Int>, force: Boolean = false): Long {
        val now = System.currentTimeMillis()
        // lineAt starts at 0, so the first call always shows; after a line at 10000, a call at
        // 11500 returns 10000 unchanged.
        if (!force && now - lineAt < LINE_MS) return lineAt
        // With no first load there is no line, and the old time is kept.
        val line = line(first, counts) ?: return lineAt
        progress(line)
        return now
    }

    // Each count is either End's n or the whole list's size, and stays 0 for a kind that failed or
    // was not fetched.
    data class Result(val movies: Int, val shows: Int)

    // Maps a download or storage error to a message for the user; errors of
    // other types are rethrown as they are.
    private fun fail(t: Throwable, savedOther: String?): Nothing {
        val what = what
        /**
         * A SyncError passes through unchanged, and an SQLiteException with no storage message is
         * rethrown raw.
         */
        val mapped = when (t) {
            is SyncError -> t
            is SQLiteException -> (
                (if (what == "Series" && savedOther != null) storageMessage(t, savedOther, "series")
                 else storageMessage(t)) ?: throw t
            ).let(::SyncError)
            is HttpStatus -> SyncError(
                "The server answered with an error (${t.code}) for ${what.lowercase()}. " +
                "Your saved list was kept."
            )
            is IOException -> SyncError(
                "$what couldn't be downloaded (the server is slow or offline). " +
                "Your saved list was kept."
            )
            is JsonParseException, is IllegalStateException -> SyncError(
                "The ${if (what == "Movies") "movie" else "series"} list was broken. " +
                "Your saved list was kept."
            )
            // A bug is reported, not explained away with "server unavailable".
            else -> throw t
        }
        throw mapped
    }

    // Any failure, including the 20 s timeout, gives an empty MovieInfo.
    fun movieInfo(src: Source.Xtream, id: String): MovieInfo = runCatching {
        net.open(Xtream.apiUrl(src, "get_vod_info", mapOf("vod_id" to id)), 20_000)
            .use { Vod.parseMovieInfo(it.readText()) }
    }.getOrDefault(MovieInfo())

    // Returns null on any failure instead of an empty value.
    fun seriesInfo(src: Source.Xtream, id: String): SeriesInfo? = runCatching {
        net.open(Xtream.apiUrl(src, "get_series_info", mapOf("series_id" to id)), 30_000)
            .use { Vod.parseSeriesInfo(it.readText()) }
    }.getOrNull()

    // CHUNK and FIRST_CHUNK are read when a VodSync is built, as constructor defaults; MAX_PENDING
    // and LINE_MS are read during each run.
    companion object {
        // Rows per chunk after the first, on a first load.
        @Volatile var CHUNK = 4_000
        // Rows in the first chunk of a first load.
        @Volatile var FIRST_CHUNK = 500
        // Chunks queued per kind before its reader waits.
        @Volatile var MAX_PENDING = 3
        // Least time between two progress lines.
        @Volatile var LINE_MS = 2_000L
    }
}
