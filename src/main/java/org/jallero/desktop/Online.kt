package org.jallero.desktop

import org.jallero.player.catalog.Source

// Lowercase word naming the kind of a source.
internal fun Source.kindWord() = when (this) {
    is Source.Xtream -> "xtream"
    is Source.M3u -> "m3u"
    is Source.Portal -> "portal"
}
