/*
 * Holds the store alone; the ResultSet is handed straight to showOf, and the cursor is never moved
 * here.
 */
package org.jallero.desktop.data

import java.sql.ResultSet
import org.jallero.player.catalog.Show

/** Maps a result row to a [Show] through [DesktopStore.showOf]. */
internal class DesktopStoreSearchShows12(private val store: DesktopStore) : (ResultSet) -> Show {
    override fun invoke(p1: ResultSet): Show = store.showOf(p1)
}
