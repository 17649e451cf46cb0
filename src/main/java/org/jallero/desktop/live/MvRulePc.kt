/*
 * Turns a source and its reported concurrency into either a block message or an allowed tile count
 * with an optional note. MultiviewPc takes that count as its slots and the note as its note.
 */
package org.jallero.desktop.live

import org.jallero.player.catalog.Source

/**
 * Multiview tile counts. A link that reports a concurrency of 1 is blocked with a
 * message; otherwise between [TILES] and [MAX_TILES] tiles are allowed.
 */
object MvRulePc {
    const val TILES = 2
    const val MAX_TILES = 4

    const val MSG_ONE = "Your line allows 1 screen at a time"
    const val MSG_PORTAL = "One channel at a time on this portal"
    const val NOTE_UNSURE = "If a picture stays black, your line may allow fewer screens."

    sealed class Decision {
        data class Allow(val slots: Int, val note: String? = null) : Decision()
        data class Block(val msg: String) : Decision()
    }

    /**
     * The cases are tried in order, so a Portal is blocked even when max is 0. A max of 6 gives 4
     * tiles, and a max of 3 gives 3.
     */
    fun decide(src: Source, max: Int): Decision = when {
        // Portal sources are single-stream, independent of any count.
        src is Source.Portal -> Decision.Block(MSG_PORTAL)
        // The provider reported '1' — treat as ceiling.
        max == 1 -> Decision.Block(MSG_ONE)
        // '0' / unknown: allow four tiles with an advisory note.
        max <= 0 -> Decision.Allow(MAX_TILES, note = NOTE_UNSURE)
        // The provider's number is the concurrency limit, clamped to the tile range.
        else -> Decision.Allow(max.coerceIn(TILES, MAX_TILES))
    }
}
