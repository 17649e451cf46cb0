/*
 * Holds the desktop player's UI state as Compose snapshot state and wires up the services around
 * it when the model is built. The init block registers provider secrets for scrubbing and installs
 * the network, parental and portal VOD hooks. It then starts background loops on an IO scope and a
 * Main scope, loads providers and opens the first one. Video-on-demand is handed to VodModel,
 * which reads the current provider through a lambda, so it sees the latest selection rather than
 * the value at construction.
 */
package org.jallero.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.jallero.desktop.data.DesktopStore
import org.jallero.desktop.guide.Reminders
import org.jallero.desktop.video.VideoPlayer
import org.jallero.desktop.vod.PortalVodPc
import org.jallero.desktop.vod.VodModel
import org.jallero.player.catalog.Provider
import org.jallero.player.catalog.Source

class AppModel(val store: DesktopStore, private val video: VideoPlayer) {
    /**
     * One client string serves all traffic: the init block hands it to the shared Http client and
     * the poster loader, and VodModel receives it too.
     */
    companion object { val USER_AGENT = "VLC/3.0.20 LibVLC/3.0.20" }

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

    /**
     * Compose state makes readers recompose when a property is reassigned; the lists, sets and
     * maps here are read-only types, so a change means assigning a new collection.
     */
    var providers by mutableStateOf(listOf<Provider>())
    var current by mutableStateOf<Provider?>(null)

    // live TV
    var line by mutableStateOf<org.jallero.player.catalog.Line?>(null)
    var groups by mutableStateOf(listOf<org.jallero.player.catalog.Group>())
    var list by mutableStateOf("\u0000all")
    var channels by mutableStateOf(listOf<org.jallero.player.catalog.Channel>())
    var favs by mutableStateOf(setOf<String>())
    var query by mutableStateOf("")
    var playing by mutableStateOf<org.jallero.player.catalog.Channel?>(null)
    var nowNext by mutableStateOf(mapOf<String, Programme?>())
    var schedule by mutableStateOf(listOf<Programme>())
    var busy by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    var addingPlaylist by mutableStateOf(false)

    var fullScreen by mutableStateOf(false)

    // mini-player, multiview, tap and recording
    var mini by mutableStateOf(false)
    var mv by mutableStateOf<org.jallero.player.catalog.Source?>(null)
    var tap by mutableStateOf<org.jallero.player.catalog.TapMarker?>(null)

    var recording by mutableStateOf<RecordingState?>(null)

    /**
     * Created and emptied each time the model is built; only direct children are deleted, and if
     * listFiles returns null because the path is not a directory, nothing is removed.
     */
    private val tapDir: java.io.File = java.io.File(System.getProperty("java.io.tmpdir"), "flexplayer-live").apply {
        mkdirs(); listFiles()?.forEach { it.delete() }   // scratch dir starts fresh each launch
    }

    // programme guide state
    var guideOpen by mutableStateOf(false)
    var guideGen by mutableStateOf(0)
    var guideBusy by mutableStateOf(false)
    // programmes with a scheduled reminder
    var remindKeys by mutableStateOf(setOf<RemindKey>())
    var alert by mutableStateOf<org.jallero.desktop.guide.Reminders.OpenAlert?>(null)

    /** Whether the app window is focused. */
    var focused: () -> Boolean = { true }

    val fill = org.jallero.desktop.guide.GuideFillJob(store)

    // current section of the single-screen layout
    var section by mutableStateOf("live")

    // VOD
    val vod = VodModel(store, video, io, ui,
        { current },
        { doConnect ->
            val p = current
            // Runs only when VodModel calls it; with no current provider the answer is false, and
            // a null from the prefs lookup also becomes false.
            if (p != null) prefs.vodCallbackSet(org.jallero.player.catalog.Host.of(p)) ?: false else false
        },
        { leaveLiveForVod() },
        USER_AGENT)

    val reminders = Reminders(store)

