/*
 * The whole window: the add-playlist screen until a provider is open, then a top bar (provider,
 * sections, guide, search, history, recordings, settings), the notice, busy and update lines, the
 * live or movies/series section, the mini player and every dialog the model opens.
 */
package org.jallero.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.util.Date
import kotlinx.coroutines.launch
import org.jallero.desktop.AppModel
import org.jallero.player.LoginTry
import org.jallero.player.catalog.Source
import kotlin.system.exitProcess

/** The window's content. */
@Composable
fun AppRoot(m: AppModel) {
    val win = LocalWindowInfo.current
    // Hands the model a lambda rather than a value, so each call from the model reads the window's
    // focus at that moment rather than the focus at first composition. The lambda is reassigned on
    // every recomposition of AppRoot.
    m.focused = { win.isWindowFocused }
    // Closing the window ends recordings, taps, multiview, the player and the store.
    DisposableEffect(m) { onDispose { m.close() } }
    FlexTheme {
        Surface(Modifier.fillMaxSize(), color = C.bg) {
            // The order of the tests matters. While addingPlaylist is set or no provider is
            // current, neither the player nor the sections show. mini is tested before fullScreen,
            // so with both true the player fills the window and the channel list is never offered.
            if (m.addingPlaylist || m.current == null) AddPlaylist(m)
            else if (m.mini) Player(m, Modifier.fillMaxSize())
            else if (m.fullScreen) Box(Modifier.fillMaxSize()) {
                Player(m, Modifier.fillMaxSize())
                // Enter asks for the channel list (Main.kt); Esc or a pick closes it.
                if (m.listAsk > 0) FullList(m, Modifier.align(Alignment.CenterStart).width(360.dp).fillMaxHeight(0.9f))
                // onDispose runs when the full-screen branch leaves composition and resets listAsk
                // to 0. Without it, the list would already be open the next time full screen is
                // entered.
                DisposableEffect(Unit) { onDispose { m.listAsk = 0 } }
            }
            else Column(Modifier.fillMaxSize()) {
                TopBar(m)
                Lines(m)
                // weight(1f) gives the section all the height that the top bar and the lines leave
                // over.
                Box(Modifier.weight(1f)) {
                    // Any section key other than "live" goes to VodScreen, so the "m" and "s" keys
                    // set in TopBar share one screen.
                    if (m.section == "live") LiveScreen(m) else VodScreen(m)
                }
            }
            // Dialogs is composed in every branch, the add-playlist screen included, so the PIN
            // prompt, the reminder alert and the other windows can show over whatever screen is
            // up.
            Dialogs(m)
        }
    }
}

/** The channel list over the full-screen player. */
@Composable
private fun FullList(m: AppModel, modifier: Modifier) {
    // The panel colour is copied with alpha 0.92, so the player stays faintly visible behind the
    // list.
    LazyColumn(modifier.padding(16.dp).background(C.panel.copy(alpha = 0.92f))) {
        item { Text(m.listTitle(), Modifier.padding(8.dp), style = MaterialTheme.typography.titleSmall) }
        // Rows are keyed by channel id, so each id must be unique within m.visible(), or
        // LazyColumn throws. A channel with num 5 reads "5  name", and one with num 0 shows the
        // name alone. A pick resets listAsk before play, so the list closes as playback switches.
        items(m.visible(), key = { it.id }) { c ->
            Line((if (c.num > 0) "${c.num}  " else "") + m.nameOf(c), "", liveDot = m.playing?.id == c.id, onClick = { m.listAsk = 0; m.play(c) })
        }
    }
}

@Composable
private fun TopBar(m: AppModel) {
    // The menu's open state is local to this composition and isn't kept in the model.
    var provMenu by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().background(C.panel).padding(6.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Box {
            // Shows "Playlists" when no provider is current.
            TextButton({ provMenu = true }) { Text("▾ " + (m.current?.name ?: "Playlists")) }
            DropdownMenu(provMenu, { provMenu = false }) {
                // The dot marks the provider whose id matches the current one. Picking any entry,
                // the current one included, calls open.
                for (p in m.providers) DropdownMenuItem({ Text((if (p.id == m.current?.id) "● " else "") + p.name) },
                    { provMenu = false; m.open(p) })
                DropdownMenuItem({ Text("Sync again") }, { provMenu = false; m.update() })
                // Does nothing when no provider is current.
                DropdownMenuItem({ Text("Remove this playlist") }, { provMenu = false; m.current?.let { m.remove(it) } })
                // Setting addingPlaylist makes AppRoot swap the whole window for AddPlaylist,
                // whose Cancel clears the flag again.
                DropdownMenuItem({ Text("Add a playlist…") }, { provMenu = false; m.addingPlaylist = true })
            }
        }
        // The account line shows only while the model holds one. An end of 0 or less reads "no end
        // date", and anything above it is formatted as day and time. An empty status shows as
        // "Active". For example, status "", end 0, max 2 and trial true gives "Active · no end
        // date · 2 connection(s) · trial".
        m.line?.let { l ->
            val end = if (l.end > 0) "until " + Clock.dayHm().format(Date(l.end)) else "no end date"
            Text("${l.status.ifEmpty { "Active" }} · $end · ${l.max} connection(s)" + (if (l.trial) " · trial" else ""),
                color = C.muted, style = MaterialTheme.typography.bodySmall)
        }
        // An empty weighted box pushes the section chips and the buttons to the right edge.
        Box(Modifier.weight(1f))
        // These keys must match what AppRoot tests: "live" selects LiveScreen, and the others fall
        // through to VodScreen.
        for ((key, label) in listOf("live" to "Live TV", "m" to "Movies", "s" to "Series"))
            FilterChip(m.section == key, { m.showSection(key) }, { Text(label) })
        // Like the next three buttons, this one only sets a flag; Dialogs opens the matching
        // window on the next composition.
        TextButton({ m.guideOpen = true }) { Text("Guide") }
        TextButton({ m.searchOpen = true }) { Text("Search") }
        TextButton({ m.historyOpen = true }) { Text("History") }
        TextButton({ m.recordingsOpen = true }) { Text("Recordings") }
        // Unlike the buttons before it, Settings goes through a model call rather than setting
        // settingsOpen directly.
        TextButton({ m.openSettings() }) { Text("Settings") }
    }
}

