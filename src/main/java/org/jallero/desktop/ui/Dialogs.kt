/*
 * The window's dialogs: the TV guide with its two settings dialogs, search, watch history,
 * recordings, settings, the PIN prompt, the reminder alert and the subtitle search.
 */
package org.jallero.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import java.io.File
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jallero.desktop.AppModel
import org.jallero.desktop.Prefs
import org.jallero.desktop.guide.FillWords
import org.jallero.desktop.guide.Reminders
import org.jallero.desktop.live.RecPlan
import org.jallero.desktop.live.RecordingPc
import org.jallero.desktop.vod.SubsFinder
import org.jallero.player.AppSettings
import org.jallero.player.catalog.Channel
import org.jallero.player.catalog.Prog
import org.jallero.player.catalog.Provider
import org.jallero.player.catalog.PublicGuide
import org.jallero.player.catalog.Subs

@Composable
fun Dialogs(m: AppModel) {
    // Each window is composed only while its flag is set. Closing one from its title bar clears
    // the flag, which removes that DialogWindow.
    if (m.guideOpen) Window("TV guide", 1100, 760, { m.guideOpen = false }) { GuideContent(m) }
    if (m.searchOpen) Window("Search", 760, 720, { m.searchOpen = false }) { SearchContent(m) }
    if (m.historyOpen) Window("Watch history", 640, 700, { m.historyOpen = false }) { HistoryContent(m) }
    if (m.recordingsOpen) Window("Recordings", 720, 700, { m.recordingsOpen = false }) { RecordingsContent(m) }
    if (m.settingsOpen) Window("Settings", 760, 820, { m.settingsOpen = false }) { SettingsContent(m) }
    // pinAsk lives in the model, and PinPrompt clears it on a right PIN, on Cancel and on close.
    m.pinAsk?.let { ask -> PinPrompt(m, ask) }
    // Both the title-bar close and the Dismiss button call dismissReminder, and the window is kept
    // above all others.
    m.alert?.let { r ->
        Window("Starting soon on ${r.channel}", 460, 200, { m.dismissReminder(r) }, onTop = true) {
            Text("Starting soon on ${r.channel}", style = MaterialTheme.typography.titleSmall)
            // The current time is read at composition, so the "when" text stays as it is until
            // something redraws this window.
            Text("${r.title} · ${Reminders.whenText(r.start, System.currentTimeMillis())}", Modifier.weight(1f))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ m.watchReminder(r) }) { Text("Watch") }
                TextButton({ m.dismissReminder(r) }) { Text("Dismiss") }
            }
        }
    }
}

/** A window of its own; [onTop] keeps it above every other, for what must be answered at once (PIN, reminder). */
@Composable
private fun Window(title: String, w: Int, h: Int, onClose: () -> Unit, onTop: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    // rememberDialogState keeps the size from the first composition, so later values of w or h
    // don't resize a window that is already open.
    DialogWindow(onCloseRequest = onClose, state = rememberDialogState(size = DpSize(w.dp, h.dp)), title = title, alwaysOnTop = onTop) {
        // Each DialogWindow is a separate window with its own composition, so the theme has to be
        // applied again here.
        FlexTheme { Column(Modifier.fillMaxSize().background(C.bg).padding(12.dp), content = content) }
    }
}

// ─── guide ───────────────────────────────────────────────────────────────────────

