/*
 * Keeps only the store; invoke forwards the row untouched to showOf and leaves cursor movement to
 * the caller.
 */
package org.jallero.desktop.data

import java.sql.ResultSet
import org.jallero.player.catalog.Show

/** Maps a result row to a [Show] through [DesktopStore.showOf]. */
internal class DesktopStoreShow1(private val store: DesktopStore) : (ResultSet) -> Show {
    override fun invoke(p1: ResultSet): Show = store.showOf(p1)
}
