/*
 * Holds only the store; the ResultSet goes unchanged to ch, and this class never moves the cursor.
 */
package org.jallero.desktop.data

import java.sql.ResultSet
import org.jallero.player.catalog.Channel

/** Maps a result row to a [Channel] through [DesktopStore.ch]. */
internal class DesktopStoreRecent2(private val store: DesktopStore) : (ResultSet) -> Channel {
    override fun invoke(p1: ResultSet): Channel = store.ch(p1)
}
