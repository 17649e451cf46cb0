/*
 * Runs several channel streams side by side, each in its own VideoPlayer, holding the tile list
 * and focus index as Compose state so the UI recomposes on change. add builds and starts a player,
 * then focuses the new tile. remove stops and releases one tile's player and re-clamps the focus.
 * focusOn keeps exactly the focused tile unmuted. Each tile's player must be stopped and released
 * here before its tile is dropped from the list.
 */
package org.jallero.desktop.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.jallero.desktop.video.VideoPlayer
import org.jallero.player.catalog.Channel

/**
 * Desktop multiview: up to [slots] simultaneous streams, each with its own player.
 * One tile is focus (audible); the rest are muted.
 */
class MultiviewPc(
    val slots: Int,
    /** Optional advisory note for the line, not a block. */
    val note: String?,
    private val url: (Channel) -> String?,
    private val userAgent: String,
) {
    var tiles by mutableStateOf<List<MvTilePc>>(emptyList())
        private set
    var focus by mutableStateOf(0); private set

    fun add(c: Channel): Boolean {
        // Rejects a full grid or a channel id already on screen before any player is created, so a
        // refusal leaves nothing to release.
        if (tiles.size >= slots || tiles.any { it.channel.id == c.id }) return false
        val u = url(c) ?: return false
        val p = VideoPlayer().apply {
            maxWidth = 960
            changeVolume(80)
        }
        // The list is replaced before focusOn runs, so index size - 1 is the new tile.
        tiles = tiles + MvTilePc(c, p)
        p.play(u, true, userAgent, 2000)
        focusOn(tiles.size - 1)
        return true
    }

    fun remove(i: Int) {
        tiles.getOrNull(i) ?: return
        tiles[i].player.let { it.stop(); it.release() }
        tiles = tiles.filterIndexed { idx, _ -> idx != i }
        // A tile removed before the focus moves the focus down with its tile; the focus is then
        // clamped into the shrunk list: focus 3 with 3 tiles left becomes 2, and an empty list
        // gives 0, where focused is null.
        focusOn((if (i < focus) focus - 1 else focus).coerceAtMost(tiles.size - 1).coerceAtLeast(0))
    }

    fun focusOn(i: Int) {
        focus = i
        // Unmute the focused tile if muted, mute every other tile that is audible.
        tiles.forEachIndexed { idx, t -> if ((idx == i) == t.player.muted) t.player.toggleMute() }
    }

    /**
     * Each tile is wrapped in runCatching, so one failing stop or release still lets the rest
     * close.
     */
    fun closeAll() { tiles.forEach { runCatching { it.player.stop(); it.player.release() } }; tiles = emptyList() }

    val focused: Channel? get() = tiles.getOrNull(focus)?.channel
}
