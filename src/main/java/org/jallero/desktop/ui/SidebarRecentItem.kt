/*
 * Builds the sidebar row that shows the Recent pseudo-list when clicked.
 */
package org.jallero.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.jallero.desktop.AppModel
import org.jallero.desktop.Lists

/**
 * The highlight check and the click use the same key.
 */
internal fun SidebarRecentItem(m: AppModel): @Composable LazyItemScope.() -> Unit = {
    SideItem("Recent", m.list == Lists.RECENT) { m.showList(Lists.RECENT) }
}
