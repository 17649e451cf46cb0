package org.jallero.player.catalog

/**
 * The playlist no longer exists.
 */
class PlaylistGone : SyncError("This playlist was removed.")
