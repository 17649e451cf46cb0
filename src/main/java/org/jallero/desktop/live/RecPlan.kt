/*
 * Describes one scheduled recording of one airing, with its time span, titles, lifecycle state,
 * output file and failure reason.
 */
package org.jallero.desktop.live

/**
 * In-app recorder plan.
 * - key = "pid|chid|start" identifies a single airing
 */
data class RecPlan(
    val pid: Long,
    val chid: String,
    val start: Long,
    val end: Long,
    val title: String,
    val channel: String,
    /** Lifecycle — planned → recording → done/failed/missed. */
    val state: String = PLANNED,
    /** Recorded file; "" until then. */
    val file: String = "",
    /** Why a FAILED capture ended. */
    val why: String = "",
) {
    /**
     * Built from pid, channel id and start only, so copies with a new state or file keep the same
     * key, e.g. "7|abc|100".
     */
    val key: String get() = "$pid|$chid|$start"
    companion object {
        const val PLANNED = "planned"
        const val RECORDING = "recording"
        const val DONE = "done"
        const val FAILED = "failed"
        const val MISSED = "missed"
    }
}