@Composable
private fun ColumnScope.GuideContent(m: AppModel) {
    // The span starts where GuideGrid.windowFor puts the current time. Earlier and Later move it
    // by exactly one SPAN_MS, and Now goes back to windowFor.
    var start by remember { mutableStateOf(GuideGrid.windowFor(System.currentTimeMillis())) }
    var settings by remember { mutableStateOf(false) }
    var pickFor by remember { mutableStateOf<Channel?>(null) }
    // guideGen is read here so that a change to it recomposes the guide. It is also a remember key
    // below, so every row fetches its shows again.
    val gen = m.guideGen
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton({ start -= GuideGrid.SPAN_MS }) { Text("« Earlier") }
        Text(Clock.dayHm().format(Date(start)))
        TextButton({ start += GuideGrid.SPAN_MS }) { Text("Later »") }
        TextButton({ start = GuideGrid.windowFor(System.currentTimeMillis()) }) { Text("Now") }
        Box(Modifier.weight(1f))
        if (m.guideBusy) Text("Updating…", color = C.muted)
        TextButton({ m.updateGuideNow() }) { Text("Update guide now") }
        TextButton({ settings = true }) { Text("Guide settings") }
    }
    val end = start + GuideGrid.SPAN_MS
    // perMs maps milliseconds to dp, because the whole span fills 900 dp: a show covering half the
    // span is 450 dp wide.
    val perMs = 900f / GuideGrid.SPAN_MS
    LazyColumn(Modifier.weight(1f)) {
        // Only the first 300 visible channels get rows.
        items(m.visible().take(300), key = { it.id }) { c ->
            val shows = remember(c.id, start, gen) { m.guideShows(c, start, end) }
            Row(Modifier.height(44.dp).fillMaxWidth().border(0.5.dp, C.line)) {
                Text(m.nameOf(c), Modifier.width(170.dp).clickable { pickFor = c }.padding(6.dp), maxLines = 2)
                Box(Modifier.fillMaxHeight().width(900.dp)) {
                    for (s in shows) {
                        // Clips each show to the span. With a 3-hour span, a show running from 30
                        // minutes before start to 30 minutes after it is drawn from the left edge,
                        // 30 minutes wide (150 dp). A show that lies wholly outside the span gives
                        // b <= a and is skipped, so no width is ever zero or negative.
                        val a = maxOf(s.start, start); val b = minOf(s.end, end)
                        if (b <= a) continue
                        // Cells are offset by start padding inside one Box rather than laid out in
                        // a row, so each offset is measured from the span's start and not from the
                        // previous cell.
                        GuideCell(m, c, s, Modifier.padding(start = ((a - start) * perMs).dp).width(((b - a) * perMs).dp).fillMaxHeight())
                    }
                }
            }
        }
    }
    // Both sub-dialogs hang on state local to this window. Clicking a channel name sets pickFor,
    // and closing a sub-dialog only resets that state.
    if (settings) GuideSettingsDialog(m) { settings = false }
    pickFor?.let { c -> PickGuideDialog(m, c) { pickFor = null } }
}

@Composable
private fun GuideCell(m: AppModel, c: Channel, s: Prog, modifier: Modifier) {
    var menu by remember { mutableStateOf(false) }
    val now = System.currentTimeMillis()
    // A cell is highlighted when now lies in [start, end). now is read at composition, so the
    // highlight moves only when the grid redraws.
    Box(modifier.border(0.5.dp, C.line).background(if (s.start <= now && s.end > now) C.sel else C.panel).clickable { menu = true }.padding(4.dp)) {
        // The reminder and recording marks come before the title, and shows for which isFilled is
        // true are drawn in a different colour from the rest.
        Text((if (m.isReminded(c, s)) "(reminder) " else "") + (if (m.isRecPlanned(c, s)) "● " else "") + s.title, maxLines = 2,
            color = if (m.isFilled(s)) C.muted else C.ink)
        DropdownMenu(menu, { menu = false }) {
            DropdownMenuItem({ Text("Watch") }, { menu = false; m.playShow(c, s) })
            // The menu depends on time. Remind is offered only before the show starts, and Record
            // only until it ends. The archive is offered only after the end, and only when
            // canCatchUp agrees, so an ended show may offer Watch alone.
            if (s.start > now) DropdownMenuItem({ Text(if (m.isReminded(c, s)) "Cancel the reminder" else "Remind me") }, { menu = false; m.toggleRemind(c, s) })
            if (s.end > now) DropdownMenuItem({ Text(if (m.isRecPlanned(c, s)) "Don't record" else "Record") }, { menu = false; m.toggleRec(c, s) })
            if (s.end <= now && m.canCatchUp(c, s)) DropdownMenuItem({ Text("Watch from the archive") }, { menu = false; m.playPast(c, s) })
        }
    }
}

