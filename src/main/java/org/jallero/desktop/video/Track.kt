/*
 * Pairs a numeric track id with its human-readable name.
 */
package org.jallero.desktop.video

data class Track(
    val id: Int,
    val name: String,
)
