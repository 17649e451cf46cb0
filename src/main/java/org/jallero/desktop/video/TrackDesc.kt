/*
 * Reads one native track description node when constructed; p_next points to the next node, or is
 * null at the end.
 */
package org.jallero.desktop.video

import com.sun.jna.Pointer
import com.sun.jna.Structure
import kotlin.jvm.JvmField

@Structure.FieldOrder("i_id", "psz_name", "p_next")
class TrackDesc(p: Pointer) : Structure(p) {
    @JvmField
    var i_id = 0

    @JvmField
    var psz_name: String? = null

    @JvmField
    var p_next: Pointer? = null

    init {
        read()
    }
}
