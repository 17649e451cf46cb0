/*
 * Sends a get_events keepalive for each portal at most once every two minutes. It only fires while
 * the switch is on, the app isn't hidden, no session is opening, and prefetch isn't zapping. A
 * live session must also be open. The per-provider last-fired times in last throttle the sends,
 * and sent counts successful sends.
 */
package org.jallero.player

import androidx.annotation.VisibleForTesting
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.jallero.player.catalog.PortalLinks
import org.jallero.player.catalog.PortalPrefetch
import org.jallero.player.catalog.Source
import org.jallero.player.catalog.Stalker

/**
 * The 2-minute portal keepalive. Sends `get_events` over [PortalLinks.watchReader] while a live
 * session to the portal is open.
 */
object PortalWatchdog {
    /** 2 minutes. */
    const val EVERY_MS = 120_000L

    /** No keepalive within this long after [PortalLinks.openingAt]. */
    const val OPENING_MS = 5_000L

    /** Count of get_events calls actually sent, for tests. */
    val sent = AtomicInteger()

    /**
     * Send one get_events if [PortalWatchdogSwitch] is on AND [EVERY_MS] has elapsed since this
     * provider last fired; returns whether it sent. At most one call per portal per interval.
     */
    fun tick(pid: Long, src: Source.Portal, now: Long = System.currentTimeMillis()): Boolean {
        if (!PortalWatchdogSwitch.on() || VodJob.hidden) return false
        // A provider with no entry counts as last fired at 0. Its first tick fires once now is at
        // least [EVERY_MS].
        if (now - (last[pid] ?: 0L) < EVERY_MS) return false
        // Stay quiet while a session is being opened.
        if (System.currentTimeMillis() - PortalLinks.openingAt in 0 until OPENING_MS) return false
        // Stay quiet while prefetch is zapping.
        if (PortalPrefetch.zapping.get() > 0) return false
        // Only keep an open live session alive.
        val live = PortalLinks.liveSession(pid, src) ?: return false
        if (!live.isOpen) return false
        val r = PortalLinks.watchReader(pid, src) ?: return false
        // The time is recorded before the call, so a failed or throwing call still waits a full
        // interval before retrying.
        last[pid] = now
        // Any exception becomes false, and sent is not incremented.
        return runCatching {
            r.call(
                "watchdog",
                "get_events",
                mapOf("cur_play_type" to "1", "event_active_id" to "0", "init" to "0"),
                connectMs = 5_000,
                again = false,
                timeoutMs = 3_000,
                noLogin = true,
            )
            sent.incrementAndGet()
            true
        }.getOrDefault(false)
    }

    /**
     * Last send time per provider id, in a concurrent map so ticks from different threads can
     * share it.
     */
    private val last = ConcurrentHashMap<Long, Long>()

    @VisibleForTesting
    fun resetForTest() { last.clear(); sent.set(0) }
}
