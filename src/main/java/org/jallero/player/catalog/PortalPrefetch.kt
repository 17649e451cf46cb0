/*
 * Caches portal play links fetched ahead of time on one daemon scheduler thread, so a channel open
 * can consume a fresh link through take instead of waiting on the portal. Two producers feed it:
 * neighbours picks one row-neighbour of the playing channel, and focus debounces cursor moves with
 * a per-portal generation before focusAsk paces and retries. Both go through ask, which checks
 * switches, idleness, zapping, the opening window, the pacing gap and a single in-flight slot per
 * portal, then stores under "pid|cmd". Openers call yieldTo to abort a conflicting ask and then
 * take to consume; miss parks a portal until forget.
 */
package org.jallero.player.catalog

import androidx.annotation.VisibleForTesting
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.jallero.player.PortalPrefetchSwitch
import org.jallero.player.VodJob

/**
 * Pre-fetches portal play links in the background so that opening a channel
 * can start from a cached link. All fetching runs on a single background thread.
 *
 * Policy:
 *  - neighbours: one row-neighbour of the playing channel, once per playing
 *    channel until new input arrives.
 *  - focus: the cell under the cursor after a short settle, retried while the
 *    portal is paced or busy, at most [FOCUS_RETRIES] times.
 *
 * Nothing is fetched while a channel opens, while the player hides the guide,
 * or after [IDLE_MS] without input.
 */
object PortalPrefetch {
    /** How long a prefetched link is served. */
    const val FRESH_MS = 20_000L
    /** Minimum spacing between portal requests per portal. */
    const val GAP_MS = 3_000L
    /** After no input: stop prefetching until the next input. */
    const val IDLE_MS = 2 * 60 * 1000L
    const val STABLE_MS = 1_500L
    /** Default focus dwell before the cell under the cursor is fetched. */
    const val SETTLE_MS = 400L
    /** Window after a channel open during which no prefetch starts. */
    const val OPENING_MS = 2_000L
    /** Connect and read timeouts of a prefetch link request. */
    const val CONNECT_MS = 3_000
    const val READ_MS = 5_000
    /** Window after a neighbour prefetch in which trouble turns neighbour prefetch off. */
    const val TROUBLE_MS = 10_000L

    /** Master switch for prefetching. */
    @Volatile var enabled = true

    /** Tests only: restore every counter, cache and setting to its default. */
    @VisibleForTesting fun resetForTest() {
        cache.clear()
        off.clear()
        inFlight.clear()
        askThread.clear()
        aborted.set(0)
        cancelled.clear()
        nbOff.clear()
        lastNb.clear()
        nbDone.clear()
        nbFrom.clear()
        troubled.clear()
        // Wrapped so that a failing switch reset does not skip the counters and settings reset
        // after it.
        runCatching { PortalPrefetchSwitch.resetForTest() }
        lastAsk.clear()
        focusGen.clear()
        zapping.set(0)
        asked.set(0)
        misses.set(0)
        lastTouch = 0L
        enabled = true
        gapMs = GAP_MS
        settleMs = SETTLE_MS
        freshMs = FRESH_MS
    }

    /** A cached link and when it was fetched. */
    private data class Got(val link: String, val at: Long)

    /**
     * Keyed by key(pid, cmd); entries with negative pids are check entries that dropStale keeps.
     */
    private val cache = ConcurrentHashMap<String, Got>()
    /** Portals that failed; no more prefetching for them until [forget]. */
    private val off: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    // ----- request sequencer ----------------------------------------------

    /** Command currently being fetched per portal; one ask at a time. */
    private val inFlight = ConcurrentHashMap<Long, String>()
    /** Thread currently running a portal's ask. Lets the opener abort the prefetch mid-fetch. */
    private val askThread = ConcurrentHashMap<Long, Thread>()
    /** Prefetches aborted by [yieldTo]. */
    val aborted = AtomicInteger()
    /** When the last ask started per portal, for the [gapMs] pacing gate. */
    private val lastAsk = ConcurrentHashMap<Long, Long>()
    /** Debounce generation per portal for [focusAsk] — bumped by every move; an older settle is stale. */
    private val focusGen = ConcurrentHashMap<Long, Long>()
    /** Channel opens in progress; no prefetch starts while this is > 0. */
    val zapping = AtomicInteger()
    /** Last user input; prefetching stops after [IDLE_MS] without input. */
    @Volatile var lastTouch = 0L; private set

    /** Fetches actually issued. */
    val asked = AtomicInteger()
    /** Portals newly parked by [miss]. */
    val misses = AtomicInteger()

