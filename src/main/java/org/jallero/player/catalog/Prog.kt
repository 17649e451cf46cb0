/*
 * A guide program entry keyed by guide id, spanning start to end, with an optional description.
 */
package org.jallero.player.catalog

data class Prog(
    val gid: String,
    val start: Long,
    val end: Long,
    val title: String,
    val desc: String = "",
)
