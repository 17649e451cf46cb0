/*
 * Holds just the store; each ResultSet goes unchanged to movieOf, and advancing the cursor remains
 * the caller's job.
 */
package org.jallero.desktop.data

import java.sql.ResultSet
import org.jallero.player.catalog.Movie

/** Maps a result row to a [Movie] through [DesktopStore.movieOf]. */
internal class DesktopStoreFavMovies2(private val store: DesktopStore) : (ResultSet) -> Movie {
    override fun invoke(p1: ResultSet): Movie = store.movieOf(p1)
}