/** The guide settings for provider [p]: the public-guide fill, its countries and the guide links. */
@Composable
fun GuideSettingsContent(m: AppModel, p: Provider, onClose: () -> Unit) {
    // produceState starts at "…" and restarts loadGuideSettingsStatus each time guideGen changes.
    val status by produceState("…", m.guideGen) { loadGuideSettingsStatus(m, p) }
    // link and codes are drafts. They are read from the model once, when this opens, and reach it
    // only through Save links or Use these countries, so outside changes don't show while this is
    // open.
    var link by remember { mutableStateOf(m.guideLink()) }
    var codes by remember { mutableStateOf(m.fill.chosenCodes(p.id)) }
    Column(Modifier.fillMaxSize().background(C.bg).verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Guide links (one per line)", style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(link, { link = it }, Modifier.fillMaxWidth(), minLines = 2)
        Row { Button({ m.setGuideLink(link) }) { Text("Save links") }; TextButton({ m.updateGuideNow() }) { Text("Update guide now") } }
        HorizontalDivider()
        // The switch shows the fill state for p.id, but setFillOn is called without a provider.
        Toggle("Fill missing guides from public guides", m.fill.on(p.id)) { m.setFillOn(it) }
        Text(status, color = C.muted)
        m.prefs.gen   // the shift below redraws
        // Offers whole hours from -12 to +12 with a sign, such as "+3 h", "-2 h" or "+0 h". After
        // saving, applyPlayerPrefs runs so the player takes up the new shift.
        Choice("Guide time shift", m.prefs.guideShift(p.id), (-12..12).toList(), { "%+d h".format(it) }) { m.prefs.setGuideShift(p.id, it); m.applyPlayerPrefs() }
        Text(FillWords.COUNTRIES, style = MaterialTheme.typography.titleSmall)
        // One checkbox per entry of PublicGuide.FILES, labelled by the second item of its value.
        // Ticking one only adds its code to, or removes it from, the local draft.
        for ((code, v) in PublicGuide.FILES) Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(code in codes, { on -> codes = if (on) codes + code else codes - code })
            Text(v.second)
        }
        Row { Button({ m.setFillCountries(codes) }) { Text("Use these countries") }; TextButton(onClose) { Text("Close") } }
    }
}

/** Picks the guide channel that fills channel [c]: automatic, none, or one of the listed ones. */
@Composable
fun PickGuideContent(m: AppModel, p: Provider, c: Channel, onClose: () -> Unit) {
    // Holds (code, id, name) triples. It starts empty and is filled by loadPickGuideChannels,
    // which runs again if the provider id changes.
    val all by produceState(emptyList<Triple<String, String, String>>(), p.id) { loadPickGuideChannels(m, p) }
    // The filter starts from the channel's own name, so the list opens showing only guide channels
    // whose names contain it.
    var q by remember { mutableStateOf(c.name) }
    Column(Modifier.fillMaxSize().background(C.bg).padding(12.dp)) {
        Row {
            // pickGuideAction gets "" for Automatic, "-" for no guide and "code|id" for a listed
            // channel; this string is the only difference between the three choices.
            TextButton(pickGuideAction(m, c, "", onClose)) { Text("Automatic") }
            TextButton(pickGuideAction(m, c, "-", onClose)) { Text(FillWords.NO_GUIDE) }
        }
        OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth(), placeholder = { Text("Find a guide channel") }, singleLine = true)
        // The match is on the name, ignoring case, with the query trimmed. A blank query shows
        // everything, and at most 300 rows are shown.
        val shown = all.filter { q.isBlank() || it.third.contains(q.trim(), ignoreCase = true) }.take(300)
        // The hint shows whenever all is empty, which includes the moment before the loader has
        // filled it.
        if (all.isEmpty()) Text("No guide file has been read yet: turn the fill on in Guide settings.", color = C.muted)
        LazyColumn(Modifier.weight(1f)) {
            items(shown) { (code, id, name) -> Line(name, "${PublicGuide.label(code)} · $id", onClick = pickGuideAction(m, c, "$code|$id", onClose)) }
        }
    }
}

// ─── search, history, recordings ────────────────────────────────────────────────

