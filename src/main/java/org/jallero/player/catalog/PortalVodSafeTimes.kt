package org.jallero.player.catalog

/**
 * How long to stop asking, per finding, in milliseconds.
 */
object PortalVodSafeTimes {
    /** After the portal refused the session. */
    const val REFUSED = 30 * 60_000L

    /** After a VOD reply that could not be read. */
    const val ODD = 30 * 60_000L

    /** When there is no session. */
    const val NO_SESSION = 30 * 60_000L
}
