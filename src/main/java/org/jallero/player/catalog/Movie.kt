package org.jallero.player.catalog

/** One movie as it is stored and rendered. */
data class Movie(
    val id: String,
    val name: String,
    val group: String,
    /** Position in the source's own order. */
    val order: Int,
    val icon: String = "",
    val rating: Double = 0.0,
    /** When the movie was added, 0 if unknown. */
    val added: Long = 0,
    val ext: String = "mp4",
    val year: String = "",
    /** Stream URL, empty if unknown. */
    val url: String = "",
    /** Display release string, empty when not given. */
    val released: String = "",
)