@Composable
private fun ColumnScope.SearchContent(m: AppModel) {
    var q by remember { mutableStateOf("") }
    // The search runs on the IO dispatcher and starts again on every change to q; produceState
    // cancels the previous run. found keeps the last result until a new one arrives and is null
    // only before the first one.
    val found by produceState<AppModel.Found?>(null, q) { value = withContext(Dispatchers.IO) { m.searchAll(q) } }
    val focus = remember { FocusRequester() }
    // Focus is requested once, on the first composition, so typing starts in the field.
    LaunchedEffect(focus) { focus.requestFocus() }
    OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth().focusRequester(focus), placeholder = { Text("Channels, programmes, movies, series") }, singleLine = true)
    // Nothing below the field is drawn until the first search has returned.
    val f = found ?: return
    LazyColumn(Modifier.weight(1f)) {
        // Keys are prefixed by kind ("c", "p", "m", "s") so that a channel and a movie with the
        // same id don't clash within one LazyColumn. Programmes are keyed by channel id plus start
        // time.
        if (f.channels.isNotEmpty()) item { Text("Channels", style = MaterialTheme.typography.titleSmall) }
        items(f.channels, key = { "c" + it.id }) { c -> Line(m.nameOf(c), "", onClick = { m.searchOpen = false; m.play(c) }) }
        if (f.shows.isNotEmpty()) item { Text("Programmes", style = MaterialTheme.typography.titleSmall) }
        items(f.shows, key = { "p" + it.first.id + it.second.start }) { (c, s) ->
            Line(s.title, "${m.nameOf(c)} · ${Clock.dayHm().format(Date(s.start))}", onClick = { m.searchOpen = false; m.playShow(c, s) }) {
                // Remind is offered only for programmes that haven't started; every row click
                // closes search before it plays or opens anything.
                if (s.start > System.currentTimeMillis()) TextButton({ m.toggleRemind(c, s) }) { Text(if (m.isReminded(c, s)) "Reminder ✓" else "Remind") }
            }
        }
        if (f.movies.isNotEmpty()) item { Text("Movies", style = MaterialTheme.typography.titleSmall) }
        items(f.movies, key = { "m" + it.id }) { mv -> Line(mv.name, mv.year, onClick = { m.searchOpen = false; m.openMovie(mv) }) }
        if (f.series.isNotEmpty()) item { Text("Series", style = MaterialTheme.typography.titleSmall) }
        items(f.series, key = { "s" + it.id }) { s -> Line(s.name, s.year, onClick = { m.searchOpen = false; m.openSeries(s) }) }
    }
}

@Composable
private fun ColumnScope.HistoryContent(m: AppModel) {
    // gen is a local counter. Bumping it after clearHistory or dropHistory makes remember call
    // m.history() again, because the list itself isn't observed here.
    var gen by remember { mutableStateOf(0) }
    val rows = remember(gen) { m.history() }
    Row { Box(Modifier.weight(1f)); TextButton({ m.clearHistory(); gen++ }) { Text("Clear all") } }
    LazyColumn(Modifier.weight(1f)) {
        items(rows, key = { it.chid + it.start }) { h ->
            Line(h.title, "${h.channel} · ${Clock.dayHm().format(Date(h.start))}", onClick = { m.historyOpen = false; m.watchFromHistory(h) }) {
                TextButton({ m.dropHistory(h); gen++ }) { Text("✕") }
            }
        }
    }
}

