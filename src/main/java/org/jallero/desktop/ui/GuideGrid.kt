/*
 * Works out time positions for the programme guide by rounding instants to half-hour steps or
 * midnight in the default time zone, choosing a viewport start, and finding the programme airing
 * at a time and its neighbours in a list.
 */
package org.jallero.desktop.ui

import java.util.Calendar
import org.jallero.player.catalog.Prog

/** Window-based logic for the EPG grid. */
object GuideGrid {
    const val SPAN_MS = 3 * 60 * 60 * 1000L    // 3 h
    const val STEP_MS = 30 * 60 * 1000L        // 30 min
    const val DAY_MS = 24 * 60 * 60 * 1000L
    const val DAYS_BACK = 3
    const val DAYS_AHEAD = 2

    /**
     * For example, 14:47:12 becomes 14:30:00 and 14:12 becomes 14:00:00.
     */
    fun floorStep(t: Long) = Calendar.getInstance().run {
        timeInMillis = t; set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        set(Calendar.MINUTE, if (get(Calendar.MINUTE) < 30) 0 else 30)
        timeInMillis
    }

    fun startOfDay(t: Long) = Calendar.getInstance().run {
        timeInMillis = t; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); timeInMillis
    }

    /** Viewport start: one step before the step boundary at or below [t]. */
    fun windowFor(t: Long) = floorStep(t) - STEP_MS

    /**
     * End is exclusive, so a programme ending exactly at t doesn't match; gives null if none airs.
     */
    fun at(shows: List<Prog>, t: Long) = shows.firstOrNull { it.start <= t && it.end > t }

    /** The programme before the one airing at [t] (by list order). */
    fun prev(shows: List<Prog>, t: Long): Prog? {
        val here = at(shows, t)
        // With nothing airing at t, this falls back to the last programme starting before t.
        return shows.lastOrNull { it.start < (here?.start ?: t) }
    }

    /** The programme after the one airing at [t]. */
    fun next(shows: List<Prog>, t: Long): Prog? {
        val here = at(shows, t)
        // The start > t test means that with nothing airing, the first programme starting after t
        // is picked.
        return shows.firstOrNull { it.start >= (here?.end ?: t) && it.start > t }
    }
}
