/*
 * Tracks, as Compose state, whether controls are visible and when movement last happened.
 */
package org.jallero.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Control visibility together with the time of the last movement. */
class Controls {
    var shown by mutableStateOf(true)
    var lastMove by mutableStateOf(System.currentTimeMillis())
    var over by mutableStateOf(false)
    /** The menu of the controls that is open ("" = none): the controls stay while it is. */
    var menu by mutableStateOf("")
    /**
     * Stamps lastMove and forces shown true; nothing here ever sets shown false.
     */
    fun poke() {
        lastMove = System.currentTimeMillis()
        shown = true
    }
}
