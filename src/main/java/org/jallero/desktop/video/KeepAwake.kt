/*
 * Keeps Windows and its display awake through kernel32's SetThreadExecutionState via JNA; on other
 * systems, or if loading fails, the lazy handle is null and ping does nothing.
 */
package org.jallero.desktop.video

import com.sun.jna.Library
import com.sun.jna.Native

object KeepAwake {
    private const val ES_SYSTEM_REQUIRED = 0x00000001
    private const val ES_DISPLAY_REQUIRED = 0x00000002

    @Suppress("FunctionName")
    private interface K32 : Library {
        fun SetThreadExecutionState(flags: Int): Int
    }

    private val k32: K32? by lazy {
        if (System.getProperty("os.name").lowercase().contains("win")) try {
            Native.load("kernel32", K32::class.java)
        } catch (_: Throwable) { null } else null
    }

    @Volatile private var last = 0L

    fun ping() {
        val now = System.currentTimeMillis()
        // Allows at most one native call per 20 seconds, however often ping is called.
        if (now - last < 20_000L) return
        last = now
        try { k32?.SetThreadExecutionState(ES_SYSTEM_REQUIRED or ES_DISPLAY_REQUIRED) } catch (_: Throwable) {}
    }
}
