/*
 * Compile-time constants: a version label, two service keys and a debug switch.
 */
package org.jallero.player

internal object BuildConfig {
    const val VERSION_NAME = "desktop-1.0.3"

    const val OPENSUBTITLES_KEY = ""
    const val SUBDL_KEY = ""
    const val DEBUG = false
}
