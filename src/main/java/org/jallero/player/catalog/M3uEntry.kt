/*
 * One playlist item from M3u.parse: display fields, URL, kind and optional catch-up settings.
 */
package org.jallero.player.catalog

data class M3uEntry(
    val name: String,
    val url: String,
    val group: String,
    val logo: String,
    val tvgId: String,
    val kind: String,
    // Catch-up window in days; 0 when catch-up is off.
    val catchupDays: Int = 0,
    // Catch-up template as "type|source", empty when catch-up is off.
    val catchup: String = "",
)
