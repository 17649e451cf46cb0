/*
 * One row of the Movies and Series screens: a movie ("m") or a series ("s") with what the list
 * shows of it.
 */
package org.jallero.desktop.vod

import org.jallero.player.catalog.Movie
import org.jallero.player.catalog.Show

data class Title(
    val kind: String,
    val id: String,
    val name: String,
    val poster: String,
    val year: String,
    val rating: Double,
    val group: String,
    val movie: Movie? = null,
    val show: Show? = null,
)
