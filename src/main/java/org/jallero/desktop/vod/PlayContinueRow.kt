/*
 * Sends a Continue row down one of two playback paths: a direct resume built from the row itself,
 * or playback within the show's episode list through playEpisodeOf.
 */
package org.jallero.desktop.vod

import org.jallero.desktop.data.DesktopStore
import org.jallero.player.VodSrc
import org.jallero.player.catalog.Episode
import org.jallero.player.catalog.Provider
import org.jallero.player.catalog.Show

/**
 * Opens one Continue row. With a negative index the episode is looked up by its id and resumed
 * at the saved position; otherwise it is played from the show's episode list at [i]. When the
 * row carries no icon, the show's cover is used instead.
 */
internal suspend fun VodModel.playContinueRow(i: Int, p: Provider, r: DesktopStore.ResumeRow, s: Show, all: List<Episode>) {
    if (i < 0) {
        // The row key carries an "e:" prefix that is stripped to get the episode id; removePrefix
        // leaves a key without that prefix unchanged.
        val url = VodSrc.episodeUrlById(p, r.key.removePrefix("e:"), r.ext)
        if (url == null) { say("That episode is no longer in your playlist."); return }
        // The history entry keeps the full prefixed key, not the stripped id.
        val his = VodNow(p.id, "e", r.key, r.title, r.icon, r.ref, r.ext, parentName = s.name)
        start(p, his, url, r.pos)
    } else {
        playEpisodeOf(p, s.id, s.name, r.icon.ifEmpty { s.cover }, all, i, r.finished)
    }
}