/** Notice, busy text and the update banner. */
@Composable
private fun Lines(m: AppModel) {
    m.busy?.let { Text(it, Modifier.padding(horizontal = 12.dp, vertical = 2.dp), color = C.muted) }
    m.notice?.let { n ->
        Row(Modifier.fillMaxWidth().background(C.sel).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(n, Modifier.weight(1f), color = C.ink)
            // Only one notice is held at a time; it stays until OK sets it to null.
            TextButton({ m.notice = null }) { Text("OK") }
        }
    }
    m.update?.let { u ->
        Row(Modifier.fillMaxWidth().background(C.accentDark).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Version ${u.name} is ready. ${u.notes}", Modifier.weight(1f))
            // While updateBusy holds text, that text takes the place of the Install button.
            // installUpdate is passed exitProcess(0) as the step to run when it calls back.
            m.updateBusy?.let { Text(it, Modifier.padding(end = 8.dp)) } ?: TextButton({ m.installUpdate { exitProcess(0) } }) { Text("Install") }
        }
    }
}

/** The add-playlist screen: an Xtream login, an M3U link or a MAG portal. */
@Composable
fun AddPlaylist(m: AppModel) {
    // All the form state lives in this composable, not in the model, so it is lost whenever
    // AppRoot switches away from this screen.
    var kind by remember { mutableStateOf(Kind.XTREAM) }
    var name by remember { mutableStateOf("") }
    var server by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var link by remember { mutableStateOf("") }
    var mac by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Add a playlist", style = MaterialTheme.typography.headlineSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Switching kind clears msg but keeps whatever was typed. server backs both the Xtream
            // and the portal forms, so an address typed in one also appears in the other.
            for (k in Kind.entries) FilterChip(kind == k, { kind = k; msg = null }, { Text(k.label) })
        }
        val field = Modifier.width(480.dp)
        OutlinedTextField(name, { name = it }, field, label = { Text("Name (optional)") }, singleLine = true)
        when (kind) {
            Kind.XTREAM -> {
                OutlinedTextField(server, { server = it }, field, label = { Text("Server address") }, singleLine = true)
                OutlinedTextField(user, { user = it }, field, label = { Text("Username") }, singleLine = true)
                OutlinedTextField(pass, { pass = it }, field, label = { Text("Password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
            }
            Kind.M3U -> OutlinedTextField(link, { link = it }, field, label = { Text("Playlist link (http…)") }, singleLine = true)
            Kind.PORTAL -> {
                OutlinedTextField(server, { server = it }, field, label = { Text("Portal address") }, singleLine = true)
                OutlinedTextField(mac, { mac = it }, field, label = { Text("MAC address") }, singleLine = true)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button is disabled while m.busy is set, so no second add can be started from
            // here during one that is still running.
            Button({
                // A Source is built only when every field of the chosen kind is non-blank;
                // otherwise the result is null. Addresses, user, link and MAC are trimmed, but the
                // password is passed exactly as typed, so spaces in it count.
                val src: Source? = when (kind) {
                    Kind.XTREAM -> if (server.isBlank() || user.isBlank() || pass.isBlank()) null
                        else Source.Xtream(server.trim(), user.trim(), pass)
                    Kind.M3U -> if (link.isBlank()) null else LoginTry.playlistBox(link.trim())
                    Kind.PORTAL -> if (server.isBlank() || mac.isBlank()) null else Source.Portal(server.trim(), mac.trim())
                }
                if (src == null) msg = "Fill in every field first."
                else { msg = null; scope.launch { msg = m.addPlaylist(name.trim(), src) } }
            }, enabled = m.busy == null) { Text("Add playlist") }
            // Cancel appears only when at least one provider exists, so the first playlist can't
            // be skipped.
            if (m.providers.isNotEmpty()) TextButton({ m.addingPlaylist = false }) { Text("Cancel") }
        }
        m.busy?.let { Text(it, color = C.muted) }
        msg?.let { Text(it, color = C.bad) }
    }
}
