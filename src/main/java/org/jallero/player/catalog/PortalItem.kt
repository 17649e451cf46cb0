package org.jallero.player.catalog

/**
 * One title from a portal listing.
 */
data class PortalItem(
    val id: String,
    val name: String,
    val cmd: String,
    val category: String,
    val series: List<Int>,
    val isSeries: Boolean,
    val isSeason: Boolean,
    val isEpisode: Boolean,
    val icon: String,
    val rating: Double,
    val year: String,
    val added: Long,
    val plot: String,
    val genre: String,
    val director: String,
    val cast: String,
    val minutes: Int,
    val tmdb: String,
    val seasonNum: Int,
    val episodeNum: Int,
)
