/*
 * Shared volatile flags; streamBusy reflects only playing, not hidden.
 */
package org.jallero.player

object VodJob {
    @Volatile var playing = false
    @Volatile var hidden = false
    fun streamBusy(): Boolean = playing
}
