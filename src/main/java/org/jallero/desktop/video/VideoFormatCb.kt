/*
 * JNA callback for format setup: may rewrite chroma, width and height, fills pitches and lines,
 * and returns a buffer count, zero to refuse.
 */
package org.jallero.desktop.video

import com.sun.jna.Callback
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

fun interface VideoFormatCb : Callback {
    fun invoke(
        opaque: PointerByReference,
        chroma: Pointer,
        width: IntByReference,
        height: IntByReference,
        pitches: Pointer,
        lines: Pointer,
    ): Int
}
