/*
 * Stateless apart from the store; the ResultSet is forwarded as is to resumeOf, and the cursor is
 * never advanced here.
 */
package org.jallero.desktop.data

import java.sql.ResultSet

/** Maps a result row to a [DesktopStore.ResumeRow] through [DesktopStore.resumeOf]. */
internal class DesktopStoreResumeMap12(private val store: DesktopStore) : (ResultSet) -> DesktopStore.ResumeRow {
    override fun invoke(p1: ResultSet): DesktopStore.ResumeRow = store.resumeOf(p1)
}
