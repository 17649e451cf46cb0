/*
 * The live section: the sidebar of lists and groups, the channel list with now/next and its
 * context menu, and the player with its controls (or the multiview grid) above the schedule of the
 * channel that plays.
 */
package org.jallero.desktop.ui

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date
import kotlinx.coroutines.delay
import org.jallero.desktop.AppModel
import org.jallero.desktop.Lists
import org.jallero.desktop.video.PlayState
import org.jallero.player.catalog.Channel
import org.jallero.player.catalog.Group
import org.jallero.player.catalog.source

/**
 * Lays out four areas from left to right: the fixed-width sidebar, the channel list, and a column
 * that fills the rest of the width. That column's top takes all space left above the 220dp
 * schedule, and holds the multiview grid while `m.mv` is set, or the single player otherwise.
 * `pickFor` holds the channel whose guide is being chosen, and the dialog is drawn over everything
 * only while it is non-null.
 */
@Composable
fun LiveScreen(m: AppModel) {
    var pickFor by remember { mutableStateOf<Channel?>(null) }
    Row(Modifier.fillMaxSize()) {
        Sidebar(m, Modifier.width(210.dp).fillMaxHeight().background(C.panel))
        // The list's "Choose its guide…" menu item lands here: storing the channel opens the
        // dialog at the end of this function.
        ChannelList(m, Modifier.width(330.dp).fillMaxHeight()) { pickFor = it }
        Column(Modifier.weight(1f).fillMaxHeight()) {
            if (m.mv != null) Multiview(m, Modifier.weight(1f).fillMaxWidth())
            else Player(m, Modifier.weight(1f).fillMaxWidth())
            Schedule(m, Modifier.height(220.dp).fillMaxWidth())
        }
    }
    // The dialog's dismiss callback clears `pickFor`, which removes the dialog on the next
    // recomposition.
    pickFor?.let { c -> PickGuideDialog(m, c) { pickFor = null } }
}

/**
 * Three fixed rows come first (all channels, favourites, recent), then one row per group in
 * `m.shownGroups`, each wrapped so that a right click opens that group's own menu.
 */
@Composable
private fun Sidebar(m: AppModel, modifier: Modifier) {
    // The list is read once into `gs`, so the count passed to `items` and the `gs[i]` lookups come
    // from the same list.
    val gs = m.shownGroups
    LazyColumn(modifier) {
        item(content = SidebarAllChannelsItem(m))
        item(content = SidebarFavoritesItem(m))
        item(content = SidebarRecentItem(m))
        items(gs.size, key = LazyItemKey({ GroupItemKey(it as Group) }, gs),
            contentType = LazyItemContentType(NoContentType, gs)) { i ->
            ContextMenuArea(items = GroupContextMenuItems(m, gs[i])) { GroupItemContent(m, gs[i])() }
        }
    }
}

/**
 * A header row with the list title, then the filter field, then the filtered channels. Each
 * channel row gets now/next text, a right-click menu and a star button. Every action goes straight
 * to the model, except choosing a guide, which is handed back to the caller through `onPickGuide`.
 */
