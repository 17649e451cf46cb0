/*
 * Holds one series listing entry; only id, name, group and order must be given.
 */
package org.jallero.player.catalog

data class Show(
    val id: String,
    val name: String,
    val group: String,
    val order: Int,
    val cover: String = "",
    val rating: Double = 0.0,
    val year: String = "",
    val plot: String = "",
    val genre: String = "",
    val released: String = "",
    val url: String = "",
)
