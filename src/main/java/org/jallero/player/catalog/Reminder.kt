/*
 * A reminder keyed by pid and chid, holding its start, end and titles.
 */
package org.jallero.player.catalog

data class Reminder(
    val pid: Long,
    val chid: String,
    val start: Long,
    val end: Long,
    val title: String,
    val channel: String,
)
