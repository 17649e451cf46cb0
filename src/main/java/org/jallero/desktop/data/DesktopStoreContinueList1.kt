/*
 * Stateless apart from the store reference; the row is handed to resumeOf as is, and the cursor is
 * never moved here.
 */
package org.jallero.desktop.data

import java.sql.ResultSet

/** Maps a result row to a [DesktopStore.ResumeRow] through [DesktopStore.resumeOf]. */
internal class DesktopStoreContinueList1(private val store: DesktopStore) : (ResultSet) -> DesktopStore.ResumeRow {
    override fun invoke(p1: ResultSet): DesktopStore.ResumeRow = store.resumeOf(p1)
}
