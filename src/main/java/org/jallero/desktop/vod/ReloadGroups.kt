/*
 * Stores freshly loaded groups, marks and counts on the model, then selects a list.
 */
package org.jallero.desktop.vod

import org.jallero.desktop.data.DesktopStore
import org.jallero.player.catalog.Group

internal suspend fun VodModel.reloadGroups(g: List<Pair<Group, Int>>, f: Set<String>, w: Set<String>, cw: List<DesktopStore.ResumeRow>, c: Pair<Int, Int>, pickDefault: Boolean) {
    groups = g; favs = f; watched = w; continueRows = cw; counts = c
    // Land on Continue if anything is in progress, else favourites, else all.
    val key = if (pickDefault) when { cw.isNotEmpty() -> "\u0000continue"; f.isNotEmpty() -> "\u0000fav"; else -> "\u0000all" } else list
    // When pickDefault is false, the current list key is picked again, so the selection survives
    // the reload.
    pick(key)
}
