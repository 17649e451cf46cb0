/*
 * Builds the sidebar row that selects the all-channels pseudo-list.
 */
package org.jallero.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.jallero.desktop.AppModel

/**
 * The row is highlighted while that key is the current list.
 */
internal fun SidebarAllChannelsItem(m: AppModel): @Composable LazyItemScope.() -> Unit = {
    SideItem("All channels", m.list == "\u0000all") { m.showList("\u0000all") }
}
