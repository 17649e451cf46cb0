package org.jallero.desktop.ui

import androidx.compose.foundation.ContextMenuItem
import org.jallero.desktop.AppModel
import org.jallero.player.catalog.Group

/** Right-click menu entries for a group row in the sidebar. */
internal fun GroupContextMenuItems(m: AppModel, g: Group): () -> List<ContextMenuItem> = {
    listOf(
        ContextMenuItem("Hide this group") { m.toggleHide("g", g.id, g.name) },
        ContextMenuItem(
            if (m.lockedKeys.contains("g:${g.id}")) "Unlock this group" else "Lock this group",
        ) { m.toggleLock("g", g.id, g.name) },
        ContextMenuItem("Move up") { m.moveGroup(g, -1) },
        ContextMenuItem("Move down") { m.moveGroup(g, 1) },
        ContextMenuItem("Move to the top") { m.moveGroup(g, Int.MIN_VALUE) },
        ContextMenuItem("Move to the bottom") { m.moveGroup(g, Int.MAX_VALUE) },
    )
}