@Composable
private fun ChannelList(m: AppModel, modifier: Modifier, onPickGuide: (Channel) -> Unit) {
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(m.listTitle(), Modifier.weight(1f).padding(8.dp))
            // The Clear button is offered only while the recent list is the one shown.
            if (m.list == Lists.RECENT) TextButton({ m.clearRecent() }) { Text("Clear") }
        }
        // Typing writes `m.query` directly. Focus changes set `m.typingInList`, so the model can
        // tell when keys are going into this field.
        OutlinedTextField(m.query, { m.query = it }, Modifier.fillMaxWidth().padding(horizontal = 6.dp)
            .onFocusChanged { m.typingInList = it.isFocused }, placeholder = { Text("Type to filter") }, singleLine = true)
        // Rows are keyed by channel id, so ids in `m.visible()` must be unique within the list.
        val list = m.visible()
        LazyColumn(Modifier.weight(1f)) {
            items(list, key = { it.id }) { c ->
                m.prefs.gen   // the name settings redraw the rows
                // A channel with no guide entry gets `(null, null)`. Both parts then drop out of
                // the second line, which ends up empty and is not drawn.
                val (now, next) = m.nowNext[c.id] ?: (null to null)
                // The menu items are built each time the menu opens, so the favourite and lock
                // labels show the state at that moment.
                ContextMenuArea(items = {
                    listOf(
                        ContextMenuItem(if (c.id in m.favs) "Remove from favourites" else "Add to favourites") { m.toggleFav(c) },
                        ContextMenuItem("Hide this channel") { m.toggleHide("c", c.id, c.name) },
                        ContextMenuItem(if (m.isLocked(c)) "Unlock this channel" else "Lock this channel") { m.toggleLock("c", c.id, c.name) },
                        ContextMenuItem("Move up") { m.moveChannel(c, -1) },
                        ContextMenuItem("Move down") { m.moveChannel(c, 1) },
                        ContextMenuItem("Move to the top") { m.moveChannel(c, Int.MIN_VALUE) },
                        ContextMenuItem("Move to the bottom") { m.moveChannel(c, Int.MAX_VALUE) },
                        ContextMenuItem("Back to the provider's order") { m.resetMyOrder() },
                        ContextMenuItem("Choose its guide…") { onPickGuide(c) },
                    )
                }) {
                    // The title joins the number (only when positive), a locked mark and the
                    // display name. For example, channel 7 that is locked reads "7  (locked)
                    // Name", while number 0 shows no number. The second line joins the parts it
                    // has with " · ", e.g. "Now: News · 21:00 Film". A red dot marks the channel
                    // that is playing.
                    Line(
                        (if (c.num > 0) "${c.num}  " else "") + (if (m.isLocked(c)) "(locked) " else "") + m.nameOf(c),
                        listOfNotNull(now?.let { "Now: ${it.title}" }, next?.let { "${hm.format(Date(it.start))} ${it.title}" }).joinToString(" · "),
                        liveDot = m.playing?.id == c.id,
                        onClick = { m.play(c) },
                    ) {
                        // The star toggles the favourite without starting playback, unlike a click
                        // on the row itself.
                        TextButton({ m.toggleFav(c) }) { Text(if (c.id in m.favs) "★" else "☆", color = C.warn) }
                    }
                }
            }
        }
    }
}

