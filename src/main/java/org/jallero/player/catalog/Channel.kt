package org.jallero.player.catalog

/** One channel. */
data class Channel(
    val id: String,
    val name: String,
    val group: String,
    val order: Int,
    val num: Int = 0,
    val icon: String = "",
    val epg: String = "",
    val archiveDays: Int = 0,
    val url: String = "",
    /** raw tvg-catchup info for M3U archive URLs, as "type|source" (e.g. "append|{catchup-source}",
     *  "shift", "timeshift"). Empty = no per-channel archive info. */
    val catchup: String = "",
)
