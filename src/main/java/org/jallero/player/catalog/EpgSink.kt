/*
 * Defines the three-stage callback interface that receives parsed guide programmes.
 */
package org.jallero.player.catalog

/** Receives parsed programmes: [begin], then [add] per batch, then [finish]. */
interface EpgSink {
    fun begin(map: Map<String, String>)
    fun add(batch: List<Prog>)
    fun finish(ok: Boolean)
}
