/*
 * Holds the desktop app's state as Compose mutable state, so composables that read a field
 * recompose when it changes. Blocking work runs on the io scope and UI updates on the ui scope.
 * Each scope has a SupervisorJob, so one failing coroutine does not cancel the others. Kotlin
 * initializes properties in textual order, so store, ui and providers must stay declared above the
 * helpers built from them (fill, vod, reminders). Likewise, prefs must stay above parental and
 * myOrder.
 */
package org.jallero.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.Desktop
import java.io.File
import java.net.URI
import java.net.URL
import java.text.Normalizer
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JFileChooser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jallero.desktop.data.DesktopStore
import org.jallero.desktop.data.LineInfo
import org.jallero.desktop.guide.FillWords
import org.jallero.desktop.guide.GuideFillJob
import org.jallero.desktop.guide.Reminders
import org.jallero.desktop.live.LiveTap
import org.jallero.desktop.live.MultiviewPc
import org.jallero.desktop.live.MvRulePc
import org.jallero.desktop.live.RecPlan
import org.jallero.desktop.live.RecPlanner
import org.jallero.desktop.live.RecordingPc
import org.jallero.desktop.ui.Clock
import org.jallero.desktop.video.PlayState
import org.jallero.desktop.video.VideoPlayer
import org.jallero.desktop.vod.PortalVodPc
import org.jallero.desktop.vod.Posters
import org.jallero.desktop.vod.VodModel
import org.jallero.player.BuildConfig
import org.jallero.player.LoginNet
import org.jallero.player.LoginTry
import org.jallero.player.catalog.Channel
import org.jallero.player.catalog.EpgSync
import org.jallero.player.catalog.Group
import org.jallero.player.catalog.Http
import org.jallero.player.catalog.Movie
import org.jallero.player.catalog.PortalAuth
import org.jallero.player.catalog.PortalLinks
import org.jallero.player.catalog.Prog
import org.jallero.player.catalog.Provider
import org.jallero.player.catalog.PublicGuide
import org.jallero.player.catalog.Reminder
import org.jallero.player.catalog.Show
import org.jallero.player.catalog.Source
import org.jallero.player.catalog.Stalker
import org.jallero.player.catalog.Sync
import org.jallero.player.catalog.SyncError
import org.jallero.player.catalog.Xtream
import org.jallero.player.catalog.catchupUrl
import org.jallero.player.catalog.m3uCatchupUrl

