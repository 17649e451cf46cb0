/*
 * Holds the app-wide 12/24-hour choice as Compose state and builds formatters from it, so
 * composables reading it redraw when it flips.
 */
package org.jallero.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Locale

/** Global 12h/24h preference for time formatting. */
object Clock {
    var h24 by mutableStateOf(true)

    /**
     * Builds a fresh formatter on every call, with the pattern chosen from h24 at that moment.
     */
    fun hm(): SimpleDateFormat =
        SimpleDateFormat(if (h24) "HH:mm" else "h:mm a", Locale.getDefault())

    fun dayHm(): SimpleDateFormat =
        SimpleDateFormat(if (h24) "EEE d MMM · HH:mm" else "EEE d MMM · h:mm a", Locale.getDefault())
}
