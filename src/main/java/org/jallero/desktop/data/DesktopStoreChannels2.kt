/*
 * Keeps no state besides the store; the ResultSet passes straight to ch, and this class never
 * advances the cursor.
 */
package org.jallero.desktop.data

import java.sql.ResultSet
import org.jallero.player.catalog.Channel

/** Maps a result row to a [Channel] through [DesktopStore.ch]. */
internal class DesktopStoreChannels2(private val store: DesktopStore) : (ResultSet) -> Channel {
    override fun invoke(p1: ResultSet): Channel = store.ch(p1)
}
