/*
 * A sync failure carrying a keptOld flag, which is true unless the thrower says otherwise.
 */
package org.jallero.player.catalog

open class SyncError(message: String, val keptOld: Boolean = true) : Exception(message)
