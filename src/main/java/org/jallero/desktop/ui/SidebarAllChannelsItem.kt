/*
 * Builds the sidebar row that selects the all-channels pseudo-list.
 */
package org.jallero.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.jallero.desktop.AppModel
import org.jallero.desktop.Lists

/**
 * The row is highlighted while that key is the current list.
 */
internal fun SidebarAllChannelsItem(m: AppModel): @Composable LazyItemScope.() -> Unit = {
    SideItem("All channels", m.list == Lists.ALL) { m.showList(Lists.ALL) }
}
