/*
 * A provider's source with its sync and guide metadata; numbers default to zero, strings to empty.
 */
package org.jallero.player.catalog

data class Provider(
    val id: Long,
    val name: String,
    val source: Source,
    val syncedAt: Long = 0,
    val live: Int = 0,
    val groups: Int = 0,
    val tz: String = "",
    val epgUrl: String = "",
    val epgAt: Long = 0,
    val epgInfo: String = "",
)
