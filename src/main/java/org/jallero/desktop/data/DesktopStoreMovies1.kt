/*
 * Holds the store and nothing else; rows go unchanged to movieOf, while the caller drives the
 * cursor.
 */
package org.jallero.desktop.data

import java.sql.ResultSet
import org.jallero.player.catalog.Movie

/** Maps a result row to a [Movie] through [DesktopStore.movieOf]. */
internal class DesktopStoreMovies1(private val store: DesktopStore) : (ResultSet) -> Movie {
    override fun invoke(p1: ResultSet): Movie = store.movieOf(p1)
}
