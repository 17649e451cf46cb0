package org.jallero.desktop.video

import com.sun.jna.Callback
import com.sun.jna.Pointer

fun interface VideoLockCb : Callback {
    fun invoke(opaque: Pointer?, planes: Pointer): Pointer?
}
