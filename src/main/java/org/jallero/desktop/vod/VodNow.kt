package org.jallero.desktop.vod

import org.jallero.player.catalog.Episode

/** The item open in the player. Movies arrive with [episodes] empty; a series carries its
 *  episodes, the [index] of the current one (-1 when none) and its [seriesName]. */
data class VodNow(
    val pid: Long, val kind: String, val key: String,
    val title: String, val icon: String, val ref: String, val ext: String,
    val episodes: List<Episode> = emptyList(), val index: Int = -1,
    val seriesName: String = "",
)
