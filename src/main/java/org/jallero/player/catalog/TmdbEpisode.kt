package org.jallero.player.catalog

/**
 * Per-episode TMDB metadata.
 */
data class TmdbEpisode(
    val num: Int,
    val name: String = "",
    val overview: String = "",
    val still: String = "",
    val runtimeMin: Int = 0,
    val air: String = "",
    val vote: Double = 0.0,
)
