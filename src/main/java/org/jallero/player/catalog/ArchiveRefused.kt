package org.jallero.player.catalog

/** The server refused an archive request. */
class ArchiveRefused(message: String) : SyncError(message)
