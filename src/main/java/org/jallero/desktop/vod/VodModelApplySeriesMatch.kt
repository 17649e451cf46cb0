/*
 * Stores series info and portal facts only if the title is still open; otherwise the call does
 * nothing.
 */
package org.jallero.desktop.vod

import org.jallero.player.catalog.SeriesInfo
import org.jallero.player.catalog.Tmdb

/* Applies the loaded series info and portal facts while the title is still open. */
internal fun VodModel.applySeriesMatch(t: Title, si: SeriesInfo, f0: Tmdb.Facts) {
    if (open == t) { series = si; facts = f0 }
}
