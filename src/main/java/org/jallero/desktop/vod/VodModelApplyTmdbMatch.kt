/*
 * Stores a TMDB match for the open title; a stale result is dropped.
 */
package org.jallero.desktop.vod

import org.jallero.desktop.data.DesktopStore
import org.jallero.player.catalog.Tmdb
import org.jallero.player.catalog.TmdbInfo

/* Applies the TMDB match while the title is still open. The portal's facts
 * stay the base and are merged with the TMDB info. */
internal fun VodModel.applyTmdbMatch(t: Title, tm: TmdbInfo, f0: Tmdb.Facts, rm: Map<String, DesktopStore.ResumeRow>) {
    // A stale result leaves detailsBusy untouched.
    if (open != t) return
    matched = tm
    facts = Tmdb.merge(f0, tm)
    resumeOf = rm
    // Cleared only after every field is set.
    detailsBusy = false
}