/** The video with its controls, which hide after a few seconds without movement. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun Player(m: AppModel, modifier: Modifier) {
    // A pointer move over the box calls `ctl.poke()`. A loop running for the life of this
    // composable checks every 500 ms and hides the controls once they have been idle. An overlay
    // shows `m.numberTyped` at the top right, and a top-left label shows the player's message or,
    // failing that, the playing channel's name.
    val v = m.video
    // `ctl` is remembered, so the controls' shown state, the open menu and the last-move time
    // survive recomposition. The effect keyed on it starts once.
    val ctl = remember { Controls() }
    LaunchedEffect(ctl) {
        while (true) {
            delay(500)
            // The controls hide only when all three hold: the pointer is not over them, no menu is
            // open (`menu` is empty), and more than 3 s have passed since `lastMove`. For example,
            // a move at t=0 with no menu open leaves the controls shown through the 3.0 s check
            // and hides them at the 3.5 s check.
            if (!ctl.over && ctl.menu.isEmpty() && System.currentTimeMillis() - ctl.lastMove > 3_000) ctl.shown = false
        }
    }
    Box(modifier.background(Color.Black)
        .onPointerEvent(PointerEventType.Move) { ctl.poke() }) {
        VideoSurface(v, Modifier.fillMaxSize())
        if (m.numberTyped.isNotEmpty())
            Text(m.numberTyped, Modifier.align(Alignment.TopEnd).padding(16.dp), fontSize = 40.sp, color = C.accent)
        (v.message ?: m.playing?.let { m.nameOf(it) })?.let {
            Text(it, Modifier.align(Alignment.TopStart).padding(8.dp), color = C.ink)
        }
        // The row scrolls sideways so every button stays reachable in a narrow player. Enter and
        // Exit set `over`, which keeps the timer from hiding the row while the pointer rests on
        // it.
        if (ctl.shown) Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(C.panel.copy(alpha = 0.85f)).horizontalScroll(rememberScrollState())
                .onPointerEvent(PointerEventType.Enter) { ctl.over = true }
                .onPointerEvent(PointerEventType.Exit) { ctl.over = false },
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) { ControlsRow(m, ctl) }
    }
}

@Composable
private fun ControlsRow(m: AppModel, ctl: Controls) {
    val v = m.video
    val vod = m.vod.now != null
    // The skip step in milliseconds; `skipSecs` 10 gives 10,000.
    val skip = m.prefs.skipSecs * 1_000L
    // Delegating to `ctl::menu` makes every read and write here go to the shared `Controls`
    // object, the same value the hide timer checks.
    var menu by ctl::menu
    // Mini mode shows only the button that brings the player back and returns before any other
    // control is drawn.
    if (m.mini) { TextButton({ m.mini = false }) { Text("Big") }; return }
    // A title or a past show is on demand: it pauses and seeks like a title.
    val demand = vod || v.onDemand
    // Pausing is offered for on-demand playback and for live channels that can time-shift, but not
    // for plain live.
    if (demand || m.canShift) TextButton({ v.togglePause() }) { Text(if (v.state == PlayState.PAUSED) "Play" else "Pause") }
    if (demand) {
        TextButton({ v.seekBy(-skip) }) { Text("« ${m.prefs.skipSecs}s") }
        TextButton({ v.seekBy(skip) }) { Text("${m.prefs.skipSecs}s »") }
        // Integer division gives whole minutes and seconds. For example, `positionMs` 125,000
        // shows "2:05", and a `lengthMs` of 5,400,000 shows "/ 90 min".
        Text("${v.positionMs / 60_000}:${"%02d".format(v.positionMs / 1000 % 60)} / ${v.lengthMs / 60_000} min", color = C.muted)
    }
    if (vod) {
        TextButton({ m.vod.playNext() }) { Text("Next") }
        TextButton({ menu = "subs" }) { Text("Find subtitles") }
        TextButton({ m.vod.stop() }) { Text("Stop") }
    } else if (m.canShift) {
        // On a time-shiftable live channel the skip buttons move through the channel via `shiftBy`
        // rather than seeking the player.
        TextButton({ m.shiftBy(-skip) }) { Text("« ${m.prefs.skipSecs}s") }
        TextButton({ m.shiftBy(skip) }) { Text("${m.prefs.skipSecs}s »") }
        // A second's tick redraws it while paused, when nothing else changes.
        val clock by produceState(0L) { while (true) { value = System.currentTimeMillis(); delay(1_000) } }
        // Reading `clock` inside `let` makes this line depend on the tick, so `behindMs()` is
        // asked again every second. More than 4 s behind shows the gap: 12,500 ms reads "Go live
        // (−12s)". Anything less shows the live mark.
        val behind = clock.let { m.behindMs() }
        TextButton({ m.goLive() }) { Text(if (behind > 4_000) "Go live (−${behind / 1000}s)" else "● Live") }
    }
    TextButton({ v.toggleMute() }) { Text(if (v.muted) "Sound on" else "Mute") }
    // The slider runs from 0 to 150, and moving it passes the value to the player as a whole
    // number.
    Slider(v.volume.toFloat(), { v.changeVolume(it.toInt()) }, Modifier.width(110.dp), valueRange = 0f..150f)
    Box {
        // Shown with sign and one decimal: a delay of −500 ms reads "Sound sync -0.5 s".
        TextButton({ menu = "sync" }) { Text("Sound sync %+.1f s".format(v.soundDelayMs / 1000f)) }
        DropdownMenu(menu == "sync", { menu = "" }) {
            for (ms in listOf(-2000, -1000, -500, -200, 0, 200, 500, 1000, 2000))
                // Picking a delay also sets `menu` to empty, which closes the drop-down.
                DropdownMenuItem({ Text("%+.1f s".format(ms / 1000f)) }, { v.setSoundDelay(ms); menu = "" })
        }
    }
    Box {
        TextButton({ menu = "tracks" }) { Text("Tracks") }
        DropdownMenu(menu == "tracks", { menu = "" }) {
            // The current audio and subtitle tracks are marked with a dot. Both track lists share
            // one menu.
            for (t in v.audioTracks()) DropdownMenuItem({ Text((if (t.id == v.audioTrack()) "● " else "") + "Sound: " + t.name) }, { v.setAudioTrack(t.id); menu = "" })
            for (t in v.subtitleTracks()) DropdownMenuItem({ Text((if (t.id == v.subtitleTrack()) "● " else "") + "Subtitles: " + t.name) }, { v.setSubtitleTrack(t.id); menu = "" })
        }
    }
    // Recording and multiview are offered only for live playback of a channel, never while a title
    // plays.
    if (!vod && m.playing != null) {
        TextButton({ if (m.recording != null) m.stopRecording() else m.startRecording() }) {
            Text(if (m.recording != null) "■ Stop recording" else "● Record", color = C.bad)
        }
        TextButton({ if (m.mv != null) m.closeMultiview() else m.openMultiview() }) { Text(if (m.mv != null) "Close multiview" else "Multiview") }
    }
    Box {
        // A `sleepAt` above zero means a timer is set, and the button shows its time. Choosing 0
        // in the menu shows "Off".
        TextButton({ menu = "sleep" }) { Text(if (m.sleepAt > 0) "Sleep ${hm.format(Date(m.sleepAt))}" else "Sleep") }
        DropdownMenu(menu == "sleep", { menu = "" }) {
            for (min in listOf(0, 15, 30, 60, 90, 120))
                DropdownMenuItem({ Text(if (min == 0) "Off" else "$min min") }, { m.setSleep(min); menu = "" })
        }
    }
    // Toggling mini also leaves full screen, so the two modes are not on together.
    TextButton({ m.fullScreen = false; m.mini = !m.mini }) { Text(if (m.mini) "Big" else "Mini") }
    TextButton({ m.fullScreen = !m.fullScreen }) { Text(if (m.fullScreen) "Window" else "Full screen") }
    if (!vod && m.playing != null) TextButton({ m.stopPlayback() }) { Text("Stop") }
    // The subtitle dialog is drawn while `menu` is "subs". Its close callback resets `menu`, which
    // closes it.
    if (menu == "subs") SubtitleDialog(m) { menu = "" }
}

/**
 * Draws the multiview tiles two per row, each row sharing the height equally. Clicking a tile
 * gives it focus, shown by its border colour, and its ✕ removes it.
 */
