/*
 * Abstract storage for tmdb cache rows, each keyed by a string and holding a timestamp and
 * optional JSON, plus a Show lookup by pid and id.
 */
package org.jallero.player.catalog

// ── Store ────────────────────────────────────────────────────────────────────

abstract class Store {
    /** tmdb cache row: (storedAt millis, cached json) or null. */
    abstract fun tmdbRow(k: String): Pair<Long, String?>?
    abstract fun tmdbPut(k: String, at: Long, js: String?)
    abstract fun show(pid: Long, id: String): Show?

    companion object {
        /** Size cap for a cached body. */
        const val JS_MAX = 64 * 1024
    }
}
