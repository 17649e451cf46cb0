/*
 * Builds the sidebar row that shows the Recent pseudo-list when clicked.
 */
package org.jallero.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.jallero.desktop.AppModel

/**
 * The highlight check and the click use the same key.
 */
internal fun SidebarRecentItem(m: AppModel): @Composable LazyItemScope.() -> Unit = {
    SideItem("Recent", m.list == "\u0000recent") { m.showList("\u0000recent") }
}
