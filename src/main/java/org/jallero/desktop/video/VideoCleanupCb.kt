/*
 * JNA callback type for libvlc's video cleanup, given the opaque pointer.
 */
package org.jallero.desktop.video

import com.sun.jna.Callback
import com.sun.jna.Pointer

fun interface VideoCleanupCb : Callback {
    fun invoke(opaque: Pointer?)
}
