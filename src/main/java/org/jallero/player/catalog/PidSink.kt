/*
 * Lets a running stream report its process id to callers.
 */
package org.jallero.player.catalog

/**
 * Exposes the process id of a running stream.
 */
interface PidSink {
    val pid: Long
}