    /** Single low-priority daemon thread that runs every fetch and scheduled retry. */
    private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "portal-prefetch").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }

    /** Cache key: "pid|cmd". */
    private fun key(pid: Long, cmd: String) = "$pid|$cmd"

    /**
     * Restarts the IDLE_MS window checked by ask, and lets neighbours run again because it
     * compares lastTouch with the recorded touchAt.
     */
    fun touch(now: Long = System.currentTimeMillis()) { lastTouch = now }

    /** Test-only: block until every task already scheduled on the prefetch worker has run. */
    @VisibleForTesting fun idleForTest() { timer.submit {}.get(30, TimeUnit.SECONDS) }

    /** Master switch and the global prefetch switch; a failing switch counts as on. */
    fun on(): Boolean = enabled && runCatching { PortalPrefetchSwitch.on() }.getOrDefault(true)

    /** Whether prefetching is off for this portal. */
    fun isOff(pid: Long) = pid in off

    // ----- row-neighbours --------------------------------------------------
    /** Neighbour prefetch already handled for this playing channel at this input time. */
    private data class NbDone(val playing: String, val touchAt: Long)

    /**
     * Once set for a playing channel, neighbours skips that channel until lastTouch moves past
     * touchAt or another channel plays.
     */
    private val nbDone = ConcurrentHashMap<Long, NbDone>()
    /** Channel that was playing before the current one, per portal. */
    private val nbFrom = ConcurrentHashMap<Long, String>()
    /** Portals where neighbour prefetch is off; set by [trouble]. */
    private val nbOff: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    /** When the last neighbour prefetch succeeded per portal, for [trouble]. */
    private val lastNb = ConcurrentHashMap<Long, Long>()
    /** Portals where neighbour prefetch was turned off by [trouble]. */
    val troubled: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    /** Command whose pending link [yieldTo] cancelled; consumed by that ask. */
    private val cancelled = ConcurrentHashMap<Long, String>()

    /** Whether neighbour prefetch is allowed for this portal; a failing switch counts as on. */
    fun nbOn(pid: Long): Boolean =
        !(pid in nbOff) && runCatching { PortalPrefetchSwitch.neighbours() }.getOrDefault(true)

    /**
     * Prefetch one row-neighbour of the playing channel on the worker thread: [next], or [prev]
     * when the viewer just came from [next]. Done once per playing channel until new input arrives.
     */
    fun neighbours(pid: Long, src: Source.Portal, playing: String, next: String, prev: String) {
        // Checked on the caller thread so a disabled prefetch queues no task; ask checks the same
        // gates again on the worker.
        if (!on() || !nbOn(pid) || pid in off) return
        timer.execute {
            val done = nbDone[pid]
            if (done != null && done.playing == playing && lastTouch <= done.touchAt) return@execute
            // When the playing channel changed, the one just handled is where the viewer came
            // from; otherwise the remembered nbFrom is used. Example: done.playing A, now playing
            // B gives before A and stores A in nbFrom.
            val before = if (done != null && done.playing != playing) done.playing else nbFrom[pid]
            if (done != null && done.playing != playing) nbFrom[pid] = done.playing
            // Coming back from [next] means the viewer is moving towards [prev].
            val target = (if (before != null && before == next && prev.isNotEmpty() && prev != next) prev else next)
                .ifEmpty { prev }
            // With no target, or a target equal to the playing channel, the pass is marked done so
            // it does not repeat until new input. Example: before C, next C, prev A picks A; an
            // empty next falls back to prev.
            if (target.isEmpty() || target == playing) {
                nbDone[pid] = NbDone(playing, lastTouch)
                return@execute
            }
            // Captured before the fetch, which can take up to READ_MS, so input arriving meanwhile
            // is newer than touchAt and triggers another pass.
            val touchedAt = lastTouch
            // Only a successful fetch stamps lastNb; a refused ask (paced, busy, idle) leaves
            // nbDone unchanged so a later call tries again.
            if (!fresh(pid, target)) {
                val fetched = ask(pid, src, target).also { if (it) lastNb[pid] = System.currentTimeMillis() }
                if (!fetched) return@execute
            }
            nbDone[pid] = NbDone(playing, touchedAt)
        }
    }

    /**
     * Record trouble attributed to a neighbour prefetch. Within [TROUBLE_MS] of the last
     * neighbour prefetch this turns neighbour prefetch off for the pid. Returns whether it did.
     */
    fun trouble(pid: Long, now: Long = System.currentTimeMillis()): Boolean {
        // Trouble counts only after a neighbour fetch succeeded. Example: lastNb 100_000 and now
        // 108_000 gives 8_000, within TROUBLE_MS, so neighbour prefetch turns off; now 111_000
        // returns false.
        val at = lastNb[pid] ?: return false
        if (now - at > TROUBLE_MS || pid in nbOff) return false
        nbOff.add(pid); troubled.add(pid)
        return true
    }

    /**
     * A missing entry is not fresh; an entry exactly freshMs old is not fresh either.
     */
    private fun fresh(pid: Long, cmd: String, now: Long = System.currentTimeMillis()) =
        cache[key(pid, cmd)]?.let { now - it.at < freshMs } == true

    /**
     * Drop every entry already past [freshMs], except check entries (negative pids).
     * Called on every store, so links of portals that are never played again don't
     * sit on the heap for the whole session.
     */
    fun dropStale(now: Long = System.currentTimeMillis()) {
        // Uses >= so it removes exactly the entries that fresh rejects.
        cache.entries.removeIf { !it.key.startsWith("-") && now - it.value.at >= freshMs }
    }

    /** Cache size. */
    fun kept() = cache.size

    /** TEST ONLY: seed a cache entry directly, without a live portal. */
    @VisibleForTesting fun putForTest(pid: Long, cmd: String, link: String, at: Long) {
        cache[key(pid, cmd)] = Got(link, at)
    }

    // ----- prefetching -----------------------------------------------------
    /**
     * Fetch [cmd]'s link and cache it, unless prefetching is off, the link is still
     * fresh, the guide is hidden, input is too old, a channel is opening, the portal
     * is paced or another ask is in flight. Returns whether a link was cached.
     */
    @VisibleForTesting
    fun ask(pid: Long, src: Source.Portal, cmd: String, now: Long = System.currentTimeMillis()): Boolean {
        if (!on() || pid in off || fresh(pid, cmd, now)) return false
        if (VodJob.hidden) return false
        // Unprompted traffic only while the viewer is actually driving.
        if (now - lastTouch > IDLE_MS) return false
        // Don't begin a fetch while a channel open is in progress.
        if (zapping.get() > 0) return false
        // Keep prefetch out of the window right after a channel open.
        val sinceOpen = now - PortalLinks.openingAt
        // A negative difference does not block. Example: openingAt 10_000 blocks at 11_500 (1_500
        // ms) and allows at 12_000.
        if (sinceOpen in 0..<OPENING_MS) return false
        // A portal with no lastAsk compares against zero, so its first ask passes the gap.
        if (now - (lastAsk[pid] ?: 0) < gapMs) return false
        // One ask per portal. Neighbour and focus both flow here.
        if (inFlight.putIfAbsent(pid, cmd) != null) return false
        // Clears a cancellation left by an earlier ask that got no link, so it cannot drop this
        // ask's result.
        cancelled.remove(pid)
        try {
            val s = PortalLinks.liveSession(pid, src) ?: return false
            // Checked again because liveSession may take time and a channel open may have begun
            // meanwhile.
            if (!s.isOpen || zapping.get() > 0) return false     // closed, or a zap began meanwhile
            val ask = PortalLinks.asker(pid, src) ?: return false
            // Stamped with the clock at issue time rather than the now parameter, which may be
            // older.
            lastAsk[pid] = System.currentTimeMillis()
            asked.incrementAndGet()
            // Registered just before the request and removed in the inner finally, so yieldTo
            // aborts only while the request runs; one that came earlier is checked below.
            askThread[pid] = Thread.currentThread()       // lets [yieldTo] abort this ask
            val link = try {
                // Any failure, including an abort from yieldTo, becomes a null link; a yieldTo that
                // came before the thread was registered had nothing to abort, so the request is not
                // sent at all.
                if (cancelled[pid] == cmd) null
                else runCatching { ask.link(cmd, READ_MS, CONNECT_MS, false, true) }.getOrNull()
            } finally {
                askThread.remove(pid)
            }
            if (link == null) return false
            // remove returns the cancelled command; only a match with this cmd discards the link.
            if (cancelled.remove(pid) == cmd) return false    // cancelled by [yieldTo] — drop the link
            // Pruning on each store keeps the cache bounded by what was fetched within freshMs.
            dropStale()
            cache[key(pid, cmd)] = Got(link, System.currentTimeMillis())
            return true
        } finally {
            inFlight.remove(pid)
        }
    }

    /**
     * Take the pre-fetched link if one is fresh; else null. The entry is consumed.
     * If [cmd] is being fetched right now, wait up to [READ_MS] for it to land.
     */
    fun take(pid: Long, cmd: String, now: Long = System.currentTimeMillis()): String? {
        if (pid in off) return null
        // When the opener wants the command being fetched now, it polls every 20 ms until the slot
        // clears or READ_MS passes, reusing that result instead of issuing a second request.
        if (inFlight[pid] == cmd) {
            val deadline = now + READ_MS
            while (inFlight[pid] == cmd && System.currentTimeMillis() < deadline) Thread.sleep(20)
        }
        // The entry is removed even when stale. Freshness uses the later of now and the clock, so
        // waiting counts. Example: at 0, now 19_000, wait ends 21_000, so 21_000 is at least
        // freshMs 20_000 and null is returned.
        return cache.remove(key(pid, cmd))?.let { got ->
            got.link.takeIf { maxOf(now, System.currentTimeMillis()) - got.at < freshMs }
        }
    }

    /**
     * Cancel the ask in flight on this portal when it fetches a different command:
     * its link is not cached and its request is aborted. No-op when [cmd] itself is in flight.
     */
    fun yieldTo(pid: Long, cmd: String) {
        val inFlightCmd = inFlight[pid] ?: return      // portal idle
        if (inFlightCmd == cmd) return
        // Set before the abort, so even when the abort misses, a late link is dropped at the
        // cancelled check in ask.
        cancelled[pid] = inFlightCmd                   // so a late successful link is dropped, not cached
        askThread[pid]?.let { aborted.incrementAndGet(); PortalHttp.abort(it) }
    }

    /** The portal failed: stop asking, drop anything it left behind. */
    fun miss(pid: Long) {
        // add returns false for an already parked portal, so misses counts each portal once per
        // park.
        if (off.add(pid)) misses.incrementAndGet()
        // The trailing bar keeps pid 1 from matching keys of pid 12.
        cache.keys.removeAll { it.startsWith("$pid|") }
    }

    /** TEST ONLY: read a cached link without consuming it. */
    @VisibleForTesting fun peekForTest(pid: Long, cmd: String): String? = cache[key(pid, cmd)]?.link

    /** Store a link for a check entry; only negative pids are kept, and [dropStale] leaves them alone. */
    fun keepForCheck(pid: Long, cmd: String, link: String, at: Long) {
        if (pid < 0L) cache[key(pid, cmd)] = Got(link, at)
    }

    /** Forget everything about this portal and allow prefetching for it again. */
    fun forget(pid: Long) {
        // Neighbour-off state from trouble (nbOff, troubled) stays in place here.
        cache.keys.removeAll { it.startsWith("$pid|") }
        off.remove(pid)
        lastAsk.remove(pid)
        nbDone.remove(pid)
        nbFrom.remove(pid)
    }

    /**
     * Debounce the focus move to [cmd], then [focusAsk] it after [settleMs]. Each move bumps the
     * portal's generation so a stale settle does nothing.
     */
    fun focus(pid: Long, src: Source.Portal, cmd: String) {
        if (!on() || pid in off || cmd.isEmpty()) return
        touch()
        // Example: focusGen 3 becomes 4; a settle scheduled with 3 then returns at the generation
        // check in focusAsk.
        val gen = (focusGen[pid] ?: 0) + 1
        focusGen[pid] = gen
        timer.schedule({ focusAsk(pid, src, cmd, gen, 0) }, settleMs, TimeUnit.MILLISECONDS)
    }

    /** Invalidate the pending focus prefetch for this portal. */
    fun unfocus(pid: Long) { focusGen[pid] = (focusGen[pid] ?: 0) + 1 }

    /**
     * Fetch [cmd] once the pacing gap has passed and no ask is in flight; otherwise retry
     * later, until [FOCUS_RETRIES] retries, after which the ask is tried regardless.
     */
    private fun focusAsk(pid: Long, src: Source.Portal, cmd: String, gen: Long, retries: Int) {
        if (focusGen[pid] != gen) return                  // viewer moved on within the settle
        if (fresh(pid, cmd)) return                       // already cached
        // Example: gapMs 3_000, lastAsk 10_000, clock 11_200 gives left 1_800, so the retry runs
        // in 1_800 ms.
        val left = gapMs - (System.currentTimeMillis() - (lastAsk[pid] ?: 0))
        // && binds tighter than ||, so reaching FOCUS_RETRIES calls ask even when paced or busy;
        // ask may still refuse.
        if (left <= 0L && !inFlight.containsKey(pid) || retries >= FOCUS_RETRIES) {
            ask(pid, src, cmd)
            return
        }
        // The delay is clamped to at least 100 ms, so a passed gap with an ask in flight still
        // waits 100 ms, and to at most gapMs.
        timer.schedule(
            { focusAsk(pid, src, cmd, gen, retries + 1) },
            left.coerceIn(100L, gapMs.coerceAtLeast(100L)),
            TimeUnit.MILLISECONDS,
        )
    }

    /**
     * Pacing gap per portal read by ask and focusAsk; resetForTest restores GAP_MS.
     */
    @Volatile var gapMs = GAP_MS

    /**
     * Runs with retries 0 to 3 may reschedule; the run with retries 4 calls ask unconditionally.
     */
    const val FOCUS_RETRIES = 4
    /**
     * Delay between focus and the first focusAsk run.
     */
    @Volatile var settleMs = SETTLE_MS
    /**
     * Age limit used by fresh, dropStale and take.
     */
    @Volatile var freshMs = FRESH_MS
}
