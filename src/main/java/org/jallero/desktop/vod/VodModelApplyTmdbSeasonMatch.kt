/*
 * Series counterpart of applyTmdbMatch that also sets the season, dropping the result if another
 * title opened meanwhile.
 */
package org.jallero.desktop.vod

import org.jallero.desktop.data.DesktopStore
import org.jallero.player.catalog.Tmdb
import org.jallero.player.catalog.TmdbInfo

/* Applies the TMDB match for a series while the title is still open: the
 * portal's facts merged with the TMDB info, the resume rows and the season. */
internal fun VodModel.applyTmdbSeasonMatch(t: Title, tm: TmdbInfo, f0: Tmdb.Facts, rm: Map<String, DesktopStore.ResumeRow>, sn: Int) {
    if (open != t) return
    matched = tm
    facts = Tmdb.merge(f0, tm)
    resumeOf = rm
    // sn is stored as given, with no range check.
    season = sn
    detailsBusy = false
}
