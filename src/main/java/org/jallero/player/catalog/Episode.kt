/*
 * Holds one episode's catalog details as an immutable value; only id, season, num and title are
 * required.
 */
package org.jallero.player.catalog

/**
 * As a data class, equality compares every field, including the defaulted ones.
 */
data class Episode(
    val id: String,
    val season: Int,
    val num: Int,
    val title: String,
    val ext: String = "mp4",
    val plot: String = "",
    val durationSecs: Int = 0,
    val image: String = "",
    val rating: Double = 0.0,
    val url: String = "",
    val air: String = "",
)
