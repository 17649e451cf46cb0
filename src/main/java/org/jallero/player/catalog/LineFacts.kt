/*
 * Holds the facts known about a line, with their source and the time they were taken; of turns a
 * Login into provider-sourced facts stamped with the current time unless now is given.
 */
package org.jallero.player.catalog

/**
 * The facts recorded about a line, and where they came from.
 */
data class LineFacts(
    val end: Long,
    val trial: Boolean,
    val status: String,
    val max: Int,
    /** Where the facts came from, e.g. [PROVIDER]. */
    val from: String,
    val at: Long,
    val maxKnown: Boolean = true,
) {
    companion object {
        const val PROVIDER = "provider"

        const val PLAYLIST = "playlist"

        const val TYPED = "typed"

        /** One place that reads a [Login] into facts. */
        fun of(l: Login, now: Long = System.currentTimeMillis()) = LineFacts(
            end = l.expires,
            trial = l.trial,
            status = l.status,
            max = l.maxConnections,
            from = PROVIDER,
            at = now,
            maxKnown = l.maxKnown,
        )
    }
}
