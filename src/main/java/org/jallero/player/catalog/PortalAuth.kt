/*
 * Keeps one shared session per portal, found by a normalised base-and-MAC key, holding its
 * endpoint, token, login time and day cache; callers reach it through of and drop it with forget.
 */
package org.jallero.player.catalog

import androidx.annotation.VisibleForTesting
import java.util.concurrent.ConcurrentHashMap

/**
 * Token lifecycle for one Stalker portal (base + MAC), shared within this
 * process.
 */
class PortalAuth {
    @Volatile
    var endpoint: String? = null

    @Volatile
    var token: String = ""

    /** Marks [token] as possibly stale. */
    @Volatile
    var suspect = false

    /** Per-day programme cache, keyed by day. */
    val days:
        ConcurrentHashMap<String, Pair<Long, List<StalkerParse.DayShow>>> =
        ConcurrentHashMap()

    @Volatile
    var loggedAt: Long = 0L

    /** True once this session has ever successfully opened its stream. */
    @Volatile
    var everOpened: Boolean = false

    companion object {
        /** Sessions keyed by lowercased base without trailing slashes and uppercased MAC. */
        private val all = ConcurrentHashMap<String, PortalAuth>()

        fun of(src: Source.Portal): PortalAuth =
            all.getOrPut("${src.base.trimEnd('/').lowercase()}|${src.mac.uppercase()}") {
                PortalAuth()
            }

        @VisibleForTesting
        fun resetForTest() {
            all.clear()
        }

        /** Drops the session kept for [src]. */
        fun forget(src: Source.Portal) {
            // Builds the same key as of, so the next of call for this portal starts a fresh
            // session.
            all.remove("${src.base.trimEnd('/').lowercase()}|${src.mac.uppercase()}")
        }
    }
}
