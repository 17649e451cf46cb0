package org.jallero.player.catalog

/**
 * A sync error that is worth re-asking after [forMs] milliseconds.
 */
class VodLater(message: String, val forMs: Long) : SyncError(message)
