/*
 * Defines the app's fixed dark colours in one object; FlexTheme maps them onto Material roles, and
 * any code can read them directly.
 */
package org.jallero.desktop.ui

import androidx.compose.ui.graphics.Color

/** Shared palette, readable from anywhere. */
object C {
    val bg = Color(0xFF111416)
    val panel = Color(0xFF191D20)
    val line = Color(0xFF2A3034)
    val ink = Color(0xFFE8EBEC)
    val muted = Color(0xFF98A1A9)
    val accent = Color(0xFF4FC2B9)
    val accentDark = Color(0xFF0E6E6A)
    val good = Color(0xFF7CC47F)
    val bad = Color(0xFFF2867E)
    val warn = Color(0xFFF0A54A)
    /**
     * FlexTheme uses sel as secondaryContainer, paired with accent as its content colour.
     */
    val sel = Color(0xFF163331)
}
