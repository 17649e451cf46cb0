/*
 * Reports portal neighbour prefetch as disabled; both checks return false.
 */
package org.jallero.player

/**
 * Switch for portal neighbour prefetch. Off.
 */
object PortalPrefetchSwitch {
    fun on(): Boolean = false

    /** Also warm +/-1 neighbours. */
    fun neighbours(): Boolean = false

    /** Tests only; there is no state to reset. */
    fun resetForTest() {}
}
