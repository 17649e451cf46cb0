/*
 * Turns a list of recording plans and the current time into three lists: plans to start now,
 * recordings to stop, and plans that were missed. The thresholds default to the shared early and
 * late pads.
 */
package org.jallero.desktop.live

/**
 * Pure scheduling decisions for planned recordings: one definition of
 * "what starts, what stops, what was missed".
 */
object RecPlanner {
    /**
     * User preferences: begin capturing up to this many ms BEFORE nominal start,
     * and stop this many ms AFTER nominal end. Volatile: read from several threads.
     */
    @Volatile var earlyMs: Long = 2 * 60_000L
    @Volatile var lateMs: Long = 5 * 60_000L

    data class Step(
        val start: List<RecPlan>,   // planned: the capture should begin NOW
        val stop: List<RecPlan>,    // recording: ended + late-pad elapsed
        val missed: List<RecPlan>,  // planned whose end passed before ever starting
    )

    /** Pure: given the ledger and the clock, what should change. No side effects. */
    fun step(all: List<RecPlan>, now: Long, early: Long = earlyMs, late: Long = lateMs): Step {
        /**
         * A plan can start from start minus early until its end. For example, start 10:00, early 2
         * min and end 11:00 make it eligible from 9:58 until just before 11:00.
         */
        val start = all.filter { it.state == RecPlan.PLANNED && now >= it.start - early && now < it.end }
            .sortedBy { it.start }
        val stop = all.filter { it.state == RecPlan.RECORDING && now >= it.end + late }
        /**
         * Missed never overlaps start, since start requires now < end.
         */
        val missed = all.filter { it.state == RecPlan.PLANNED && now >= it.end }
        return Step(start, stop, missed)
    }

    /** Max-concurrent-captures guard; at least one slot is always allowed. */
    fun roomFor(max: Int, inUse: Int): Boolean = inUse < maxOf(1, max)
}
