/*
 * Holds a shared flag that [PortalQuiet] reads to hold back background work while the portal
 * catalog is shown.
 */
package org.jallero.player

import org.jallero.player.catalog.MovieInfo

/**
 * Visible portal-browse screen gate: optional background portal work waits while the portal
 * catalog is in front of the user.
 */
object PortalBrowse {
    /**
     * Volatile, so a write from the UI thread is seen by background threads.
     */
    @Volatile var visible: Boolean = false

    /** Movie info for a portal item; not available here, so always null. */
    fun infoOf(pid: Long, id: String): MovieInfo? = null
}
