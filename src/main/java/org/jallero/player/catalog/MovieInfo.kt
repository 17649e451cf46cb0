package org.jallero.player.catalog

/** Rich detail for one movie. */
data class MovieInfo(
    val plot: String = "",
    val cast: String = "",
    val director: String = "",
    val genre: String = "",
    val year: String = "",
    val durationSecs: Int = 0,
    val rating: Double = 0.0,
    val poster: String = "",
    val backdrop: String = "",
    val trailer: String = "",
    val ext: String = "",
    val tmdb: String = "",
)
