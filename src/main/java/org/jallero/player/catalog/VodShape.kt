/*
 * Turns what one call returned into a flat report row, cutting every free-text field to a fixed
 * length through Report.scrubCut.
 */
package org.jallero.player.catalog

import org.jallero.player.Report

/**
 * What the learn saw of one call, for the report. Open-word fields are
 * length-cut through Report's scrubbing.
 */
data class VodShape(val call: String, val status: Int, val len: String,
    val first: String, val js: Boolean, val keys: List<String>) {
    /**
     * The linked map keeps field order, js is written as 1 or 0, and keys is joined by commas and
     * added only when non-empty.
     */
    fun fields(): Map<String, Any> = linkedMapOf<String, Any>(
        "a" to "shape", "call" to cut(call, 8), "st" to status,
        "len" to cut(len, 5), "c1" to cut(first, 6), "js" to if (js) 1 else 0
    ).also { if (keys.isNotEmpty()) it["keys"] = cut(keys.joinToString(","), 102) }

    private fun cut(v: String, n: Int) = Report.scrubCut(v, n)
}
