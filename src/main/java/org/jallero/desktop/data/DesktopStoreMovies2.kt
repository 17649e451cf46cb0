/*
 * Stateless beyond the store; each ResultSet is forwarded as is to movieOf, and the cursor is
 * never moved here.
 */
package org.jallero.desktop.data

import java.sql.ResultSet
import org.jallero.player.catalog.Movie

/** Maps a result row to a [Movie] through [DesktopStore.movieOf]. */
internal class DesktopStoreMovies2(private val store: DesktopStore) : (ResultSet) -> Movie {
    override fun invoke(p1: ResultSet): Movie = store.movieOf(p1)
}
