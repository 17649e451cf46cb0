package org.jallero.player.catalog

/**
 * Movies and series are not available for portal logins.
 */
class VodOff : SyncError(PortalVod.OFF)
