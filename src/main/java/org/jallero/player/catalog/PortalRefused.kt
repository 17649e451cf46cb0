package org.jallero.player.catalog

/**
 * The portal answered, but refused the login.
 */
class PortalRefused : SyncError("The portal refused the login.")