/** All app state + the use-cases the UI calls. */
class AppModel(
    val store: DesktopStore = DesktopStore(),
    val video: VideoPlayer = VideoPlayer(),
) {
    companion object {
        const val PORTAL_BAD_MAC = "Check the portal address and the MAC address (12 letters and digits, like 00:1A:79:12:34:56)."

        /**
         * One client string serves all traffic: the init block hands it to the shared Http client and
         * the poster loader, and VodModel receives it too.
         */
        val USER_AGENT = "VLC/3.0.20 LibVLC/3.0.20"
    }

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in the same scope;
     * this scope runs blocking work such as usage flushes, update checks and EPG loading.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Main-dispatcher scope for work that writes Compose state, such as the three-second tick
     * loop; VodModel is given this same scope.
     */
    internal val ui = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var providers by mutableStateOf<List<Provider>>(emptyList()); private set
    /**
     * With internal set, other code in this module can assign these, while private set limits
     * writers to this class.
     */
    var current by mutableStateOf<Provider?>(null); internal set
    var line by mutableStateOf<LineInfo?>(null); internal set
    var groups by mutableStateOf<List<Group>>(emptyList()); internal set
    /**
     * Both list and section start as "live".
     */
    var list by mutableStateOf("live"); private set
    var channels by mutableStateOf<List<Channel>>(emptyList()); private set
    var favs by mutableStateOf<Set<String>>(emptySet()); private set

    var query by mutableStateOf("")
    var playing by mutableStateOf<Channel?>(null); private set
    /**
     * Each value pairs two optional Prog entries, and either side may be null.
     */
    var nowNext by mutableStateOf<Map<String, Pair<Prog?, Prog?>>>(emptyMap()); internal set
    var schedule by mutableStateOf<List<Prog>>(emptyList()); private set

    var busy by mutableStateOf<String?>(null); private set
    var notice by mutableStateOf<String?>(null)
    var addingPlaylist by mutableStateOf(false)
    var fullScreen by mutableStateOf(false)
    var mini by mutableStateOf(false)

    var mv by mutableStateOf<MultiviewPc?>(null); private set

    // The one live stream tapped to record, and what it's recording.
    var tap by mutableStateOf<LiveTap?>(null); internal set
    var recording by mutableStateOf<RecordingPc?>(null); private set

    // TV guide modal.
    var guideOpen by mutableStateOf(false)
    var guideGen by mutableStateOf(0); private set
    var guideBusy by mutableStateOf(false); private set

    var remindKeys by mutableStateOf<Set<String>>(emptySet()); internal set
    var alert by mutableStateOf<Reminder?>(null); internal set

    /**
     * This defaults to a lambda that always returns true until other code replaces it.
     */
    var focused: () -> Boolean = { true }

    val fill = GuideFillJob(store)

    var section by mutableStateOf("live"); private set

    val vod = VodModel(store, video, io, ui, { current }, { notice = it }, { leaveLiveForVod() }, USER_AGENT)
    val reminders = Reminders(store)
    val prefs = Prefs(store)
    /**
     * Kotlin initializes properties in declaration order, so prefs must stay above this line to be
     * built before Parental receives it.
     */
    val parental = Parental(prefs)

    var hiddenKeys by mutableStateOf<Set<String>>(emptySet()); private set
    var lockedKeys by mutableStateOf<Set<String>>(emptySet()); private set

    /**
     * withPin sets this to start a prompt, and nothing in this class clears it.
     */
    var pinAsk by mutableStateOf<PinAsk?>(null)

    var settingsOpen by mutableStateOf(false)
    var historyOpen by mutableStateOf(false)
    var searchOpen by mutableStateOf(false)

    // A pending PIN prompt: why it is asked, and what runs once it is accepted.
    class PinAsk(val why: String, val ok: () -> Unit)

    /**
     * Keeps only the text after the desktop- prefix; this bare version goes with every usage
     * flush.
     */
    val appVersion = BuildConfig.VERSION_NAME.removePrefix("desktop-")

    // Runs f at once when no PIN is required, otherwise asks for the PIN first.
    fun withPin(why: String, f: () -> Unit) {
        // When no PIN is needed, f runs right away and pinAsk is left untouched.
        if (!parental.needed()) {
            f()
            return
        }
        // On acceptance, passOnce runs before f. If the prompt is never accepted, f never runs.
        pinAsk = PinAsk(why) {
            parental.passOnce()
            f()
            parental.passed()
        }
    }

    fun openSettings() {
        // The usage count is recorded before the lock check, so it counts even a PIN prompt that
        // is then declined.
        UsagePc.count("settings")
        if (prefs.lockSettings) {
            // Even with the lock on, withPin still opens settings directly if parental.needed() is
            // false.
            withPin("Settings") { settingsOpen = true }
        } else {
            settingsOpen = true
        }
    }

    /**
     * Created and emptied each time the model is built; only direct children are deleted, and if
     * listFiles returns null because the path is not a directory, nothing is removed.
     */
    private val tapDir: File = File(System.getProperty("java.io.tmpdir"), "flexplayer-live").apply {
        mkdirs(); listFiles()?.forEach { it.delete() }   // scratch dir starts fresh each launch
    }




    // ─── parental controls: per-provider hidden / locked marks ───────────────────────
    /** Loads the hidden / locked marks for the current provider, as "kind:id" strings. */
    private fun loadMarks() {
        // With no current provider both sets are emptied, so no channel reads as hidden or locked.
        val p = current ?: run { hiddenKeys = emptySet(); lockedKeys = emptySet(); return }
        // Each mark becomes a "kind:id" key, so one set answers both the channel test and the
        // group test in isHidden and isLocked.
        hiddenKeys = store.marks("hidden", p.id).map { "${it.kind}:${it.id}" }.toSet()
        lockedKeys = store.marks("locked", p.id).map { "${it.kind}:${it.id}" }.toSet()
    }

    /** A channel is locked directly (c:) or because its group is (g:). */
    fun isLocked(c: Channel): Boolean = "c:${c.id}" in lockedKeys || "g:${c.group}" in lockedKeys

    /** Hidden follows the same rule. */
    fun isHidden(c: Channel): Boolean = "c:${c.id}" in hiddenKeys || "g:${c.group}" in hiddenKeys

    /** The group rail without the hidden groups, in my group order when one is saved. */
    val shownGroups: List<Group>
        get() {
            // Hidden groups are dropped first, so the saved order only sorts what remains visible.
            val g = groups.filter { "g:${it.id}" !in hiddenKeys }
            val mine = groupOrder
            if (mine.isEmpty()) return g
            // Maps each saved id to its place. For example, order [b, a] gives b→0 and a→1. A
            // group c that is not in the order gets Int.MAX_VALUE, so the rail reads b, a, c, and
            // groups that are not in the order are sorted by name among themselves.
            val at = mine.withIndex().associate { (i, id) -> id to i }
            // groups missing from the saved order go after the ordered ones
            return g.sortedWith(compareBy<Group> { at[it.id] ?: Int.MAX_VALUE }.thenBy { it.name })
        }

    /** My order's saved group sequence. */
    var groupOrder by mutableStateOf<List<String>>(emptyList()); private set
    /**
     * This is the channel-id sequence that ordered() uses in mode 3. It is a plain field, so
     * changing it does not redraw by itself; callers reopen the list afterwards.
     */
    private var myOrder: List<String> = emptyList()

    private fun loadOrders() {
        val p = current ?: run { myOrder = emptyList(); groupOrder = emptyList(); return }
        // Ids are stored joined by newlines. Dropping empty pieces makes an empty setting give an
        // empty list rather than one blank id.
        myOrder = store.setting(p.id, "myOrder", "").split('\n').filter { it.isNotEmpty() }
        groupOrder = store.setting(p.id, "groupOrder", "").split('\n').filter { it.isNotEmpty() }
    }

    /** Change one channel's place. step is small, or Int.MIN_VALUE / Int.MAX_VALUE for the ends. */
    fun moveChannel(c: Channel, step: Int) {
        val p = current ?: return
        val shown = channels // the list as shown right now
        val i = shown.indexOfFirst { it.id == c.id }
        if (i < 0) return
        // The ends are matched before adding, because i + Int.MIN_VALUE or i + Int.MAX_VALUE would
        // overflow. A small step is clamped: i=2 with step -5 gives 0.
        val j = when (step) {
            Int.MIN_VALUE -> 0; Int.MAX_VALUE -> shown.lastIndex; else -> (i + step).coerceIn(0, shown.lastIndex)
        }
        if (j == i) return
        // My order is one order for the whole provider, so edit every channel's position, not
        // only the shown ones. Place our channel around the neighbour at the target.
        val all = ordered(store.channels(p.id)).map { it.id }.toMutableList()
        all.remove(c.id)
        val neighbour = shown[j].id
        // If the neighbour is not in the full list, indexOf gives -1, which becomes 0, so the
        // channel is placed first.
        val a = all.indexOf(neighbour).coerceAtLeast(0)
        // Example: shown [A, B, C], move A down by 1. Then i=0 and j=1, and the neighbour is B.
        // After removal the list is [B, C] and a=0, so A is inserted at 1, giving [B, A, C].
        all.add(if (j > i) a + 1 else a, c.id)          // down = after it, up = before it
        myOrder = all
        store.setSetting(p.id, "myOrder", all.joinToString("\n"))
        // Switch to My order so the move shows.
        if (prefs.channelOrder != Prefs.ORDER_MINE) { prefs.channelOrder = Prefs.ORDER_MINE; notice = "Channel order is now \"My order\" (Settings \u203a Channels)." }
        openList(p, list) // reopen the list in the new order
    }

    /** Change a group's place among the shown groups. */
    fun moveGroup(g: Group, step: Int) {
        val p = current ?: return
        // Indexes are taken over the shown groups, so steps match the places the user sees on the
        // rail.
        val ids = shownGroups.map { it.id }.toMutableList()
        val i = ids.indexOf(g.id)
        if (i < 0) return
        val j = when (step) {
            Int.MIN_VALUE -> 0; Int.MAX_VALUE -> ids.lastIndex; else -> (i + step).coerceIn(0, ids.lastIndex)
        }
        if (j == i) return
        ids.removeAt(i); ids.add(j, g.id)
        // Keep the saved ids that are not shown (hidden groups) after the shown ones.
        groupOrder = ids + groupOrder.filter { it !in ids }
        store.setSetting(p.id, "groupOrder", groupOrder.joinToString("\n"))
    }

    /** Clear the personal order, back to the provider's own. */
    fun resetMyOrder() {
        val p = current ?: return
        myOrder = emptyList(); groupOrder = emptyList()
        store.setSetting(p.id, "myOrder", ""); store.setSetting(p.id, "groupOrder", "")
        // Only My order falls back to provider order; any other chosen mode stays as it is.
        if (prefs.channelOrder == Prefs.ORDER_MINE) prefs.channelOrder = Prefs.ORDER_PROVIDER
        openList(p, list)
    }

    /** Hide or unhide a channel (kind "c") or a group (kind "g"). Hiding asks for the PIN when one is set. */
    fun toggleHide(kind: String, id: String, name: String) {
        val p = current ?: return
        // on is true when the item is not yet hidden, so each call flips the state.
        val on = "$kind:$id" !in hiddenKeys
        // The steps are held in a lambda so the same code runs either at once or after the PIN is
        // entered.
        val go = {
            store.mark("hidden", p.id, kind, id, name, on)
            loadMarks()
            when {
                // Hiding the group you are inside moves you out of it.
                on && kind == "g" && list == id -> showList(Lists.ALL)
                else -> showList(list)   // a hidden channel/group drops out of the open list
            }
            notice = if (on) "\"$name\" is hidden. Show it again in Settings \u203a Channels."
                      else "\"$name\" shows again."
        }
        // Only hiding is guarded by the PIN; unhiding runs straight away.
        if (on && parental.hasPin) {
            withPin("Hide") { go() }
        } else {
            go()
        }
    }

    /** Lock or unlock a channel or group. Needs a PIN set, and asks for it. */
    fun toggleLock(kind: String, id: String, name: String) {
        val p = current ?: return
        if (!parental.hasPin) {
            notice = "Set a parental PIN first (Settings \u203a Parental)."
            // Send the user to the settings, where the PIN is set.
            openSettings()
            return
        }
        // Both locking and unlocking pass through withPin, unlike hiding.
        val on = "$kind:$id" !in lockedKeys
        withPin(if (on) "Lock" else "Unlock") {
            store.mark("locked", p.id, kind, id, name, on)
            loadMarks()
            notice = if (on) "\"$name\" is locked: it asks for the PIN." else "\"$name\" is unlocked."
        }
    }

    var numberTyped by mutableStateOf(""); private set                 // typed so far, shown on screen
    // The watch-history tick remembers the program it last saw and when it first saw it.
    private var seenKey = ""
    private var seenSince = 0L

    /** The name a channel shows as, after the optional name cleanup. */
    fun nameOf(c: Channel): String =
        if (prefs.cleanNames) NamesPc.strip(c.name, prefs.nameRemove) else c.name

    // ─── ordering ────────────────────────────────────────────────────────────────────
    /** Sort a channel list by the chosen order mode; any other mode keeps the list as it is. */
    private fun ordered(l: List<Channel>): List<Channel> = when (prefs.channelOrder) {
        // Name order sorts by the displayed, cleaned name, ignoring case.
        Prefs.ORDER_NAME -> l.sortedWith(ChannelOrderThenByFirst(ChannelNameComparator(String.CASE_INSENSITIVE_ORDER, this)))
        // Number order sorts by channel number; channels without one go last.
        Prefs.ORDER_NUMBER -> l.sortedWith(ChannelOrderThenByFirst(ChannelNumComparator()))
        Prefs.ORDER_MINE -> { // my order: my place first, the rest by name
            val pos = myOrder.withIndex().associate { (i, id) -> id to i }
            // An empty saved order leaves the list exactly as given.
            if (pos.isEmpty()) l else {
                val cmp = ChannelAtComparator(pos).thenBy { it.name }
                l.sortedWith(cmp)
            }
        }
        else -> l
    }

    // ─── watch history tick ──────────────────────────────────────────────────────────
    // Count a newly seen programme into history once it has been playing for 10 s.
    // Key = channel + programme start, so each programme is written once.
    private fun histTick() {
        val p = current ?: return
        // When nothing is playing, the key is cleared, so coming back to the same programme starts
        // its 10 s count again.
        val c = playing ?: run { seenKey = ""; return }
        if (video.state != PlayState.PLAYING) return         // only what is actually on
        val now = System.currentTimeMillis()
        // If no schedule entry covers the present moment, nothing is counted.
        val prog = schedule.firstOrNull { it.start <= now && it.end > now } ?: return
        val key = "${c.id}|${prog.start}"
        // Example: a programme first seen at t is written on the first tick at or after t + 10 000
        // ms.
        if (key != seenKey) { seenKey = key; seenSince = now; return }   // first tick on this programme: start its clock
        if (now - seenSince >= 10_000) {
            store.addHist(p.id, c.id, nameOf(c), prog.title, prog.start, prog.end, now)
            // Setting seenSince far in the future keeps now - seenSince negative, so the entry is
            // not written again until the key changes.
            seenSince = Long.MAX_VALUE / 2      // written once per programme; done until it changes
        }
    }



    var typingInList = false   // a filter box has focus — keys type, not zap

    var listAsk by mutableStateOf(0)

    /** A pending channel-number jump. Cancelled and replaced on each digit, so there
     *  is only one timed wait at a time. */
    private var numberJob: kotlinx.coroutines.Job? = null

    var sleepAt by mutableStateOf(0L)    // epoch ms when to stop; 0 = off
        private set

    /**
     * Digits build up to five characters and each one restarts the 1.5 s wait, so typing 1 then 2
     * inside the window tunes channel 12 after 1.5 s of quiet; a sixth digit is ignored and the
     * buffer is cleared after the jump.
     */
    fun typeDigit(d: Char) {
        if (numberTyped.length >= 5) return
        numberTyped += d
        numberJob?.cancel()
        numberJob = ui.launch {
            delay(1500)
            // Text that doesn't parse becomes 0, which jumpTo treats as no jump.
            jumpTo(numberTyped.toIntOrNull() ?: 0)
            numberTyped = ""
        }
    }

    private fun jumpTo(n: Int) {         // TV-style number tune
        val pr = current ?: return
        if (n <= 0) return
        // Hidden channels are skipped, so their numbers report "No channel n" as if absent; if
        // numbers repeat, the first match wins.
        val c = store.channels(pr.id).firstOrNull { it.num == n && !isHidden(it) }
        if (c == null) notice = "No channel $n." else play(c)
    }

    /**
     * Built-in lists use ids that start with a NUL character so they can't clash with group ids;
     * any other id is looked up among the groups and falls back to "Channels".
     */
    fun listTitle(): String = when (list) {
        Lists.RECENT -> "Recent"; Lists.ALL -> "All channels"; Lists.FAV -> "Favorites"
        else -> groups.firstOrNull { it.id == list }?.name ?: "Channels"
    }

    /**
     * Marks are reloaded before the list so the re-read list reflects the new hidden and locked
     * state.
     */
    fun reloadMarks() { loadMarks(); reloadList() }

    /** Re-read the current list. */
    fun reloadList() { if (current != null) showList(list) }

    /** Hidden channels of the current provider. */
    fun hiddenList(): List<DesktopStore.Marked> =
        current?.let { store.marks("hidden", it.id) }.orEmpty()

    /** Locked channels of the current provider. */
    fun lockedList(): List<DesktopStore.Marked> =
        current?.let { store.marks("locked", it.id) }.orEmpty()

    /** Pick where recordings are saved. */
    fun pickRecFolder() {
        // The dialog opens at the folder RecordingPc currently uses.
        val fc = JFileChooser(RecordingPc.folder)
        fc.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        fc.dialogTitle = "Save recordings to"
        if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return
        val dir = fc.selectedFile
        // A rejected choice leaves the saved folder unchanged.
        if (!dir.isDirectory || !dir.canWrite()) {
            notice = "Flex Player can't save to that folder."; return
        }
        prefs.recFolder = dir.absolutePath
        // Reapplying prefs hands the new folder to RecordingPc at once.
        applyPlayerPrefs()
    }

    /** Opens a movie's title page. */
    fun openMovie(mv: Movie) {
        showSection("m")
        vod.openTitle(vod.titleOf(mv))
    }

    fun openSeries(s: Show) {
        showSection("s")
        vod.openTitle(vod.titleOf(s))
    }

    /** Watch history of the last 7 days. */
    fun history(): List<DesktopStore.Hist> =
        current?.let { store.history(it.id, System.currentTimeMillis() - 7L * 86_400_000L) }.orEmpty()

    /** Clear all history, or just one entry. */
    fun clearHistory() { current?.let { store.dropHist(it.id, null, null) } }
    /**
     * Passing the entry's chid and start singles out one row, where clearHistory passes nulls to
     * drop them all.
     */
    fun dropHistory(h: DesktopStore.Hist) { current?.let { store.dropHist(it.id, h.chid, h.start) } }

    /** Wipe the recently watched list. */
    fun clearRecent() {
        val pr = current ?: return
        store.clearRecent(pr.id)
        // The list is re-read only when the recent list is on screen.
        if (list == Lists.RECENT) showList(Lists.RECENT)
        notice = "Recently watched is cleared."
    }

    /** id → channel, for history rows. */
    fun channelMap(): Map<String, Channel> =
        current?.let { pr -> runCatching { store.channels(pr.id) }.getOrDefault(emptyList()).associateBy { it.id } }.orEmpty()

    /** History is a place to return to: a live row tunes, a catch-up row replays. */
    fun watchFromHistory(h: DesktopStore.Hist) {
        val pr = current ?: return
        val ch = store.channels(pr.id).firstOrNull { it.id == h.chid }
            ?: run { notice = "That channel is no longer in this playlist."; return }
        showSection("live")
        // A Prog with an empty id is built from the history row's times and title only to ask
        // about catch-up; a row that ended an hour ago on a catch-up channel replays, while one
        // still airing tunes live.
        val p = Prog("", h.start, h.end, h.title)
        if (h.end <= System.currentTimeMillis() && canCatchUp(ch, p)) playPast(ch, p) else play(ch)
    }

    /** Search across everything this playlist offers: channels by name, guide
     *  programmes from three days back to two days ahead, and the VOD library by title. */
    fun searchAll(q: String): Found {
        val pr = current ?: return Found(emptyList(), emptyList(), emptyList(), emptyList())
        val tq = q.trim()
        // Queries under two characters after normalising return empty results without touching the
        // store.
        if (norm(tq).length < 2) return Found(emptyList(), emptyList(), emptyList(), emptyList())

        val now = System.currentTimeMillis()
        val cq = norm(tq)
        val chans = store.channels(pr.id)
            .filter { !isHidden(it) && norm(nameOf(it)).contains(cq) }.take(100)
        // The guide window runs from now minus 259,200,000 ms (3 days) to now plus 172,800,000 ms
        // (2 days).
        val progs = store.findProgs(pr.id, q, now - 3 * 86_400_000L, now + 2 * 86_400_000L)
            .filter { !isHidden(it.first) }
        val mq = q
        val movies = store.searchMovies(pr.id, mq, 100)
        val shows = store.searchShows(pr.id, mq, 100)
        return Found(chans, progs, movies, shows)
    }

    // ---- playback settings ----
    // User agent for streams: the one set in Settings, else the default.
    val ua: String get() = prefs.userAgent.ifEmpty { USER_AGENT }

    /** Live cache size in ms; larger with big buffer on. */
    val liveCacheMs: Int get() = if (prefs.bigBuffer) 5000 else 1500

    /** Applies saved audio/subtitle languages, clock format, recording and guide-shift preferences. */
    fun applyPlayerPrefs() {
        video.audioLang = prefs.soundLang
        video.subLang = prefs.subLang
        Clock.h24 = prefs.clock24
        // Recordings preferences feed the planner the moment they change.
        RecordingPc.custom =
            prefs.recFolder.takeIf { it.isNotEmpty() }?.let { File(it) }
        // Minutes become ms, so recBefore 2 gives 120,000 ms of padding before the start.
        RecPlanner.earlyMs = prefs.recBefore * 60_000L
        RecPlanner.lateMs = prefs.recAfter * 60_000L
        // Guide time shift in hours per provider; applied only when it changes.
        val want = (current?.let { prefs.guideShift(it.id) } ?: 0) * 3_600_000L
        // Comparing first avoids refreshing the guide on every call.
        if (want != store.shiftMs) {
            store.shiftMs = want
            if (current != null) guideChanged()
        }
    }

    fun setSleep(min: Int) {
        // 30 minutes sets now plus 1,800,000 ms; zero or a negative value turns the timer off.
        sleepAt = if (min <= 0) 0L else System.currentTimeMillis() + min * 60_000L
        notice = if (min <= 0) "Sleep timer off." else "Playback stops in $min min."
    }
    /**
     * A URI that fails to parse, or has no host, yields an empty string.
     */
    private fun hostOf(u: String): String =
        runCatching { URI(u.trim()).host }.getOrNull().orEmpty()

    /** Record a play-state change once, when it changes. */
    private var lastState: PlayState? = null
    /**
     * Each new state is logged in lower case with the live channel's name, else the playing VOD
     * title, plus the player message; calls with an unchanged state add nothing.
     */
    private fun logTick() {
        val s = video.state
        if (s == lastState) return
        lastState = s
        ProblemLog.add(
            s.name.lowercase(),
            playing?.let { nameOf(it) } ?: vod.now?.title.orEmpty(),
            video.message.orEmpty(),
        )
    }


    /**
     * Release found by the last check, or null when none is newer.
     */
    var update by mutableStateOf<UpdatePc.Release?>(null); private set
    /**
     * Non-null while an install runs, so a second installUpdate call returns early.
     */
    var updateBusy by mutableStateOf<String?>(null); private set

    suspend fun sendProblem(note: String): String {
        val r = withContext(Dispatchers.IO) { ProblemLog.send(store, appVersion, note) }
        // Only a non-empty result counts as a sent report.
        if (r.isNotEmpty()) UsagePc.count("problem.sent")
        return r
    }

    // Backup code stored for the current playlist
    val backupCode: String get() = store.setting((current?.id ?: 0L), "backupCode", "")

    suspend fun makeBackup(): Result<String> {
        val pid = current?.id ?: return Result.failure(IllegalStateException("Add a playlist first."))
        return withContext(Dispatchers.IO) {
            runCatching {
                val b = BackupPc.build(store, prefs, pid)
                // The stored code, empty on the first backup, goes along with the key, and the
                // returned code replaces it.
                BackupPc.upload(b, BackupPc.key(store), store.setting(pid, "backupCode", ""))
            }.onSuccess { code ->
                store.setSetting(pid, "backupCode", code)
                UsagePc.count("backup.manual")
            }
        }
    }

    suspend fun restoreBackup(code: String): Result<String> {
        val pid = current?.id ?: return Result.failure(IllegalStateException("Add a playlist first."))
        val r = withContext(Dispatchers.IO) {
            // Trimming keeps pasted whitespace out of the download code.
            runCatching { BackupPc.apply(store, prefs, pid, BackupPc.download(code.trim())) }
        }
        // On success, favorites, player prefs and marks are reloaded to match the restored store,
        // and on failure nothing changes.
        r.onSuccess {
            favs = store.favIds(pid)
            applyPlayerPrefs()
            reloadMarks()
            UsagePc.count("restore.done")
        }
        return r
    }

    suspend fun checkUpdate(say: Boolean) {
        val r = withContext(Dispatchers.IO) { UpdatePc.check(appVersion) }
        // State is written on Main, after the IO check returns.
        withContext(Dispatchers.Main) {
            // Remember the release found, or null when there is none.
            update = r
            // Only speak when asked to: name a newer version, else say you are already current.
            if (say) notice = if (r != null) "Version ${r.name} is ready to install." else "You have the newest version ($appVersion)."
        }
    }

    fun installUpdate(exit: () -> Unit) {
        val r = update ?: return
        if (updateBusy != null) return
        updateBusy = "Downloading…"
        io.launch { downloadAndInstall(r, exit) }
    }

    /** Download the newer installer and run it; [exit] closes the app once the installer has started. */
    private fun downloadAndInstall(release: UpdatePc.Release, exit: () -> Unit) {
        // f is null when the download failed; each progress callback launches its own UI update.
        val f = UpdatePc.download(release) { percent ->
            // Show download progress.
            ui.launch { updateBusy = "Downloading $percent%" }
        }
        ui.launch {
            if (f == null) {
                // The file never came back whole: clear the busy text, say so plainly.
                updateBusy = null
                notice = "The update didn't download correctly. Try again later."
                return@launch
            }
            updateBusy = "Installing…"
            // The update is counted before the installer is tried, so a failed start still counts.
            UsagePc.count("update")
            // The app quits only if the installer actually started; otherwise tell the user
            // where the installer is so it can be run by hand.
            val started = runCatching { ProcessBuilder(f.absolutePath).start() }
            started.onSuccess {
                // The model is closed before exit runs, and only once the installer process
                // exists.
                close()
                // Leave the app now that the installer is running.
                exit()
            }.onFailure {
                updateBusy = null
                notice = "The installer couldn't start. It is in ${f.parent}."
            }
        }
    }

    // Stops playback once the sleep timer deadline has passed.
    private fun sleepTick() {
        // A sleepAt of zero or less means the timer is off.
        if (sleepAt <= 0L || System.currentTimeMillis() < sleepAt) return
        // Cleared first so the timer fires only once.
        sleepAt = 0L
        if (playing != null || vod.now != null) {
            stopPlayback(); vod.stop(); fullScreen = false; notice = "Sleep timer: playback stopped."
        }
    }

    private fun reloadProviders() { providers = store.providers() }


    /**
     * Add a playlist: check the login, save it, download its channels and open it.
     * A playlist whose channel list can't be downloaded is removed again.
     * Returns an error message, or null on success.
     */
    suspend fun addPlaylist(name: String, src: Source): String? = withContext(Dispatchers.IO) {
        // This is set before the try, so every early return and every thrown error passes through
        // the finally block that clears it.
        busy = "Checking your login…"
        try {
            // Check the login before anything is saved, then use the resolved source.
            var use = src
            // Sync reports its progress through the busy text.
            val sync = Sync(onStatus = { busy = it })
            if (src is Source.Xtream) {
                // The same budget instance is passed to every fetch across all candidate bases.
                val budget = LoginNet.Budget()
                val cands = LoginTry.candidates(src.base, on = true)
                // If no candidates come from the entered base, the base itself is tried as given.
                val bases = cands.ifEmpty { listOf(src.base) }
                val found = LoginTry.run(bases, src.user, src.pass, on = true, budget = budget) { base ->
                    sync.loginAnswer(base) { u -> LoginNet.fetch(u, budget) }
                }
                // A failed login returns its message before anything is written to the store.
                if (!found.ok) return@withContext found.message
                // From here on the resolved source, not the entered one, is saved and synced.
                use = found.src
            }
            if (src is Source.Portal) {
                // A malformed MAC, or a base that normalizeBase rejects by throwing, gives null
                // and the format hint.
                val portal = portalOf(src)
                    ?: return@withContext "Check the portal address and the MAC address " +
                        "(12 letters and digits, like 00:1A:79:12:34:56)."
                use = portal
            }
            // A blank name falls back to the host part of the resolved address.
            val pname = name.ifBlank { defaultName(use) }
            // Save the playlist, then fetch its channels; a failed download removes it again.
            // A login that can't be sealed here comes back as the message.
            val pid = runCatching { store.addProvider(pname, use) }.getOrElse { return@withContext it.message }
            // The provider is saved before syncing because the sinks are keyed by its id, so both
            // failure paths undo the portal links and the provider row.
            try {
                busy = "Downloading channels…"
                // Channels go to the live store, on-demand items to the VOD store.
                val res = sync.run(use, store.sink(pid), store.vodSink(pid))
                store.setSynced(pid, res.tz, guideUrlOf(use, res.epgUrl))
                // Remember the portal's links for this provider.
                (use as? Source.Portal)?.let { PortalLinks.know(pid, it) }
            } catch (e: SyncError) {
                dropPortal(pid, use)
                store.removeProvider(pid)
                return@withContext e.message
            } catch (e: Exception) {
                dropPortal(pid, use)
                store.removeProvider(pid)
                return@withContext "The channel list couldn't be downloaded. " +
                    "Check your internet and try again."
            }
            reloadProviders()
            val added = providers.firstOrNull { it.id == pid }
                ?: return@withContext "The playlist couldn't be saved."
            // open runs on the main dispatcher; the guide refresh after it continues in the IO
            // context.
            withContext(Dispatchers.Main) { addingPlaylist = false; open(added) }
            refreshGuide(added)
            null
        } finally {
            busy = null
        }
    }

    /** The MAC portal with its base normalized and MAC validated, or null. */
    private fun portalOf(src: Source.Portal): Source.Portal? {
        // A null from normalizeMac stops here, before the base is normalized.
        val mac = Stalker.normalizeMac(src.mac) ?: return null
        // runCatching turns any exception from normalizeBase into null.
        return runCatching { src.copy(base = Stalker.normalizeBase(src.base), mac = mac) }
            .getOrNull()
    }

    /** Forget a portal provider's links and its login. */
    private fun dropPortal(pid: Long, src: Source) {
        // Only portal sources have links and a login to forget; other sources are left alone.
        if (src is Source.Portal) {
            PortalLinks.forget(pid)
            PortalAuth.forget(src)
        }
    }

    /**
     * The guide address to remember for a playlist: Xtream's own, the one read
     * from an M3U list, and none for a portal.
     */
    private fun guideUrlOf(src: Source, fromList: String?): String = when (src) {
        is Source.Xtream -> Xtream.guideUrl(src)
        is Source.M3u -> fromList ?: ""
        is Source.Portal -> ""
    }

    private fun defaultName(src: Source): String {
        val host = runCatching {
            when (src) {
                is Source.Xtream -> URL(src.base).host
                is Source.M3u -> URL(src.url).host
                is Source.Portal -> URL(src.base).host
            }
        }.getOrNull()
        // A URL that fails to parse or has an empty host falls back to the fixed name.
        return host?.takeIf { it.isNotBlank() } ?: "My playlist"
    }

    // ---- Open a provider ----

    fun open(p: Provider) {
        // Close any open multiview first.
        mv?.let { it.closeAll(); mv = null }
        current = p
        line = store.line(p.id)
        applyPlayerPrefs()
        // Remember a portal's links for this provider.
        (p.source as? Source.Portal)?.let { PortalLinks.know(p.id, it) }
        groups = store.groups(p.id)
        favs = store.favIds(p.id)
        // Which programmes have a reminder.
        remindKeys = store.remindKeys(p.id)
        // The locked channels, the hidden ones, and the saved order of the list.
        loadMarks()
        // Marks and orders are loaded before the first list is shown.
        loadOrders()
        showList(if (favs.isNotEmpty()) Lists.FAV else Lists.ALL)
        // With the start-last preference, open the last channel watched, but only
        // if nothing else is already playing and the channel isn't locked or hidden.
        if (prefs.startLast && playing == null) {
            // Only the single most recent entry is fetched.
            val last = store.recent(p.id, 1).firstOrNull()
            if (last != null && !isLocked(last) && !isHidden(last)) {
                ui.launch {
                    // After the 400 ms pause, playing is checked again so a channel started in the
                    // meantime is not replaced.
                    delay(400)
                    if (playing == null) play(last)
                }
            }
        }
        // Reset the on-demand library for this playlist, re-show a VOD section if
        // one is open, and refresh it.
        vod.leave()
        vod.reset()
        if (section != "live") vod.show(section)
        vod.refresh()
        // Refresh a guide older than 12 hours in the background, else run a due fill.
        val stale = System.currentTimeMillis() - p.epgAt > 12 * 60 * 60 * 1000L
        // Both jobs are launched on the io scope, so open returns without waiting for them.
        if (stale) io.launch { refreshGuide(p) }
        else if (fill.due(p)) io.launch { runFill(p) }
    }




    /// Remove a provider, then open the next one or start adding a playlist.
    fun remove(p: Provider) {
        // Playback stops before the provider's data is dropped, so nothing keeps playing from a
        // removed provider.
        if (playing != null) stopPlayback()
        dropPortal(p.id, p.source)
        store.removeProvider(p.id)
        reloadProviders()
        // The list was reloaded just before, so the removed provider can no longer be picked here.
        val next = providers.firstOrNull()
        if (next != null) {
            open(next)
        } else {
            // With no provider left, all view state is cleared so no stale channels or groups stay
            // on screen.
            current = null
            groups = emptyList()
            channels = emptyList()
            addingPlaylist = true
        }
    }

    /// "Sync again": re-download the current provider's playlist in place. The
    /// catalog replaces itself atomically, so a failure leaves the old one
    /// intact.
    fun update() {
        val p = current ?: return
        io.launch {
            busy = "Updating playlist…"
            try {
                // Each progress message replaces the busy text while the sync advances.
                val r = Sync(onStatus = { msg -> busy = msg })
                    .run(p.source, store.sink(p.id), store.vodSink(p.id))
                store.setSynced(p.id, r.tz, guideUrlOf(p.source, r.epgUrl))
                reloadProviders()
                // syncOnMain changes UI state, so it runs on the Main dispatcher.
                withContext(Dispatchers.Main) { selectProvider(p) }
                notice = "Playlist updated: ${"%,d".format(r.live)} channels in ${r.groups} groups."
                withContext(Dispatchers.Main) { vod.reload() }
            } catch (e: SyncError) {
                notice = e.message
            } catch (e: Exception) {
                notice = "The playlist couldn't be updated. Your saved list was kept."
            } finally {
                // The busy text is cleared on both success and failure.
                busy = null
            }
            // The guide syncs too, so "update" means update.
            refreshGuide(p)
        }
    }

    /// Download the TV guide from the next guide link that works and deploy it.
    /// Several links can be kept, separated by a comma or a new line.
    /// Then runs the guide fill when it is due or when asked again.
    @Synchronized // one load at a time: two at once for a provider could leave its guide empty
    private fun refreshGuide(p: Provider, again: Boolean = false): String? {
        // Re-read the provider so this sees what a sync has just saved.
        val fresh = store.providers().find { it.id == p.id } ?: return null
        val urls = guideUrls(fresh)
        var msg: String? = null
        guideBusy = true
        try {
            for (url in urls) {
                // A link that throws gives null and the loop moves to the next one, and the first
                // one that works ends the loop.
                val r = runCatching {
                    EpgSync(progress = { }).run(url, store.channels(p.id), store.epgSink(p.id))
                }.getOrNull() ?: continue
                msg = "Guide found for ${"%,d".format(r.matched)} of ${"%,d".format(store.channels(p.id).size)} channels"
                break
            }
            // The failure message is set only when links existed and every one failed, so a
            // provider with no links gives null.
            if (urls.isNotEmpty() && msg == null) {
                msg = "The TV guide couldn't be downloaded. The saved guide was kept."
            }
            // Reload the providers and repaint the guide.
            reloadProviders()
            guideChanged()
            // Fill only when the job is due or a new fetch was asked for.
            if (!fill.due(fresh) && !again) {
                return msg
            }
            val fillMsg = runFill(fresh, again)
            if (fillMsg != null) {
                // The two messages are joined, as in "Guide found for 1,200 of 1,500 channels · "
                // followed by the fill job's text.
                msg = listOfNotNull(msg, fillMsg).joinToString(" · ")
            }
            return msg
        } finally {
            guideBusy = false
        }
    }

    /// Run the guide fill job for a provider when it is on, then repaint the
    /// guide. A failure gives null.
    private fun runFill(p: Provider, again: Boolean = false): String? {
        // When the fill is off, this returns null and does not repaint.
        if (!fill.on(p.id)) return null
        guideBusy = true
        try {
            // A failed fill gives null, but the guide is still repainted.
            val out = runCatching { fill.run(p, again = again) }.getOrNull()
            guideChanged()
            return out
        } finally {
            guideBusy = false
        }
    }

    /// The guide has changed: bump the guide generation so the open guide
    /// repaints, refresh Now & Next, and update the channel that is playing.
    private fun guideChanged() {
        // This runs on Main because it changes UI state, and the now-playing update goes back to
        // IO.
        ui.launch {
            guideGen += 1
            loadNowNext()
            // Update the playing channel now that its guide has changed.
            val pl = playing
            if (pl != null) {
                val pr = current
                if (pr != null) io.launch { loadSchedule(pr, pl) }
            }
        }
    }

    /// The guide links a provider supplies: the addresses kept in Settings, one per
    /// line or comma-separated, then the one its playlist names, so one that works
    /// is still found behind several that do not.
    fun guideUrls(p: Provider): List<String> {
        val own = store.guideLink(p.id)
            .split(Regex("[,\\n]\\s*(?=https?://)", RegexOption.IGNORE_CASE))
            .map { it.trim().trimEnd(',') }
            .filter { it.startsWith("http", ignoreCase = true) }
        // The playlist's own link comes last, an empty one is skipped, and distinct keeps the
        // first copy of any duplicate.
        return (own + listOfNotNull(guideUrlOf(p.source, p.epgUrl).takeIf { it.isNotEmpty() })).distinct()
    }

    /// The optional guide link for the current provider, read from its settings.
    fun guideLink(): String = current?.let { store.guideLink(it.id) }.orEmpty()

    fun setGuideLink(v: String) {
        val p = current ?: return
        // Separated by a new line or a comma before a link. A comma inside a link is
        // left alone: a download link may carry one in its own query.
        val links = v.split(Regex("[,\\n]\\s*(?=https?://)", RegexOption.IGNORE_CASE))
            .map { it.trim().trimEnd(',') }
            .filter { it.isNotEmpty() }
        // Unlike guideUrls, which drops bad entries, this rejects the whole input, so nothing is
        // saved.
        if (links.any { !it.startsWith("http", ignoreCase = true) }) {
            notice = "A guide link starts with http:// or https://"
            return
        }
        // The raw text is stored rather than the split list, and guideUrls splits it again each
        // time it reads it.
        store.setGuideLink(p.id, v)
        updateGuideNow()
    }


    fun updateGuideNow() {
        val p = current ?: return
        io.launch {
            // The progress notice is set first, so it shows while the refresh runs in the
            // background; refreshGuide returning null means there is no guide link, and the
            // fallback text replaces it.
            notice = "Updating the TV guide\u2026"
            notice = refreshGuide(p, true)
                ?: "This playlist has no TV guide link. Add your own in Guide settings."
        }
    }

    fun setFillOn(v: Boolean) {
        val p = current ?: return
        fill.setOn(p.id, v)
        guideChanged()
        // Switching fill off only records the setting and calls guideChanged; a fill run starts
        // only when it is switched on.
        if (v) {
            io.launch { notice = runFill(p, true) }
        }
    }

    fun setFillCountries(codes: List<String>) {
        val p = current ?: return
        fill.setChosenCodes(p.id, codes)
        io.launch { notice = runFill(p, true) }
    }

    fun pickGuide(c: Channel, v: String) {
        val p = current ?: return
        fill.setPick(p.id, c.id, v)
        notice = FillWords.picked(v, c.name)
        // The runFill result is discarded here, so the notice keeps the picked message.
        io.launch { runFill(p) }
    }

    /** Reminder keys are "channelId|start". */
    fun isReminded(c: Channel, show: Prog): Boolean =
        "${c.id}|${show.start}" in remindKeys

    fun toggleRemind(c: Channel, show: Prog) {
        val p = current ?: return
        // A start equal to now already counts as started, so only future shows take reminders.
        if (show.start <= System.currentTimeMillis()) {
            notice = "This show has already started."
            return
        }
        if (isReminded(c, show)) {
            store.dropRemind(p.id, c.id, show.start)
            notice = "Reminder removed."
        } else {
            store.addRemind(Reminder(p.id, c.id, show.start, show.end, show.title, c.name))
            notice = "I'll remind you when \"${show.title}\" starts."
        }
        // The keys are reloaded from the store rather than edited locally, so the set always
        // matches what was stored.
        remindKeys = store.remindKeys(p.id)
        reminders.poke()
    }

    fun watchReminder(r: Reminder) {
        // The reminder is dropped first, so it is consumed even when its provider or channel no
        // longer exists.
        store.dropRemind(r.pid, r.chid, r.start)
        alert = null
        val p = providers.firstOrNull { it.id == r.pid } ?: return
        if (current?.id != p.id) open(p)
        // This runs after open, so the keys belong to the provider now shown.
        remindKeys = store.remindKeys(p.id)
        // The lookup uses every channel of the provider, not the current list, so a channel
        // outside the shown group still plays.
        val c = store.channels(p.id).firstOrNull { it.id == r.chid } ?: run {
            notice = "That channel is no longer in your playlist."
            return
        }
        guideOpen = false
        play(c)
    }

    fun dismissReminder(r: Reminder) {
        store.dropRemind(r.pid, r.chid, r.start)
        alert = null
        // Keys are refreshed only while a provider is open.
        current?.let { remindKeys = store.remindKeys(it.id) }
        reminders.poke()
    }

    /**
     * The lead is re-read from the store on each call, and text that is not a number gives 0.
     */
    private fun startReminderClock(): kotlinx.coroutines.Job =
        reminders.start(io, { store.setting(0L, "remindLead", "0").toIntOrNull() ?: 0 }) { r -> raiseReminder(r) }

    /**
     * Raises a reminder in place and refreshes the reminder keys of the current
     * provider. The in-app alert is unconditional; the desktop notification goes
     * out only when the window is not focused.
     */
    private fun raiseReminder(r: Reminder) {
        alert = r
        // With no current provider, the remind keys are left unchanged.
        current?.let { remindKeys = store.remindKeys(it.id) }
        if (!focused()) reminders.notifyDesktop(r)
    }

    /** Minutes of warning before a show; only the values in [Reminders.LEADS] count. */
    var remindLead: Int
        get() = store.setting(0L, "remindLead", "0").toIntOrNull()?.takeIf { it in Reminders.LEADS } ?: 0
        set(v) {
            // Any int is stored, but the getter reads back 0 for values outside Reminders.LEADS;
            // the poke lets the clock pick up the new lead.
            store.setSetting(0L, "remindLead", v.toString())
            reminders.poke()
        }

    fun playShow(c: Channel, show: Prog) {
        val now = System.currentTimeMillis()
        // For a show running 20:00–21:00, a tap at 20:30 plays live. At 22:00 it plays the past
        // show if canCatchUp allows, or else posts the over notice. At 19:00 it toggles a
        // reminder.
        if (show.start <= now && show.end > now) {
            play(c)
        } else if (show.end <= now && canCatchUp(c, show, now)) {
            playPast(c, show)
        } else if (show.end <= now) {
            notice = "This show is over and this channel keeps no archive."
        } else {
            toggleRemind(c, show)
        }
    }

    /** True when the show has ended and still lies within the channel's archive window (days in ms). */
    fun canCatchUp(c: Channel, show: Prog, now: Long = System.currentTimeMillis()): Boolean =
        c.archiveDays > 0 && show.end <= now && now - show.start < c.archiveDays * 86400000L

    /**
     * Returns an empty list when no provider is open.
     */
    fun guideShows(c: Channel, from: Long, to: Long): List<Prog> =
        current?.let { store.shows(it.id, c.id, from, to) } ?: emptyList()

    fun isFilled(show: Prog): Boolean = PublicGuide.isStar(show.gid)

    /** Keys starting with "\u0000" are the built-in lists; any other key is a group, which may be locked. */
    fun showList(key: String) {
        val p = current ?: return
        // The PIN is asked only when moving to a different group that is not built in and is
        // locked as "g:"+key, a PIN is set, and parental.needed() agrees; reopening the current
        // list never asks.
        if (key != list && key != Lists.FAV && key != Lists.RECENT && key != Lists.ALL &&
            parental.hasPin && "g:$key" in lockedKeys && parental.needed()
        ) {
            // openList runs only from the withPin callback, so a failed PIN leaves the list
            // unchanged.
            withPin("Locked group") { openList(p, key) }
            return
        }
        openList(p, key)
    }

    private fun openList(p: Provider, key: String) {
        list = key
        // Recent and favourites keep the store's order, while all channels and groups pass through
        // ordered.
        channels = when (key) {
            Lists.RECENT -> store.recent(p.id)
            Lists.ALL -> ordered(store.channels(p.id))
            Lists.FAV -> store.favourites(p.id)
            else -> ordered(store.channels(p.id, key))
        }.filter { !isHidden(it) }
        // Now/next is reloaded after channels has been replaced, so it covers the new list.
        loadNowNext()
    }

    /** The channel list, or, while searching, every visible channel whose name matches the query. */
    fun visible(): List<Channel> {
        // norm splits letters into base and combining marks (NFD), removes the marks and
        // lower-cases with Locale.ROOT. So "Café" and "cafe" both become "cafe", whatever the
        // default locale.
        val q = norm(query.trim())
        if (q.isEmpty()) return channels
        // Searching inside the all list reuses the loaded channels. Any other list searches every
        // visible channel of the provider, so results span all groups.
        val src = if (list == Lists.ALL) {
            channels
        } else {
            current?.let { store.channels(it.id).filter { c -> !isHidden(c) } } ?: channels
        }
        // Matching uses nameOf rather than the raw channel name.
        return src.filter { norm(nameOf(it)).contains(q) }
    }

    /** Lower-cases and strips accents, so a search ignores both. */
    private fun norm(s: String): String =
        Regex("\\p{M}+").replace(Normalizer.normalize(s, Normalizer.Form.NFD), "").lowercase(Locale.ROOT)




    /** Wall-clock reference for the time-shift position of the current live stream. */
    @Volatile
    private var shiftWall = 0L


    /** Last time a portal guide was requested per "provider/channel" key. */
    private val guideAsked = ConcurrentHashMap<String, Long>()

    /** Applies the EPG now/next map. */
    private fun applyNowNext(m: Map<String, Pair<Prog?, Prog?>>) { nowNext = m }

    /** Makes the matching provider current and loads its line and groups from the store. */
    private fun selectProvider(p: Provider) {
        // Unknown ids return early, leaving every field untouched.
        val pp = providers.firstOrNull { it.id == p.id } ?: return
        current = pp; line = store.line(pp.id); groups = store.groups(pp.id); showList(list)
    }

    /** Refreshes the VOD catalogues, and reloads them right away unless the live section is showing. */
    fun refreshVod() { vod.refresh(true); if (section != "live") vod.reload() }

    /** The parental lock of the shared player core: a locked group of the current provider while the PIN is due. */
    private fun lockedHook(pid: Long, kind: String, group: String?): Boolean =
        pid == current?.id && group != null && "g:$group" in lockedKeys && parental.needed()

    /** Load now/next for the first 2000 channels of the current provider. */
    private fun loadNowNext() {
        val p = current ?: return
        // Only the first 2000 channels are requested, so a very large list gets no now/next data
        // past that point.
        val ids = channels.take(2000).map { it.id }
        io.launch {
            val m = store.nowNext(p.id, ids)
            withContext(Dispatchers.Main) { applyNowNext(m) }
        }
    }

    /** Toggle favorite. */
    fun toggleFav(c: Channel) {
        val p = current ?: return
        // The new state is the opposite of current membership, and favs is then re-read from the
        // store instead of being flipped locally.
        val nowFav = c.id !in favs
        store.setFav(p.id, c.id, nowFav)
        favs = store.favIds(p.id)
        // When the shown list key is this same key, it is rebuilt so the change appears at once.
        if (list == Lists.FAV) showList(Lists.FAV)
    }

    /** Play a channel. */
    fun play(c: Channel) {
        val p = current ?: return
        // Parental: a locked channel asks for the PIN unless it is already playing or no PIN is needed.
        if (isLocked(c) && c.id != playing?.id) {
            // withPin gets a callback that calls play(c) again.
            if (parental.needed()) { withPin("Locked channel") { play(c) }; return }
        }
        // Log the zap before any of the later returns.
        ProblemLog.add("zap", nameOf(c), p.source.kindWord())
        UsagePc.count("live")
        // Multiview on: a click adds the channel as a tile instead of switching.
        mv?.let { if (!it.add(c)) notice = if (it.tiles.size >= it.slots) "Multiview is full. Remove a channel first (×)." else "That channel is already shown." ; return }
        // Tear down the previous live tap and leave VOD before switching.
        endTap()
        vod.leave()
        section = "live"
        // Adopt an already prepared live line for this channel, if one is waiting.
        val adopt = yieldLine(p.id, c.id)
        if (adopt != null) {
            playing = c; tap = adopt
            // Shift position is measured from 1.5 s before now. Adopting at wall time 10,000 gives
            // a shiftWall of 8,500.
            shiftWall = System.currentTimeMillis() - 1_500L
            video.playResolved(true, ua, liveCacheMs, 0L, true) { adopt.liveUrl() }
            io.launch { store.played(p.id, c.id); loadSchedule(p, c) }
            return
        }
        val src = p.source
        if (src is Source.Portal) { playPortal(p, src, c); return }
        val url = streamUrl(p.source, c)
        if (url == null) { notice = "This channel can't be played."; return }
        playing = c
        playLive(ua) { url }
        io.launch { store.played(p.id, c.id); loadSchedule(p, c) }
    }

    /** Reload the programme rail for the now-playing channel. */
    internal suspend fun loadSchedule(p: Provider, c: Channel) {
        // The rail covers a 30-hour window, from 6 hours before now to 24 hours after.
        val from = System.currentTimeMillis() - 6 * 3_600_000L
        val to = System.currentTimeMillis() + 24 * 3_600_000L
        val s = store.shows(p.id, c.id, from, to)
        // A result for a channel that is no longer playing is dropped.
        withContext(Dispatchers.Main) { if (playing == c) schedule = s }
    }

    private fun playPortal(p: Provider, src: Source.Portal, c: Channel) {
        playing = c
        PortalLinks.know(p.id, src)
        val uri = Stalker.playUri(p.id, c.url)
        // Portal streams are opened with this fixed user-agent string instead of the configured
        // ua.
        playLive(Stalker.UA) { first ->
            if (first) PortalLinks.resolve(uri) else PortalLinks.resolveFresh(uri)
        }
        io.launch {
            store.played(p.id, c.id); loadSchedule(p, c)
            // Read the portal's short EPG only after the channel has played a few seconds,
            // and at most once per provider and channel every 30 minutes.
            delay(4_000)
            if (playing != c) return@launch
            val gkey = "${p.id}/${c.id}"
            val tTried = System.currentTimeMillis()
            // A missing key counts as 0, so the first request always passes. A second request 20
            // minutes later is skipped because 20 is less than 30.
            if (tTried - (guideAsked[gkey] ?: 0L) < 30 * 60_000) return@launch
            // The time is stored before the fetch, so a failed or empty read also waits out the 30
            // minutes.
            guideAsked[gkey] = tTried
            // An id of "p123" gives the guide key "p:123". removePrefix strips only one leading
            // "p".
            val tvg = "p:${c.id.removePrefix("p")}"
            // Any failure in the reader gives null, which ends the job quietly.
            val eps = try { PortalLinks.guideReader(p.id, src)?.shortEpg(c.id.removePrefix("p"), tvg) } catch (_: Throwable) { null }
            if (eps.isNullOrEmpty()) return@launch
            store.putShows(p.id, c.id, tvg, eps)
            loadSchedule(p, c)
            // Re-read now/next so the freshly stored guide shows in the channel list.
            val ids = channels.take(2000).map { it.id }
            val m = store.nowNext(p.id, ids)
            withContext(Dispatchers.Main) { applyNowNext(m) }
        }
    }

    /**
     * Start a live stream: straight to the player, or through a time-shift [LiveTap] when time-shift is on.
     */
    private fun playLive(ua: String, link: (first: Boolean) -> String) {
        // Time-shift off: hand the link straight to the player.
        val off = !prefs.timeshift
        if (off) {
            video.playResolved(true, ua, liveCacheMs) { link(true) }
            return
        }
        // Time-shift on: capture through a tap that keeps the last keepMin minutes, and play from it.
        val t = LiveTap(link, ua, tapDir, keepMs = prefs.keepMin * 60_000L).start()
        tap = t
        // The player asks the tap for its URL through beginHandoff, which hands the capture over
        // to playback.
        // Shift position is measured from the tap's live point, 1.5 s before now.
        shiftWall = System.currentTimeMillis() - 1_500L
        video.playResolved(true, ua, liveCacheMs, 0L, true) { t.beginHandoff(it) }
    }




    /**
     * A null tap gives a null state, so shifting is only possible while a tap is recording or
     * reconnecting.
     */
    val canShift get() = tap?.state.let { it == LiveTap.State.RECORDING || it == LiveTap.State.RECONNECTING }


    fun behindMs(): Long {
        if (!canShift) return 0L
        val rec = shiftWall + video.positionMs
        // With shiftWall 10_000_000, positionMs 50_000 and now 10_053_000, the lag is 3_000, which
        // is under 4 s and so reported as live (0).
        return (System.currentTimeMillis() - rec).coerceAtLeast(0L).let { if (it < 4_000) 0L else it }
    }

    fun shiftBy(ms: Long) {
        val t = tap ?: return
        if (!canShift) return
        val now = System.currentTimeMillis()
        // The target can be no earlier than one second inside the kept window: with now
        // 100_000_000 and keptMs 600_000 it is at least 99_401_000.
        val target = (shiftWall + video.positionMs + ms).coerceAtLeast(now - t.keptMs() + 1_000)
        // A target less than 4 s behind now counts as live, so it plays the live URL instead of
        // seeking.
        if (now - target < 4_000) { goLive(); return }
        shiftWall = target
        video.playResolved(true, ua, 1_000, shift = true) { t.offsetUrl(target) }
    }

    fun goLive() {
        val t = tap ?: return
        if (!canShift) return
        // Shows the live point as 1.5 s behind now, which keeps behindMs under its 4 s threshold.
        shiftWall = System.currentTimeMillis() - 1_500
        video.playResolved(true, ua, liveCacheMs, shift = true) { t.liveUrl() }
    }

    /** Start saving from the live point. */
    fun startRecording() {
        val t = tap
        val ch = playing
        if (t == null || ch == null || !canShift) {
            notice = "This channel can't be recorded: its stream isn't one the app can keep."
            return
        }
        // A second start while recording changes nothing.
        if (recording != null) return
        val rec = RecordingPc(ch.name, RecordingPc.fileFor(ch.name))
        // As a sink on the tap, the recording receives the tap's stream until it is removed.
        t.sinks += rec
        recording = rec
    }

    fun stopRecording() {
        val rec = recording ?: return
        // The sink is detached before stop, so the tap no longer feeds a file that is being
        // closed.
        tap?.sinks?.remove(rec)
        recording = null
        val saved = rec.stop()
        notice = if (saved) "Recording saved: ${rec.file.name}, in Videos › Flex Player."
                 else "Nothing was recorded."
    }

    fun openRecordings() {
        runCatching { Desktop.getDesktop().open(RecordingPc.folder) }
    }

    private fun endTap() {
        stopRecording()
        val t = tap ?: return
        tap = null
        // Recording jobs riding on this tap keep going if the line has room for them to
        // own a session; otherwise they are finished before the tap closes.
        val pid = jobs.values.filter { it.tap === t }.firstOrNull()?.plan?.pid
        if (pid != null) {
            val max = store.line(pid)?.max ?: 0
            val own = jobs.values.count { it.own && it.plan.pid == pid }
            if (RecPlanner.roomFor(max, own + 1)) {
                // Once marked own, these jobs keep the tap, and the early return leaves it open.
                jobs.values.forEach { if (it.tap === t) it.own = true }
                return
            }
        }
        jobs.values.filter { it.tap === t }.forEach {
            finishJob(it, "you changed what plays, and your line plays one thing at a time")
        }
        // The tap is closed only after every job riding on it has been finished.
        t.close()
    }

    // --- Recording ---

    var recPlans: List<RecPlan> by mutableStateOf(emptyList())
        private set
    var recordingsOpen by mutableStateOf(false)

    fun isRecPlanned(c: Channel, show: Prog): Boolean {
        val pid = current?.id ?: return false
        return recPlans.any {
            // Missed or finished rows don't count, so toggling such a show plans it again.
            it.pid == pid && it.chid == c.id && it.start == show.start &&
                (it.state == RecPlan.PLANNED || it.state == RecPlan.RECORDING)
        }
    }

    fun toggleRec(c: Channel, show: Prog) {
        val pid = current?.id ?: return
        val now = System.currentTimeMillis()
        if (show.end <= now) { notice = "This show is over."; return }
        val key = "$pid|${c.id}|${show.start}"
        if (isRecPlanned(c, show)) {
            // A running job is ended through finishJob, while a row with no job is just dropped
            // from the store.
            jobs[key]?.let { finishJob(it, "") } ?: store.dropRec(pid, c.id, show.start)
            notice = "Recording cancelled."
        } else {
            store.addRec(RecPlan(pid, c.id, show.start, show.end, show.title, c.name))
            notice = if (show.start <= now) "Recording \"${show.title}\" from now until it ends."
                     else "\"${show.title}\" will be recorded (into Videos › Flex Player). Keep the app open."
        }
        // Ticking at once starts a show that is already on and refreshes recPlans without waiting
        // for the clock.
        recTick()
    }

    fun cancelRec(r: RecPlan) {
        jobs[r.key]?.let { finishJob(it, "") } ?: store.dropRec(r.pid, r.chid, r.start)
        recTick()
    }

    fun forgetRec(r: RecPlan) {
        // Rows with a running job stay until that job finishes.
        if (r.key !in jobs) store.dropRec(r.pid, r.chid, r.start)
        recTick()
    }

    /** Resets leftover rows, prunes old ones and runs [recTick] every five seconds. */
    private fun startRecClock() {
        // A row still marked recording outlived the last run: put it back to planned.
        store.recPlans().filter { it.state == RecPlan.RECORDING }
            .forEach { store.setRec(it.pid, it.chid, it.start, RecPlan.PLANNED) }
        // Drop rows older than two weeks.
        store.pruneRecs(System.currentTimeMillis() - 1_209_600_000L)
        ui.launch {
            while (true) {
                // runCatching keeps the loop alive when one tick throws.
                runCatching { recTick() }
                delay(5_000)
            }
        }
    }

    private fun recTick() {
        val now = System.currentTimeMillis()
        val step = RecPlanner.step(store.recPlans(), now)
        step.missed.forEach { m ->
            store.setRec(m.pid, m.chid, m.start, RecPlan.MISSED, why = "the app was closed")
        }
        step.start.forEach { startJob(it) }
        // Iterating a copy lets the map change while jobs are finished.
        jobs.values.toList().forEach { j ->
            // Past its end plus the grace period: finish it. A dead or unkeepable stream ends it too.
            if (now >= j.plan.end + RecPlanner.lateMs) finishJob(j, "")
            else if (j.tap.state == LiveTap.State.UNSUPPORTED || j.tap.state == LiveTap.State.FAILED)
                finishJob(j, "the channel's stream stopped or can't be kept")
        }
        // Reloading from the store after every change lets Compose observers see the new list.
        recPlans = store.recPlans()
    }

    private fun playerUses(pid: Long): Int {
        if (current?.id != pid) return 0
        // Counts the multiview tiles plus one when a channel or VOD plays: three tiles and a
        // playing channel give 4, and any other pid gives 0.
        return (mv?.tiles?.size ?: 0) + (if (playing == null && vod.now == null) 0 else 1)
    }



    /**
     * Active recordings keyed by RecPlan.key; each Job holds the plan, the tap it reads from, its
     * RecordingPc sink, and whether it owns that tap's connection.
     */
    private val jobs: HashMap<String, Job> = HashMap()

    /** Open the source for a recording and start writing to its
     * own file. */
    private fun startJob(r: RecPlan) {
        // A plan already in jobs is never started twice.
        if (r.key in jobs) return
        // A provider or channel that has disappeared marks the plan failed and adds no job.
        val p = providers.firstOrNull { it.id == r.pid } ?: run {
            store.setRec(r.pid, r.chid, r.start, RecPlan.FAILED, null, "the playlist was removed")
            return
        }
        val c = store.channels(p.id).firstOrNull { it.id == r.chid } ?: run {
            store.setRec(r.pid, r.chid, r.start, RecPlan.FAILED,
                null, "the channel is no longer in the list")
            return
        }
        val file = RecordingPc.fileFor("${r.title} - ${r.channel}")
        val rec = RecordingPc(r.channel, file)

        // Riding the live screen's own connection: one channel, one
        // connection, so nothing else is opened against the provider
        // for the duration of the show.
        val t0 = tap
        // A recording can share the screen's stream only when the same provider and channel are
        // playing, a tap exists, and canShift holds.
        val onScreen = current?.id == p.id && playing?.id == c.id && t0 != null
        if (onScreen && canShift) {
            t0.sinks.add(rec)
            // own is false, so finishJob later detaches the sink but leaves the screen's
            // connection open.
            jobs[r.key] = Job(r, t0, rec, false)
            began(r, file, null)
            return
        }

        // A second connection, but only when the line allows one
        val max = store.line(p.id)?.max ?: 0
        // Only jobs with their own connection count here; shared jobs use the player's connection,
        // which playerUses accounts for.
        val others = jobs.values.count { it.own && it.plan.pid == p.id }
        if (!RecPlanner.roomFor(max, others + playerUses(p.id))) {
            // No other recording holds the line: free it for this one,
            // switching the screen to the recorded channel when something plays.
            if (others <= 0 && current?.id == p.id) {
                if (mv != null) { mv?.closeAll(); mv = null }
                if (vod.now != null) vod.stop()
                if (playing != null) {
                    play(c)
                    // Leaves without a job if play left no tap.
                    val t = tap ?: return
                    t.sinks.add(rec)
                    jobs[r.key] = Job(r, t, rec, false)
                    began(r, file, "Recording \"${r.title}\" started. Your line plays one " +
                        "channel at a time, so it switched to ${r.channel}.")
                    return
                }
            } else {
                // Reached when another own-connection recording holds the line or the screen is on
                // a different provider.
                store.setRec(r.pid, r.chid, r.start, RecPlan.FAILED, null,
                    "the line was busy with another recording")
                notice = "Couldn't record \"${r.title}\": your line was already recording " +
                    "something else."
                return
            }
        }

        val tap = when (val s = p.source) {
            is Source.Portal -> {
                // Resolve the channel's own address and write what comes back.
                PortalLinks.know(p.id, s)
                // The portal play address is resolved once here, and the tap's lambda returns that
                // same value on every call.
                val uri = PortalLinks.resolve(Stalker.playUri(p.id, c.url))
                LiveTap(
                    { _ -> uri },
                    Stalker.UA,
                    tapDir,
                )
            }
            else -> {
                // An empty M3U address, or any portal source reaching this branch, yields null and
                // fails the plan.
                val url = streamUrl(s, c) ?: run {
                    store.setRec(r.pid, r.chid, r.start, RecPlan.FAILED, null,
                        "the channel has no address")
                    return
                }
                LiveTap(
                    { _ -> url },
                    ua,
                    tapDir,
                )
            }
        }
        // start returns the running tap; this job owns it, so finishJob closes it.
        val t = tap.start()
        t.sinks.add(rec)
        jobs[r.key] = Job(r, t, rec, true)
        began(r, file, "Recording \"${r.title}\" on ${r.channel} started.")
    }

    private fun began(r: RecPlan, file: File, words: String?) {
        // A null words leaves the current notice unchanged, as in the shared on-screen case.
        store.setRec(r.pid, r.chid, r.start, RecPlan.RECORDING, file.name)
        if (words != null) notice = words
        // A desktop notification only when the window is not in front.
        if (!focused()) reminders.notifyDesktop(
            Reminder(r.pid, r.chid, r.start, r.end, "Recording: ${r.title}", r.channel),
        )
    }

    /** Stop one recording and keep what it has. */
    private fun finishJob(j: Job, why: String) {
        // The key is removed first, and the sink is detached before stop so no further data
        // reaches the file.
        jobs.remove(j.plan.key)
        j.tap.sinks.remove(j.rec)
        val kept = j.rec.stop()
        // Only a job that opened its own connection closes it.
        if (j.own) j.tap.close()
        val r = j.plan
        store.setRec(
            r.pid, r.chid, r.start,
            if (kept) RecPlan.DONE else RecPlan.FAILED, null,
            why.ifEmpty { if (kept) "" else "nothing came from the provider" },
        )
        if (why.isNotEmpty()) notice = "Recording of \"${r.title}\" stopped: $why." +
            if (kept) " What was recorded is saved." else ""
        // Reloads the plan list so the finished job's new status shows.
        recPlans = store.recPlans()
    }

    /**
     * Frees the line of provider [pid] for playback. A recording of its own
     * on [chid] is handed over to the screen and its tap returned; otherwise
     * recordings with their own connection are stopped until the line has room.
     */
    private fun yieldLine(pid: Long, chid: String?): LiveTap? {
        // Only own-connection jobs on this provider are considered; shared ones already ride the
        // screen.
        val mine = jobs.values.filter { it.own && it.plan.pid == pid }
        val onScreen = mine.firstOrNull { it.plan.chid == chid }
        if (onScreen != null) {
            // Handover: the job keeps recording, but the caller now owns the tap and its
            // connection.
            onScreen.own = false
            return onScreen.tap
        }
        val max = store.line(pid)?.max ?: 0
        // Jobs are stopped in order while roomFor reports no room for the remaining count. Once it
        // reports room, left stops changing, so every later job is kept.
        var left = mine.size
        for (j in mine) {
            if (!RecPlanner.roomFor(max, left)) {
                finishJob(j, "your line plays one thing at a time and you started watching")
                left--
            }
        }
        return null
    }

    /** Play a past show from the provider's archive. */
    fun playPast(c: Channel, show: Prog) {
        val p = current ?: return
        // A locked channel behind a PIN reruns playPast after the PIN is entered.
        if (isLocked(c) && parental.needed()) {
            withPin("Locked channel") { playPast(c, show) }; return
        }
        // chid is null, so no recording is handed over; own-connection recordings are stopped only
        // until the line has room.
        endTap()
        // It plays on the same line, so recordings yield it.
        yieldLine(p.id, null)
        vod.leave() // a title no longer owns the line's single connection
        section = "live"
        io.launch { loadSchedule(p, c) }
        val url = when (val src = p.source) {
            // The provider's own catch-up, on the timezone it stamps programmes in.
            is Source.Xtream -> catchupUrl(src, c.id, show.start, show.end, p.tz)
            is Source.M3u -> m3uCatchupUrl(c, show.start, show.end)
            // The portal's own archive endpoint.
            is Source.Portal -> if (c.archiveDays > 0) {
                // Portal archive works only for channels with archiveDays above zero; otherwise
                // url becomes null and the notice below is shown.
                playing = c
                PortalLinks.know(p.id, src)
                // The channel id is passed with its leading "p" stripped, alongside the channel's
                // own URL.
                val uri = Stalker.archiveUri(p.id, c.id.removePrefix("p"), show.start, show.end, c.url)
                // The address is given as a lambda, so the player resolves it through the portal itself.
                video.playResolved(
                    false,
                    Stalker.UA,
                    3_000,
                ) { PortalLinks.resolve(uri) }
                watchPast(c)
                return
            } else null
        }
        if (url == null) { notice = "This show can't be played from the archive."; return }
        playing = c
        video.play(url, false, ua, 3_000)
        watchPast(c)
    }

    /**
     * The provider's archive does not send a show sometimes. For up to
     * 20 seconds this watches the player and tells the user when the
     * stream ended without ever starting, rather than sitting on a
     * black screen.
     */
    private fun watchPast(c: Channel) {
        // Polls every 500 ms for 20 s. It stops quietly when another channel takes over or
        // playback passes one second, and it warns only when the player reports ended first. For
        // example, a stream that ends at 3 s without progress raises the notice.
        ui.launch {
            val deadline = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < deadline) {
                if (playing != c) return@launch
                delay(500)
                if (video.positionMs > 1_000) return@launch // it came to life
                if (video.ended) {
                    notice = "The provider's archive didn't send this show. It may " +
                        "not be recorded yet, or not kept any more."
                    return@launch
                }
            }
        }
    }

    private fun streamUrl(src: Source, c: Channel): String? = when (src) {
        is Source.Xtream -> Xtream.liveUrl(src, c.id, if (prefs.hls) "m3u8" else "ts")
        // An M3U channel already has a URL on its line; none means there is nothing to play.
        is Source.M3u -> c.url.ifEmpty { null }
        // A portal channel has no direct address.
        is Source.Portal -> null
    }

    /** Channel up/down through the filtered list. */
    fun zap(step: Int) {
        val l = visible(); if (l.isEmpty()) return
        val i = l.indexOfFirst { it.id == playing?.id }
        // The index wraps both ways: on 5 channels, step 1 from index 4 gives 0 and step -1 from
        // index 0 gives 4. A channel not in the list starts at index 0 whatever the step.
        val next = l[(if (i < 0) 0 else i + step).mod(l.size)]
        play(next)
    }

    /** Open the multiview wall, starting with the current channel. */
    fun openMultiview() {
        val p = current ?: return
        val c = playing ?: return
        // The decision uses the source kind and the line's connection limit, with 0 when the line
        // is unknown.
        when (val d = MvRulePc.decide(p.source, store.line(p.id)?.max ?: 0)) {
            is MvRulePc.Decision.Block -> { notice = d.msg; return }
            is MvRulePc.Decision.Allow -> {
                // Single playback and any recordings must release the line before the wall opens
                // its own streams.
                video.stop()
                endTap()
                yieldLine(p.id, null) // the wall opens streams on the same line
                fullScreen = false
                mini = false
                // Tile URLs come from streamUrl, so portal channels get no address.
                val v = MultiviewPc(d.slots, d.note, { m -> streamUrl(p.source, m) }, ua)
                mv = v
                v.add(c)
                // A note from the rule replaces the default hint.
                notice = d.note ?: "Multiview: pick up to ${d.slots} channels from the " +
                    "list. The sound follows the picture you click."
            }
        }
    }

    /** Leave multiview and carry the focused tile back to single play. */
    fun closeMultiview() {
        val v = mv ?: return
        // The focused tile is read before closeAll so it can be reopened alone.
        val c = v.focused
        v.closeAll()
        mv = null
        // playing is cleared first, then play(c) starts the focused channel as single playback.
        if (c != null) { playing = null; play(c) }
    }


    /** Stop playback and close the stream. */
    fun stopPlayback() {
        // vod.leave releases the line from any title before the tap is ended and state is reset.
        vod.leave()
        video.stop(); endTap(); playing = null
        schedule = emptyList(); fullScreen = false
    }







    // Leaving live closes multiview; entering live stops VOD, leaving it stops live playback.
    fun showSection(s: String) {
        if (s == section) return
        // Clearing playing when multiview closes means the check below finds it null, so
        // stopPlayback is skipped in that case.
        if (s != "live") {
            mv?.let {
                it.closeAll()
                mv = null
                playing = null
            }
        }
        if (s == "live") {
            vod.stop()
        } else if (section == "live" && playing != null) {
            stopPlayback()
        }
        section = s
        guideOpen = false
        if (s != "live") vod.show(s)
    }

    private fun leaveLiveForVod() {
        endTap()
        current?.let { yieldLine(it.id, null) }
        playing = null
        schedule = emptyList()
    }

    val watching: Boolean
        get() = (playing != null || vod.now != null) && mv == null

    @Suppress("unused")
    private class Job(val plan: RecPlan, var tap: LiveTap, val rec: RecordingPc, var own: Boolean)

    data class Found(val channels: List<Channel>, val shows: List<Pair<Channel, Prog>>, val movies: List<Movie>, val series: List<Show>)


    fun close() {
        // Each teardown runs on its own so one failure can't skip the rest; the jobs are copied before finishing them.
        runCatching { jobs.values.toList().forEach { finishJob(it, "") } }
        runCatching { endTap() }
        runCatching { mv?.closeAll() }
        runCatching { video.release() }
        runCatching { store.close() }
    }

    // Runs last, once every field above is set: it opens the first provider.
    // ── Scrub ────────────────────────────────────────────────────────────────
    // Register every provider's secrets (host, credentials, playlist URL) for scrubbing.
    init {
        // Takes a lambda rather than a list, so each scrub re-reads providers and picks up
        // playlists added after startup; blank fields are dropped so they never count as secrets.
        Scrub.secrets = {
            providers.flatMap { p ->
                when (val src = p.source) {
                    is Source.Xtream -> listOf(hostOf(src.base), src.user, src.pass)
                    is Source.M3u -> listOf(hostOf(src.url), src.url)
                    is Source.Portal -> listOf(hostOf(src.base), src.mac)
                }
            }.filter { it.isNotBlank() }
        }
        // Usage log: flush every 5 minutes.
        UsagePc.on = { prefs.usageOn }
        // 300,000 ms is five minutes; the loop never exits, and runCatching absorbs a failed flush
        // so the next one still runs.
        io.launch { while (true) { delay(300_000); runCatching { UsagePc.flush(store, appVersion) } } }
        // Update check 20s after launch, then every 24h.
        io.launch {
            delay(20_000)
            // The first check waits 20,000 ms; after that, 24 × 60 × 60 × 1000 = 86,400,000 ms
            // separate checks.
            while (true) { runCatching { checkUpdate(false) }; delay(24 * 60 * 60 * 1000L) }
        }
        // Parental lock hook for the shared player core.
        org.jallero.player.Parental.lockedHook = { pid, s, group -> lockedHook(pid, s, group) }
        // Network user agent + portal VOD hooks.
        Http.custom = USER_AGENT
        Posters.userAgent = USER_AGENT
        PortalVodPc.install()
        // Load the persisted guide's now and next in the background.
        loadNowNext()
        // Providers must be loaded before current is picked; with none stored, current stays null,
        // open is skipped, and the add-playlist prompt is shown.
        reloadProviders()
        current = providers.firstOrNull()
        current?.let { open(it) }
        if (providers.isEmpty()) addingPlaylist = true
        startReminderClock()
        startRecClock()
        // Purge watch history older than 7 days.
        store.pruneHist(System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L)
        // History, sleep-timer and log ticks every 3s.
        ui.launch {
            // Each tick has its own runCatching, so an exception in history tracking cannot stop
            // the sleep-timer or log tick in the same pass.
            while (true) {
                delay(3_000)
                runCatching { histTick() }
                runCatching { sleepTick() }
                runCatching { logTick() }
            }
        }
        // Runs last, after providers are loaded and the first one is opened.
        applyPlayerPrefs()
    }
}
