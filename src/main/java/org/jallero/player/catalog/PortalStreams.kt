/*
 * Keeps at most one open stream per portal id, in process-wide state guarded by the object's
 * monitor. acquire swaps in the new holder and closes the displaced one on a daemon thread. A
 * displaced owner is refused only while another owner holds that slot. heldByOther, stillMine and
 * asDisplaced let a running stream learn it was pushed out and report its failure as OneAtATime,
 * which isOne detects.
 */
package org.jallero.player.catalog

import androidx.annotation.VisibleForTesting
import java.io.IOException
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * One stream per portal at a time: taking a portal's slot closes the stream that held it.
 */
object PortalStreams {

    /**
     * owner says who holds the slot, while src names the particular stream, so release removes
     * only its own entry.
     */
    private class Holder(val owner: Any, val src: Any, val close: () -> Unit)

    private val open = HashMap<Long, Holder>()
    /**
     * Owners pushed out of some slot. The weak keys let an owner that is otherwise unreferenced
     * drop out of the set.
     */
    private val pushedOut: MutableSet<Any> = Collections.newSetFromMap(WeakHashMap())

    /** Times an owner was pushed out of a slot by another. */
    @Volatile
    var displaced = 0
        private set

    /** Closes of displaced streams that have started but not yet finished. */
    val closing = AtomicInteger()

    /**
     * Take the slot of [pid] for [owner], whose stream is [src] and is closed by [close].
     *
     * If [owner] was pushed out earlier and another owner now holds the slot, this throws
     * [OneAtATime]. A previous holder with a different owner is pushed out and its stream
     * is closed on a background thread.
     */
    fun acquire(pid: Long, owner: Any, src: Any, close: () -> Unit) {
        // Only the bookkeeping runs under the lock. The old stream is closed after the lock is
        // left, so a slow close never blocks other callers.
        val old = synchronized(this) {
            val cur = open[pid]
            // An owner that was pushed out may not take the slot back from whoever holds it.
            if (cur != null && cur.owner !== owner && owner in pushedOut) throw OneAtATime()
            // A successful take clears the mark. For example, an owner pushed out of pid 5 may
            // retake pid 5 once it is empty again.
            pushedOut.remove(owner)
            (cur?.takeIf { it.owner !== owner })
                ?.also {
                    // When the same owner acquires again, its old holder is replaced without being
                    // marked, counted or closed.
                    pushedOut.add(it.owner)
                    displaced++
                }
                .also { open[pid] = Holder(owner, src, close) }
        }
        if (old != null) {
            // Closed off the caller's thread; failures while closing are ignored.
            closing.incrementAndGet()
            // This is a daemon thread, so a hanging close never keeps the process alive. closing
            // stays raised until the finally runs.
            Thread({
                try {
                    runCatching { old.close() }
                } finally {
                    closing.decrementAndGet()
                }
            }, "portal-one-stream")
                .apply { isDaemon = true }.start()
        }
    }

    /**
     * Forget [pid], if that slot still belongs to [src].
     */
    fun release(pid: Long, src: Any) {
        // src is compared by identity, so a displaced stream releasing late cannot remove its
        // successor's entry.
        synchronized(this) { if (open[pid]?.src === src) open.remove(pid) }
    }

    /**
     * True if the slot of [pid] is held by an owner other than [owner].
     */
    fun heldByOther(pid: Long, owner: Any): Boolean =
        synchronized(this) {
            val cur = open[pid]
            cur != null && cur.owner !== owner
        }

    /**
     * If someone other than [owner] holds [pid], runs [close] (ignoring its failure) and
     * throws [OneAtATime].
     */
    fun stillMine(pid: Long, owner: Any, close: () -> Unit) {
        if (heldByOther(pid, owner)) {
            runCatching { close() }
            throw OneAtATime()
        }
    }

    /**
     * True if [e] is, or carries in its cause chain, a [OneAtATime]. Bounded to twelve hops
     * since a cause chain may loop.
     */
    fun isOne(e: Throwable?): Boolean =
        generateSequence(e) { it.cause }.take(12).any { it is OneAtATime }

    /**
     * Reclassify [e] as [OneAtATime] when another owner holds [pid] (negative pids are
     * never reclassified), keeping [e] as the cause.
     */
    fun asDisplaced(pid: Long, owner: Any, e: Throwable): Throwable =
        if (e is OneAtATime || pid < 0 || !heldByOther(pid, owner)) e
        else OneAtATime().apply { initCause(e) }

    @VisibleForTesting
    fun resetForTest() {
        synchronized(this) {
            open.clear()
            pushedOut.clear()
            displaced = 0
        }
    }

    class OneAtATime : IOException(ONE)

    const val ONE = "One channel at a time on this portal"
}
