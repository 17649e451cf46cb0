/*
 * Renders a group's sidebar row, selected when the shown list equals its id.
 */
package org.jallero.desktop.ui

import androidx.compose.runtime.Composable
import org.jallero.desktop.AppModel
import org.jallero.player.catalog.Group

/** Sidebar row for a group; locked groups get a lock prefix. */
internal fun GroupItemContent(m: AppModel, g: Group): @Composable () -> Unit = {
    SideItem((if (m.lockedKeys.contains("g:${g.id}")) "🔒 " else "") + g.name, m.list == g.id) {
        // Group ids serve directly as list keys.
        m.showList(g.id)
    }
}
