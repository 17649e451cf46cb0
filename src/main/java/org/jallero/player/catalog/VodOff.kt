package org.jallero.player.catalog

/**
 * Movies and series are not available for portal logins.
 */
class VodOff : SyncError("Movies and series aren't available for portal logins right now.")