    // parental control + remembered prefs
    private val prefs = Prefs(store)
    /**
     * Uses the same Prefs instance as the rest of the model, and that instance is declared on the
     * line above.
     */
    val parental = Parental(store, prefs)
    var hiddenKeys by mutableStateOf(emptySet<String>())
    var lockedKeys by mutableStateOf(emptySet<String>())
    var pinAsk by mutableStateOf<org.jallero.player.ui.PendingPin?>(null)
    var settingsOpen by mutableStateOf(false)
    // watch-history modal
    var historyOpen by mutableStateOf(false)
    // search modal
    var searchOpen by mutableStateOf(false)
    // channel-group order
    var myOrder: List<String> = emptyList()
    var groupOrder by mutableStateOf<List<org.jallero.player.catalog.Group>>(emptyList())
    var seenKey = ""
    var numberTyped by mutableStateOf("")
    var listAsk by mutableStateOf(0)

    /**
     * Keeps only the text after the desktop- prefix; this bare version goes with every usage
     * flush.
     */
    val appVersion = "desktop-1.0.3".removePrefix("desktop-")

    // ── Scrub ────────────────────────────────────────────────────────────────
    // Register every provider's secrets (host, credentials, playlist URL) for scrubbing.
    init {
        // Takes a lambda rather than a list, so each scrub re-reads providers and picks up
        // playlists added after startup; blank fields are dropped so they never count as secrets.
        Scrub.setSecrets {
            providers.flatMap { p ->
                when (val src = p.source) {
                    is Source.Xtream -> listOf(hostOf(src.base), src.user, src.pass)
                    is Source.M3u -> listOf(hostOf(src.url), src.url)
                    is Source.Portal -> listOf(hostOf(src.base), src.mac)
                }
            }.filter { it.isNotBlank() }
        }
        // Usage log: flush every 5 minutes.
        UsagePc.setOn { prefs.usageOn }
        // 300,000 ms is five minutes; the loop never exits, and runCatching absorbs a failed flush
        // so the next one still runs.
        io.launch { while (true) { kotlinx.coroutines.delay(300_000); runCatching { UsagePc.flush(store, appVersion) } } }
        // Update check 20s after launch, then every 24h.
        io.launch {
            kotlinx.coroutines.delay(20_000)
            // The first check waits 20,000 ms; after that, 24 × 60 × 60 × 1000 = 86,400,000 ms
            // separate checks.
            while (true) { runCatching { checkUpdate(false) }; kotlinx.coroutines.delay(24 * 60 * 60 * 1000L) }
        }
        // Parental lock hook for the shared player core.
        org.jallero.player.Parental.setLockedHook { pid, s, group -> lockedHook(pid, s, group) }
        // Network user agent + portal VOD hooks.
        org.jallero.player.catalog.Http.setCustom(USER_AGENT)
        org.jallero.desktop.vod.Posters.setUserAgent(USER_AGENT)
        PortalVodPc.install()
        // Load the persisted EPG cache in the background.
        io.launch { org.jallero.player.catalog.Epg.load(epgLoader) }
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
                kotlinx.coroutines.delay(3_000)
                runCatching { histTick() }
                runCatching { sleepTick() }
                runCatching { logTick() }
            }
        }
        // Runs last, after providers are loaded and the first one is opened.
        applyPlayerPrefs()
    }

    // ── Sleep timer ──────────────────────────────────────────────────────────
    var sleepAt by mutableStateOf(0L)
    // App updates
    var update by androidx.compose.runtime.mutableStateOf<org.jallero.player.catalog.Updates.Found?>(null)
    var updateBusy by androidx.compose.runtime.mutableStateOf<Float?>(null)
    private val guideAsked = java.util.concurrent.ConcurrentHashMap<String, Long>()

    // ── Scheduled recordings ─────────────────────────────────────────────────
    private val jobs = HashMap<String, Job>()
    var recPlans by androidx.compose.runtime.mutableStateOf<List<RecPlan>>(emptyList())
    /** The recordings modal. */
    var recordingsOpen by androidx.compose.runtime.mutableStateOf(false)

}
