/*
 * Only the store is kept; the ResultSet is passed untouched to showOf, and the cursor is never
 * moved here.
 */
package org.jallero.desktop.data

import java.sql.ResultSet
import org.jallero.player.catalog.Show

/** Maps a result row to a [Show] through [DesktopStore.showOf]. */
internal class DesktopStoreFavShows2(private val store: DesktopStore) : (ResultSet) -> Show {
    override fun invoke(p1: ResultSet): Show = store.showOf(p1)
}
