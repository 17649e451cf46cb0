package org.jallero.player.catalog

/** A titled group of episodes. */
data class Season(
    val num: Int,
    val name: String,
    val cover: String = "",
    val episodes: List<Episode>,
)
