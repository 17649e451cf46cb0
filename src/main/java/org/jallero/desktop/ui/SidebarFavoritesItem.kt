package org.jallero.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.jallero.desktop.AppModel
import org.jallero.desktop.Lists

/** Pseudo-list entries. Their list keys start with a NUL character. */
internal fun SidebarFavoritesItem(m: AppModel): @Composable LazyItemScope.() -> Unit = {
    SideItem("★ Favorites", m.list == Lists.FAV) { m.showList(Lists.FAV) }
}