@Composable
private fun ColumnScope.RecordingsContent(m: AppModel) {
    val files = remember { mutableStateOf(emptyList<File>()) }
    // refresh(files) runs on the first composition and again whenever m.recPlans changes.
    LaunchedEffect(m.recPlans) { refresh(files) }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton({ m.openRecordings() }) { Text("Open the folder") }
        // Right after a folder is picked, the file list is read again from listFiles.
        TextButton({ m.pickRecFolder(); files.value = listFiles() }) { Text("Save recordings to…") }
    }
    LazyColumn(Modifier.weight(1f)) {
        // The recording in progress, if any, is listed ahead of the plans.
        m.recording?.let { r -> item { RecordingItem(r, m) } }
        items(m.recPlans, key = { it.key }) { r ->
            Line("${r.title} · ${r.channel}", "${Clock.dayHm().format(Date(r.start))} – ${hm.format(Date(r.end))} · ${r.state}" +
                (if (r.why.isNotEmpty()) " · ${r.why}" else ""), liveDot = r.state == RecPlan.RECORDING) {
                // Planned and running entries can be cancelled. Any other state gets actions for
                // its file, which are passed null unless the plan names a file that exists in
                // RecordingPc.folder.
                when (r.state) {
                    RecPlan.PLANNED, RecPlan.RECORDING -> CancelButton(m, r)
                    else -> RecordedRowActions(r.file.takeIf { it.isNotEmpty() }?.let { File(RecordingPc.folder, it) }?.takeIf { it.exists() }, m, r)
                }
            }
        }
        item { Text("Files", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall) }
        // The size is shown in whole MiB by integer division, so a 1.5 MiB file shows "1 MB" and a
        // file under 1 MiB shows "0 MB".
        items(files.value, key = { it.path }) { f -> Line(f.name, "${f.length() / 1_048_576} MB") { OpenButton(f); DeleteButton(f, files) } }
    }
}

// ─── settings ────────────────────────────────────────────────────────────────────

@Composable
private fun Toggle(label: String, on: Boolean, set: (Boolean) -> Unit) = Row(verticalAlignment = Alignment.CenterVertically) {
    // The label takes all the width the switch leaves.
    Text(label, Modifier.weight(1f)); Switch(on, set)
}

/**
 * Shows the current value by its name and lists every option. set is called with the picked option
 * even when it equals the current one, and the label changes only if the caller passes a new
 * value.
 */
@Composable
internal fun <T> Choice(label: String, value: T, options: List<T>, name: (T) -> String, set: (T) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Box {
            TextButton({ open = true }) { Text(name(value) + " ▾") }
            DropdownMenu(open, { open = false }) { for (o in options) DropdownMenuItem({ Text(name(o)) }, { open = false; set(o) }) }
        }
    }
}

