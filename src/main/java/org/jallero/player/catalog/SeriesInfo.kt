package org.jallero.player.catalog

/** series detail synopsis. */
data class SeriesInfo(
    val plot: String = "",
    val cast: String = "",
    val director: String = "",
    val genre: String = "",
    val year: String = "",
    val rating: Double = 0.0,
    val cover: String = "",
    val backdrop: String = "",
    val trailer: String = "",
    val seasons: List<Season> = emptyList(),
    val tmdb: String = "",
)
