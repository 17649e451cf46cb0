/*
 * Wraps content in a Material 3 dark theme whose colour roles come from the shared palette C, and
 * makes C.ink the default colour for text and icons beneath it.
 */
package org.jallero.desktop.ui

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

@Composable
fun FlexTheme(content: @Composable () -> Unit) {
    // Roles not listed keep darkColorScheme defaults; onPrimary is the only one not taken from C,
    // and surfaceVariant and outline share C.line.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = C.accent,
            onPrimary = Color(0xFF00201E),
            primaryContainer = C.accentDark,
            onPrimaryContainer = C.ink,
            secondaryContainer = C.sel,
            onSecondaryContainer = C.accent,
            background = C.bg,
            onBackground = C.ink,
            surface = C.panel,
            onSurface = C.ink,
            surfaceVariant = C.line,
            onSurfaceVariant = C.muted,
            error = C.bad,
            outline = C.line
        )
    ) {
        // Default text colour for every screen.
        CompositionLocalProvider(LocalContentColor provides C.ink) { content() }
    }
}