@Composable
private fun Multiview(m: AppModel, modifier: Modifier) {
    // Returns at once if multiview has been closed between the caller's check and this call.
    val mv = m.mv ?: return
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text((mv.note ?: "Multiview") + " · pick channels from the list to add them", Modifier.weight(1f).padding(4.dp), color = C.muted)
            TextButton({ m.closeMultiview() }) { Text("Close multiview") }
        }
        val rows = mv.tiles.chunked(2)
        for ((r, row) in rows.withIndex()) Row(Modifier.weight(1f)) {
            for ((k, t) in row.withIndex()) {
                // `i` is the tile's index in `mv.tiles`. With three tiles the rows are [0,1] and
                // [2]; the third tile has r=1, k=0, so i=2, and it fills its row alone because it
                // is the row's only weighted child.
                val i = r * 2 + k
                Box(Modifier.weight(1f).fillMaxHeight().padding(2.dp).background(if (mv.focus == i) C.accent else C.line)
                    .padding(2.dp).clickable { mv.focusOn(i) }) {
                    VideoSurface(t.player, Modifier.fillMaxSize())
                    Row(Modifier.align(Alignment.TopStart)) {
                        Text(t.channel.name, Modifier.padding(4.dp))
                        TextButton({ mv.remove(i) }) { Text("✕") }
                    }
                }
            }
        }
    }
}

/** What the playing channel shows today: catch-up, reminders and recording plans. */
@Composable
private fun Schedule(m: AppModel, modifier: Modifier) {
    val c = m.playing
    // `now` is taken once per composition, so the live dot and the buttons move on only when this
    // list recomposes.
    val now = System.currentTimeMillis()
    LazyColumn(modifier.background(C.panel)) {
        // Rows are keyed by start time, so two shows in `m.schedule` must not share a start.
        if (c == null) item { Text("Pick a channel to watch.", Modifier.padding(8.dp), color = C.muted) }
        else items(m.schedule, key = { it.start }) { s ->
            Line(
                "${hm.format(Date(s.start))}  ${s.title}",
                if (m.isFilled(s)) s.desc.take(120) + " · ${s.source}" else s.desc.take(160),
                liveDot = s.start <= now && s.end > now,
            ) {
                // For a show from 20:00 to 21:00 at 20:30: the live dot and Record appear. After
                // 21:00 it offers Watch if catch-up allows. Before 20:00 it offers Remind and
                // Record.
                if (s.end <= now && m.canCatchUp(c, s)) TextButton({ m.playPast(c, s) }) { Text("Watch") }
                if (s.start > now) {
                    TextButton({ m.toggleRemind(c, s) }) { Text(if (m.isReminded(c, s)) "Reminder ✓" else "Remind") }
                }
                if (s.end > now) TextButton({ m.toggleRec(c, s) }) { Text(if (m.isRecPlanned(c, s)) "Recording ✓" else "Record") }
            }
        }
    }
}
