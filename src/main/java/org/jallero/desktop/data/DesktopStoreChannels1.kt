/*
 * Holds only the store and forwards each ResultSet unchanged; it never moves the cursor, so row
 * iteration stays with the caller.
 */
package org.jallero.desktop.data

import java.sql.ResultSet
import org.jallero.player.catalog.Channel

/** Maps a result row to a [Channel] through [DesktopStore.ch]. */
internal class DesktopStoreChannels1(private val store: DesktopStore) : (ResultSet) -> Channel {
    override fun invoke(p1: ResultSet): Channel = store.ch(p1)
}
