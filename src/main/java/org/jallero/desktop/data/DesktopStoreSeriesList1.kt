/*
 * Only the store is kept; rows pass unchanged to showOf, leaving cursor iteration entirely to the
 * caller.
 */
package org.jallero.desktop.data

import java.sql.ResultSet
import org.jallero.player.catalog.Show

/** Maps a result row to a [Show] through [DesktopStore.showOf]. */
internal class DesktopStoreSeriesList1(private val store: DesktopStore) : (ResultSet) -> Show {
    override fun invoke(p1: ResultSet): Show = store.showOf(p1)
}
