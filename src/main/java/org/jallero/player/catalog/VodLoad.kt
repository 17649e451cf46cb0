/*
 * Tracks the progress of each movies or series load, per profile, in a concurrent map keyed by
 * profile id and kind. A load calls start, then progress as counts arrive, and ends with done, or
 * failed if it stops. Each visible change increments a Compose int state, so UI that reads ver
 * repaints. clear drops every kind of one profile, and looking holds the kind on screen separately
 * from the map.
 */
package org.jallero.player.catalog

import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.MutableIntState
import java.util.concurrent.ConcurrentHashMap
import org.jallero.player.appIntStateOf

/**
 * Live movies/series section load progress, keyed by profile + kind.
 * Also carries the kind the user is currently LOOKING at.
 */
object VodLoad {
    /**
     * n is the count reached so far; a failed entry stays in the map, so partial is still true and
     * loading is false.
     */
    data class State(val n: Int, val failed: Boolean = false)

    private val map = ConcurrentHashMap<String, State>()
    private val verState: MutableIntState = appIntStateOf(0)
    val ver: Int get() = verState.intValue
    private fun bump() { verState.intValue++ }
    /**
     * keyOf(7, "x") gives "7:x", so a profile and kind together pick one entry.
     */
    private fun keyOf(pid: Long, kind: String) = "$pid:$kind"

    fun start(pid: Long, kind: String) {
        // Starting again resets the count to zero and clears any earlier failure.
        map[keyOf(pid, kind)] = State(0)
        bump()
    }

    fun progress(pid: Long, kind: String, n: Int) {
        val old = map.put(keyOf(pid, kind), State(n))
        // Repaint only on the first count or after a failure, not every page.
        if (old == null || old.failed) bump()
    }

    fun done(pid: Long, kind: String) {
        // Bumps only when an entry existed, so a repeated done does not repaint.
        if (map.remove(keyOf(pid, kind)) != null) bump()
    }

    fun failed(pid: Long, kind: String) {
        // Does nothing if no load was started for this key.
        val old = map[keyOf(pid, kind)] ?: return
        map[keyOf(pid, kind)] = old.copy(failed = true)
        bump()
    }

    fun state(pid: Long, kind: String): State? = map[keyOf(pid, kind)]

    /** A load for this kind is running and has not failed. */
    fun loading(pid: Long, kind: String): Boolean =
        map[keyOf(pid, kind)]?.let { !it.failed } ?: false

    /** A load started this session and has not finished - the catalog on
     *  screen is a mid-load snapshot, not the full library. */
    fun partial(pid: Long, kind: String): Boolean =
        map.containsKey(keyOf(pid, kind))

    fun clear(pid: Long) {
        // The colon in the prefix keeps clear(1) from removing keys of profile 12.
        if (map.keys.removeAll { it.startsWith("$pid:") }) bump()
    }

    /**
     * Volatile because it is read and written outside the map; changing it does not bump ver.
     */
    @Volatile
    var looking: String? = null

    const val GROUP_LOADING =
        "Titles are still loading \u2014 this group fills in by itself."

    /**
     * line(1200, null) gives "Titles loading… 1,200 movies so far", and line(null, null) gives
     * "Titles loading…".
     */
    fun line(m: Int?, s: Int?): String {
        val parts = listOfNotNull(m?.let { "%,d movies".format(it) }, s?.let { "%,d series".format(it) })
        return if (parts.isEmpty()) "Titles loading…" else "Titles loading… ${parts.joinToString(" · ")} so far"
    }

    /** Drop all progress. TEST ONLY: the object is process-wide, so state
     *  left by one spec would leak into the next spec. */
    @VisibleForTesting fun resetForTest() {
        map.clear()
        looking = null
        // Bumps so any UI still watching repaints after the reset.
        bump()
    }
}
