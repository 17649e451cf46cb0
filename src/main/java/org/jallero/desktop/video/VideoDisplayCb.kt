/*
 * JNA callback invoked when a decoded picture is ready to show.
 */
package org.jallero.desktop.video

import com.sun.jna.Callback
import com.sun.jna.Pointer

fun interface VideoDisplayCb : Callback {
    fun invoke(opaque: Pointer?, picture: Pointer?)
}
