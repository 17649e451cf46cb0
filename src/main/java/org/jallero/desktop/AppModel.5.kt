/*
 * Holds the desktop player's app-level state and actions: channel-number zapping, list titles and
 * marks, the recording folder, watch history, search, playback preferences and the sleep timer.
 * Most actions first read the current provider and quietly do nothing when none is selected. Data
 * comes from DesktopStore, playback goes to VideoPlayer, and movie and series pages open through
 * VodModel. Preference changes flow one way through applyPlayerPrefs into the player, clock,
 * recording planner and the store's guide shift, while coroutines run on the ui scope.
 */
package org.jallero.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.URI
import javax.swing.JFileChooser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jallero.desktop.data.DesktopStore
import org.jallero.desktop.live.RecPlanner
import org.jallero.desktop.live.RecordingPc
import org.jallero.desktop.ui.Clock
import org.jallero.desktop.video.PlayState
import org.jallero.desktop.video.VideoPlayer
import org.jallero.desktop.vod.VodModel
import org.jallero.player.catalog.Channel
import org.jallero.player.catalog.Movie
import org.jallero.player.catalog.Prog
import org.jallero.player.catalog.Show

class AppModel(
    private val store: DesktopStore,
    private val video: VideoPlayer,
    /** Scope for UI coroutines. */
    internal val ui: CoroutineScope,
    /** VOD section model. */
    private val vod: VodModel,
    /** Saved player preferences. */
    private val prefs: Prefs,
    val appVersion: String,
) {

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
        if (c == null) setNotice("No channel $n.") else play(c)
    }

    /**
     * Built-in lists use ids that start with a NUL character so they can't clash with group ids;
     * any other id is looked up among the groups and falls back to "Channels".
     */
    fun listTitle(): String = when (list) {
        "\u0000recent" -> "Recent"; "\u0000all" -> "All channels"; "\u0000fav" -> "Favorites"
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
            setNotice("Flex Player can't save to that folder."); return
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
        if (list == "\u0000recent") showList("\u0000recent")
        setNotice("Recently watched is cleared.")
    }

    /** id → channel, for history rows. */
    fun channelMap(): Map<String, Channel> =
        current?.let { pr -> runCatching { store.channels(pr.id) }.getOrDefault(emptyList()).associateBy { it.id } }.orEmpty()

    /** History is a place to return to: a live row tunes, a catch-up row replays. */
    fun watchFromHistory(h: DesktopStore.Hist) {
        val pr = current ?: return
        val ch = store.channels(pr.id).firstOrNull { it.id == h.chid }
            ?: return setNotice("That channel is no longer in this playlist.")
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
        val progs = store.findProgs(pr.id, q, now - 3 * 86_400_000L, now + 2 * 86_400_000L, 0)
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
        video.setAudioLang(prefs.soundLang)
        video.setSubLang(prefs.subLang)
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
        setNotice(if (min <= 0) "Sleep timer off." else "Playback stops in $min min.")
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

    companion object {
        /** Default user agent for streams. */
        val USER_AGENT: String = "Flex Player"
    }
}
