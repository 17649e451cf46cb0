/*
 * Opens the desktop window around one shared AppModel and routes global keyboard shortcuts through
 * it. Every key-down goes first to keys, which checks cases in a fixed order: the add-playlist
 * flow, Ctrl+F, the guide, VOD playback, the mini player, and then live-channel shortcuts. Each
 * shortcut either changes AppModel state or calls the player on it. Returning false lets the key
 * reach the focused content, so list navigation and text entry keep working.
 */
package org.jallero.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.delay
import org.jallero.desktop.ui.AppRoot

fun main() = application {
    // remember keeps one AppModel for the life of the application, so the window content and the
    // key handler always act on the same state.
    val m = remember { AppModel() }
    // Full screen fills the screen; mini makes the window small and keeps it on top, its size
    // before given back on "Big".
    val state = rememberWindowState(size = DpSize(1280.dp, 800.dp))
    val small = DpSize(420.dp, 260.dp)
    var big by remember { mutableStateOf(state.size) }
    LaunchedEffect(m.fullScreen, m.mini) {
        if (state.placement == WindowPlacement.Floating && state.size != small) big = state.size
        state.placement = if (m.fullScreen) WindowPlacement.Fullscreen else WindowPlacement.Floating
        delay(300)   // leaving full screen gives the window its old bounds back first
        if (!m.fullScreen) state.size = if (m.mini) small else big
    }
    // onPreviewKeyEvent sees a key before the focused content does. Only KeyDown events can be
    // consumed here, so key-up events always pass through.
    Window(
        onCloseRequest = ::exitApplication,
        state = state,
        alwaysOnTop = m.mini,
        onPreviewKeyEvent = { it.type == KeyEventType.KeyDown && keys(m, it) },
    ) {
        AppRoot(m)
    }
}

// Global keyboard shortcuts. Returns true when the key was consumed.
private fun keys(m: AppModel, e: KeyEvent): Boolean {
    // The add-playlist flow gets every key.
    if (m.addingPlaylist) return false
    // The PIN prompt gets every key while it is open.
    if (m.pinAsk != null) return false
    // Ctrl+F opens search whenever something is selected.
    if (e.isCtrlPressed && e.key == Key.F && m.current != null) {
        m.searchOpen = true
        return true
    }
    // The guide outside full screen handles its own keys.
    if (m.guideOpen && !m.fullScreen) return false
    // Because of the check above, the guide in full screen does not stop this point being reached.
    // VOD playback then takes every remaining shortcut, and none of the live-channel handling
    // below runs.
    if (m.vod.now != null) return vodKeys(m, e)
    // Esc leaves the mini player, even when nothing is playing.
    if (m.mini && e.key == Key.Escape) { m.mini = false; return true }
    // The keys below act on what's playing; bail when nothing is.
    if (m.playing == null) return false
    val full = m.fullScreen
    // The skip length is converted to milliseconds; for example, skipSecs 10 gives 10,000, so Left
    // calls shiftBy(-10000).
    val skip = m.prefs.skipSecs * 1_000L
    // Digits start channel-number entry unless they are being typed into the list.
    digitOf(e.key)?.let { d ->
        if (full || m.mini || !m.typingInList) {
            m.typeDigit(d)
            return true
        }
    }
    val key = e.key
    return when {
        key == Key.PageUp || key == Key.ChannelUp -> { m.zap(-1); true }
        key == Key.PageDown || key == Key.ChannelDown -> { m.zap(1); true }
        key == Key.F11 -> { m.fullScreen = !full; true }
        // Esc peels one layer at a time: first the mini player, then full screen.
        key == Key.Escape -> when {
            m.mini -> { m.mini = false; true }
            full && m.listAsk > 0 -> { m.listAsk = 0; true }
            full -> { m.fullScreen = false; true }
            else -> false
        }
        // Up/down zap channels in full screen; outside it they stay free for list navigation.
        key == Key.DirectionUp -> { if (full) { m.zap(-1); true } else false }
        key == Key.DirectionDown -> { if (full) { m.zap(1); true } else false }
        key == Key.M -> { if (full) { m.video.toggleMute(); true } else false }
        // Volume moves in steps of 5 from the current value, so 40 becomes 45.
        key == Key.Plus || key == Key.Equals || key == Key.NumPadAdd ->
            if (full) { m.video.changeVolume(m.video.volume + 5); true } else false
        key == Key.Minus || key == Key.NumPadSubtract ->
            if (full) { m.video.changeVolume(m.video.volume - 5); true } else false
        // Pause, seek and go-live only apply where time shifting is possible.
        key == Key.MediaPlayPause -> if (m.canShift) { m.video.togglePause(); true } else false
        key == Key.Spacebar -> if (full && m.canShift) { m.video.togglePause(); true } else false
        key == Key.DirectionLeft -> if (full && m.canShift) { m.shiftBy(-skip); true } else false
        key == Key.DirectionRight -> if (full && m.canShift) { m.shiftBy(skip); true } else false
        key == Key.L -> if (full && m.canShift) { m.goLive(); true } else false
        // Enter asks for the channel list in full screen when no number entry is running.
        key == Key.Enter || key == Key.NumPadEnter ->
            if (full && m.numberTyped.isEmpty()) { m.listAsk++; true } else false
        else -> false
    }
}

// Digit key (top row or keypad) to its character.
private fun digitOf(k: Key): Char? = when (k) {
    // Top-row and keypad digits give the same character, so both start the same number entry.
    Key.Zero, Key.NumPad0 -> '0'
    Key.One, Key.NumPad1 -> '1'
    Key.Two, Key.NumPad2 -> '2'
    Key.Three, Key.NumPad3 -> '3'
    Key.Four, Key.NumPad4 -> '4'
    Key.Five, Key.NumPad5 -> '5'
    Key.Six, Key.NumPad6 -> '6'
    Key.Seven, Key.NumPad7 -> '7'
    Key.Eight, Key.NumPad8 -> '8'
    Key.Nine, Key.NumPad9 -> '9'
    else -> null
}

// Shortcuts while VOD is playing.
private fun vodKeys(m: AppModel, e: KeyEvent): Boolean {
    val full = m.fullScreen
    val v = m.video
    // Unlike live playback, VOD has no canShift check, seeks with seekBy rather than shiftBy, and
    // handles Play/Pause outside full screen.
    return when (e.key) {
        Key.F11 -> { m.fullScreen = !full; true }
        // Full screen only; outside it Esc is left to the rest of the window.
        Key.Escape -> if (full) { m.fullScreen = false; true } else false
        Key.MediaPlayPause -> { v.togglePause(); true }
        Key.Spacebar -> if (full) { v.togglePause(); true } else false
        Key.DirectionLeft -> if (full) { v.seekBy(-m.prefs.skipSecs * 1_000L); true } else false
        Key.DirectionRight -> if (full) { v.seekBy(m.prefs.skipSecs * 1_000L); true } else false
        // N moves to the next VOD item, and only in full screen.
        Key.N -> if (full) { m.vod.playNext(); true } else false
        Key.M -> if (full) { v.toggleMute(); true } else false
        Key.Plus, Key.Equals, Key.NumPadAdd -> if (full) { v.changeVolume(v.volume + 5); true } else false
        Key.Minus, Key.NumPadSubtract -> if (full) { v.changeVolume(v.volume - 5); true } else false
        else -> false
    }
}
