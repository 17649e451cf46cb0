/*
 * Keeps only the store; invoke passes the ResultSet straight to movieOf and never advances the
 * cursor itself.
 */
package org.jallero.desktop.data

import java.sql.ResultSet
import org.jallero.player.catalog.Movie

/** Maps a result row to a [Movie] through [DesktopStore.movieOf]. */
internal class DesktopStoreMovie1(private val store: DesktopStore) : (ResultSet) -> Movie {
    override fun invoke(p1: ResultSet): Movie = store.movieOf(p1)
}
