/*
 * Tests RecPlanner.step, which sorts recording plans into ones to start, stop or mark missed at a
 * given time, starting early and stopping late. With m as one minute and now at 98m, soon starts
 * because 100m − 2m ≤ 98m, while later waits until 108m. over ended at 40m while still planned, so
 * it is missed. rec runs until 97m + 5m = 102m, so it is only stopped in the step taken at 102m.
 */
package org.jallero.desktop.live

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RecPlannerTest {
    private val m = 60_000L
    private fun plan(start: Long, end: Long, state: String = RecPlan.PLANNED) = RecPlan(1, "c$start", start, end, "t", "ch", state)

    @Test
    fun startsEarlyStopsLateAndMissesPastPlans() {
        val soon = plan(100 * m, 160 * m)
        val later = plan(110 * m, 170 * m)
        val over = plan(10 * m, 40 * m)
        val rec = plan(30 * m, 97 * m, RecPlan.RECORDING)
        val s = RecPlanner.step(listOf(later, soon, over, rec), 98 * m, early = 2 * m, late = 5 * m)
        assertEquals(listOf(soon), s.start)
        assertEquals(emptyList<RecPlan>(), s.stop)
        assertEquals(listOf(over), s.missed)
        assertEquals(listOf(rec), RecPlanner.step(listOf(rec), 102 * m, 2 * m, 5 * m).stop)
    }
}
