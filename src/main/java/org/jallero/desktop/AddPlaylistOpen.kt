package org.jallero.desktop

import org.jallero.player.catalog.Provider

/**
 * A playlist has been added; open it.
 *
 * @param appModel The main app state.
 * @param provider The playlist that was just added.
 */
private class AddPlaylistOpen(private val appModel: AppModel, private val provider: Provider) {
    /**
     * Finish adding and open the new playlist.
     */
    operator fun invoke() {
        // Adding is done; clear the flag.
        appModel.addingPlaylist = false
        // Open the playlist that was just added.
        appModel.open(provider)
    }
}
