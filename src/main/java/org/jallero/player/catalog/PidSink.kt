/*
 * Lets a movie and series sink name the provider it writes for, so loading progress is kept under it.
 */
package org.jallero.player.catalog

/**
 * Exposes the id of the provider a sink writes for.
 */
interface PidSink {
    val pid: Long
}
