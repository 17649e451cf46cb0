package org.jallero.desktop.video

import com.sun.jna.Callback
import com.sun.jna.Pointer

fun interface VideoUnlockCb : Callback {
    fun invoke(opaque: Pointer?, picture: Pointer?, planes: Pointer?)
}
