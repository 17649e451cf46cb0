/*
 * Carries only the store; invoke passes each row to movieOf unchanged, and the caller advances the
 * cursor.
 */
package org.jallero.desktop.data

import java.sql.ResultSet
import org.jallero.player.catalog.Movie

/** Maps a result row to a [Movie] through [DesktopStore.movieOf]. */
internal class DesktopStoreSearchMovies12(private val store: DesktopStore) : (ResultSet) -> Movie {
    override fun invoke(p1: ResultSet): Movie = store.movieOf(p1)
}
