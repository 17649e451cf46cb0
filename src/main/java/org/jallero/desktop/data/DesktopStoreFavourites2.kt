/*
 * Carries only the store reference; each call hands the ResultSet to ch unchanged, leaving cursor
 * movement to the caller.
 */
package org.jallero.desktop.data

import java.sql.ResultSet
import org.jallero.player.catalog.Channel

/** Maps a result row to a [Channel] through [DesktopStore.ch]. */
internal class DesktopStoreFavourites2(private val store: DesktopStore) : (ResultSet) -> Channel {
    override fun invoke(p1: ResultSet): Channel = store.ch(p1)
}
