/*
 * Keeps just the store reference; each row is handed unchanged to resumeOf, and cursor movement is
 * left to the caller.
 */
package org.jallero.desktop.data

import java.sql.ResultSet

/** Maps a result row to a [DesktopStore.ResumeRow] through [DesktopStore.resumeOf]. */
internal class DesktopStoreResume1(private val store: DesktopStore) : (ResultSet) -> DesktopStore.ResumeRow {
    override fun invoke(p1: ResultSet): DesktopStore.ResumeRow = store.resumeOf(p1)
}