@Composable
private fun ColumnScope.SettingsContent(m: AppModel) {
    val p = m.prefs
    // Reading p.gen recomposes the settings on any prefs change, and it keys the hidden and locked
    // lists below.
    val g = p.gen   // redraw on every change
    val scope = rememberCoroutineScope()
    var said by remember { mutableStateOf<String?>(null) }
    var pin by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // apply runs the change first, then pushes prefs to the player and reloads the channel list,
    // so both see the new value. The toggles that call a setter directly only store it.
    fun apply(f: () -> Unit) { f(); m.applyPlayerPrefs(); m.reloadList() }
    // Shows the outcome of the last action, above the scrolling settings.
    said?.let { Text(it, color = C.accent) }
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Player", style = MaterialTheme.typography.titleSmall)
        Choice("Channel order", p.channelOrder, Prefs.ORDERS, Prefs::orderLabel) { v -> apply { p.channelOrder = v } }
        Toggle("Clean channel names", p.cleanNames) { v -> apply { p.cleanNames = v } }
        // Every keystroke goes through apply, so prefs are pushed and the list is reloaded once
        // per character typed.
        OutlinedTextField(p.nameRemove, { v -> apply { p.nameRemove = v } }, Modifier.fillMaxWidth(), label = { Text("Words to remove from names") })
        Toggle("Start with the last channel", p.startLast) { p.startLast = it }
        Toggle("Bigger buffer", p.bigBuffer) { p.bigBuffer = it }
        Toggle("Prefer HLS streams", p.hls) { p.hls = it }
        Toggle("Time shift of live TV (pause, seek)", p.timeshift) { p.timeshift = it }
        Choice("Keep for time shift", p.keepMin, Prefs.KEEPS, { "$it min" }) { p.keepMin = it }
        Choice("Skip by", p.skipSecs, Prefs.SKIPS, { "$it s" }) { p.skipSecs = it }
        Choice("Sound language", p.soundLang, Prefs.LANGS.map { it.first }, Prefs::langName) { v -> apply { p.soundLang = v } }
        // The subtitle language is also copied to AppSettings.subLang, which SubtitleDialog reads
        // for its starting language.
        Choice("Subtitle language", p.subLang, Prefs.LANGS.map { it.first }, Prefs::langName) { v -> apply { p.subLang = v; AppSettings.subLang = v } }
        Toggle("24-hour clock", p.clock24) { v -> apply { p.clock24 = v } }
        OutlinedTextField(p.userAgent, { p.userAgent = it }, Modifier.fillMaxWidth(), label = { Text("User agent (empty: the app's own)") })
        Toggle("Movie and series facts from TMDB", p.tmdbOn) { p.tmdbOn = it }
        // The lead is set on the model rather than through a Prefs setter, and p.touch() is called
        // after it.
        Choice("Reminders ring", m.remindLead, Reminders.LEADS, Reminders::leadLabel) { m.remindLead = it; p.touch() }
        Text("Recordings", style = MaterialTheme.typography.titleSmall)
        Choice("Start early by", p.recBefore, Prefs.REC_BEFORE, { "$it min" }) { v -> apply { p.recBefore = v } }
        Choice("Stop late by", p.recAfter, Prefs.REC_AFTER, { "$it min" }) { v -> apply { p.recAfter = v } }
        // An empty recFolder shows the fallback text in place of a path.
        Row { Text(p.recFolder.ifEmpty { "Videos › Flex Player" }, Modifier.weight(1f)); TextButton({ m.pickRecFolder() }) { Text("Change…") } }
        Text("Parental", style = MaterialTheme.typography.titleSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The draft keeps digits only, up to 8 of them. The label reads "New PIN" once a PIN
            // exists.
            OutlinedTextField(pin, { pin = it.filter(Char::isDigit).take(8) }, Modifier.width(200.dp), label = { Text(if (m.parental.hasPin) "New PIN" else "PIN") },
                visualTransformation = PasswordVisualTransformation(), singleLine = true)
            // An empty draft stops here with a message. Otherwise the save runs as a lambda handed
            // to m.withPin, and only when withPin calls it. On success the draft is cleared and
            // p.touch() is called.
            TextButton({ if (pin.isEmpty()) said = "Type a PIN first."
                else m.withPin("Change the PIN") { m.parental.setPin(pin); pin = ""; said = "PIN saved."; p.touch() } }) { Text("Save PIN") }
            // setPin("") clears the stored hash and resets passedAt, so hasPin turns false and
            // this button disappears.
            if (m.parental.hasPin) TextButton({ m.withPin("Remove the PIN") { m.parental.setPin(""); said = "PIN removed."; p.touch() } }) { Text("Remove PIN") }
        }
        // In Parental, a wait of 0 asks for the PIN every time, and any other value is counted in
        // minutes since the last right PIN.
        Choice("Ask for the PIN again", p.pinWaitMin, Prefs.PIN_WAITS, Prefs::pinWaitLabel) { p.pinWaitMin = it }
        Toggle("Settings need the PIN", p.lockSettings) { p.lockSettings = it }
        Text("Channels", style = MaterialTheme.typography.titleSmall)
        // Recomputed when the model's key set changes or when prefs change, through g.
        val hidden = remember(m.hiddenKeys, g) { m.hiddenList() }
        val locked = remember(m.lockedKeys, g) { m.lockedList() }
        for (h in hidden) Line(h.name, "hidden") { TextButton({ m.toggleHide(h.kind, h.id, h.name) }) { Text("Show") } }
        for (l in locked) Line(l.name, "locked") { TextButton({ m.toggleLock(l.kind, l.id, l.name) }) { Text("Unlock") } }
        TextButton({ m.resetMyOrder() }) { Text("Back to the provider's channel order") }
        Text("Backup", style = MaterialTheme.typography.titleSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // makeBackup returns a Result: success shows the code, and failure shows the
            // exception's message.
            TextButton({ scope.launch { said = m.makeBackup().fold({ "Backup saved. Your code: $it" }, { it.message }) } }) { Text("Back up") }
            // The code keeps digits only, up to 6 of them.
            OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6) }, Modifier.width(160.dp), label = { Text("Code") }, singleLine = true)
            TextButton({ scope.launch { said = m.restoreBackup(code).fold({ it }, { it.message }) } }) { Text("Restore") }
        }
        if (m.backupCode.isNotEmpty()) Text("Last backup code: ${m.backupCode}", color = C.muted)
        Text("Help", style = MaterialTheme.typography.titleSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(note, { note = it }, Modifier.weight(1f), label = { Text("What went wrong?") })
            // An empty string from sendProblem counts as a failed send.
            TextButton({ scope.launch { said = m.sendProblem(note).let { if (it.isEmpty()) "The report couldn't be sent." else "Report sent. Its code: $it" } } }) { Text("Send a problem report") }
        }
        Toggle("Send anonymous usage counts", p.usageOn) { p.usageOn = it }
        // checkUpdate is passed true when the user asks from here.
        Row { Text("Version ${m.appVersion}", Modifier.weight(1f)); TextButton({ scope.launch { m.checkUpdate(true) } }) { Text("Check for updates") } }
    }
    // Done only closes the window, because every setting above is stored as soon as it changes.
    Row { Box(Modifier.weight(1f)); Button({ m.settingsOpen = false }) { Text("Done") } }
}

