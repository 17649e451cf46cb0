/*
 * Stores movie info and facts only if that title is still open.
 */
package org.jallero.desktop.vod

import org.jallero.player.catalog.MovieInfo
import org.jallero.player.catalog.Tmdb

/* Open-title facts reader. */
internal fun VodModel.applyOpenTitleFacts(t: Title, mi: MovieInfo, f0: Tmdb.Facts) {
    if (open == t) { info = mi; facts = f0 }
}
