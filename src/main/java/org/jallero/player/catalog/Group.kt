package org.jallero.player.catalog

/** One category bin. */
data class Group(val id: String, val name: String, val order: Int)
