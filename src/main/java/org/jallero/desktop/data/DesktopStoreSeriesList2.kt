/*
 * Stateless beyond the store reference; each ResultSet goes to showOf as is, and the cursor is
 * never advanced here.
 */
package org.jallero.desktop.data

import java.sql.ResultSet
import org.jallero.player.catalog.Show

/** Maps a result row to a [Show] through [DesktopStore.showOf]. */
internal class DesktopStoreSeriesList2(private val store: DesktopStore) : (ResultSet) -> Show {
    override fun invoke(p1: ResultSet): Show = store.showOf(p1)
}
