/*
 * Reports portal VOD as enabled unconditionally.
 */
package org.jallero.player

/**
 * Switch for portal VOD: [on] always returns `true`.
 */
object PortalVodSwitch {
    fun on(): Boolean = true
}