// ─── PIN, subtitles ─────────────────────────────────────────────────────────────

@Composable
private fun PinPrompt(m: AppModel, ask: AppModel.PinAsk) {
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // The title-bar close clears pinAsk without calling ok, just as Cancel does.
    Window("${ask.why}: parental PIN", 420, 240, { m.pinAsk = null }, onTop = true) {
        LaunchedEffect(focus) { focus.requestFocus() }
        Text("${ask.why}: parental PIN", style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(pin, { pin = it.filter(Char::isDigit).take(8) }, Modifier.focusRequester(focus),
            visualTransformation = PasswordVisualTransformation(), singleLine = true)
        if (wrong) Text("That PIN isn't right.", color = C.bad)
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // check hashes the typed digits and compares them with the stored hash, and it is
            // false when no PIN is set. On success pinAsk is cleared before ask.ok() runs, so an
            // ok that opens a new ask doesn't have it wiped. On failure the field empties and the
            // error line shows.
            Button({ if (m.parental.check(pin)) { m.pinAsk = null; ask.ok() } else { wrong = true; pin = "" } }) { Text("OK") }
            TextButton({ m.pinAsk = null }) { Text("Cancel") }
        }
    }
}

/** Finds subtitles for the title that plays and adds the picked one to the player. */
@Composable
fun SubtitleDialog(m: AppModel, onClose: () -> Unit) {
    // want is read once, when the dialog opens. If nothing plays at that moment, the window says
    // so even after playback starts.
    val want = remember { m.vod.subsWant() }
    val lang = remember { mutableStateOf(Subs.Lang.of(AppSettings.subLang)) }
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // On each language change hits is first reset to null, so "Searching…" shows, and the search
    // then runs on IO. With want null the result is an empty list.
    val hits by produceState<List<Subs.Hit>?>(null, lang.value) {
        value = null
        value = want?.let { w -> withContext(Dispatchers.IO) { SubsFinder.search(w, lang.value) } } ?: emptyList()
    }
    Window("Subtitles", 620, 560, onClose) {
        // Ends the window's content early, so the language choice and the results are never drawn.
        if (want == null) { Text("Nothing plays."); return@Window }
        Choice("Language", lang.value, Subs.Lang.ALL, { it.name }) { lang.value = it }
        if (busy.value) Text("Downloading…", color = C.muted)
        note.value?.let { Text(it, color = C.bad) }
        val list = hits
        if (list == null) Text("Searching…", color = C.muted)
        else if (list.isEmpty()) Text("No subtitles found.", color = C.muted)
        else LazyColumn(Modifier.weight(1f)) {
            // The downloads count is shown only when it is above 0. The click handler comes from
            // SubtitleStart, which is handed the busy and note states shown above.
            items(list) { h -> Line(h.name, "${h.service} · ${h.lang}" + (if (h.downloads > 0) " · ${h.downloads} downloads" else ""),
                onClick = SubtitleStart(scope, m.vod, onClose, h, want, lang, busy, note)) }
        }
    }
}
