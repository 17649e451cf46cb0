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
import java.io.File
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.jallero.desktop.data.DesktopStore
import org.jallero.desktop.guide.GuideFillJob
import org.jallero.desktop.guide.Reminders
import org.jallero.desktop.video.PlayState
import org.jallero.desktop.video.VideoPlayer
import org.jallero.desktop.vod.VodModel

/** All app state + the use-cases the UI calls. */
class AppModel {
    private val store = DesktopStore()
    private val video = VideoPlayer()
    /**
     * The IO dispatcher suits blocking disk and network calls. Results that touch state should be
     * handed to the ui scope, which runs on the Main dispatcher.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val ui = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var providers by mutableStateOf(emptyList<String>())
    var current by mutableStateOf<String?>(null)
    var line by mutableStateOf<String?>(null)
    var groups by mutableStateOf(emptyList<String>())
    var list by mutableStateOf(emptyList<String>())
    var channels by mutableStateOf(emptyList<String>())
    var favs by mutableStateOf(emptySet<String>())
    var query by mutableStateOf("")
    var playing by mutableStateOf<String?>(null)
    var nowNext by mutableStateOf(emptyMap<String, String>())
    var schedule by mutableStateOf(emptyList<String>())
    var busy by mutableStateOf(false)
    var notice by mutableStateOf<String?>(null)
    var addingPlaylist by mutableStateOf(false)
    var fullScreen by mutableStateOf(false)
    var mini by mutableStateOf(false)
    var mv by mutableStateOf(false)
    /**
     * Private, yet still Compose state, so any composable reading it inside this class recomposes
     * when it flips.
     */
    private var tap by mutableStateOf(false)
    var recording by mutableStateOf(false)

    /** Wall-clock time the time-shift buffer refers to; written from background threads. */
    @Volatile
    private var shiftWall: Long = 0L
    /**
     * Only builds a path under the system temp directory; constructing a File does not create the
     * directory.
     */
    private val tapDir = File(System.getProperty("java.io.tmpdir"), "flexplayer-tap")

    var guideOpen by mutableStateOf(false)
    var guideGen by mutableStateOf(0)
    var guideBusy by mutableStateOf(false)
    var remindKeys by mutableStateOf(emptySet<String>())
    var alert by mutableStateOf<String?>(null)

    /**
     * Defaults to reporting focus. fill reads it through a lambda, so reassigning it later still
     * reaches the job.
     */
    private var focused: () -> Boolean = { true }
    /**
     * Passes lambdas rather than values, so the job sees the current focus and can bump guideGen
     * to make readers recompose.
     */
    private val fill = GuideFillJob(store, providers, ui, { focused() }, { guideGen++ })
    private var section by mutableStateOf(Section.Live)

    // ── VOD + notifications ────────────────────────────────────────────
    val vod = VodModel(providers, store, ui, { video.pause() })
    private val reminders = Reminders(store, video, ui)
    // ── Parental controls (PIN gate) ───────────────────────────────────
    private val prefs = Prefs()
    private val parental = Parental(prefs)
    var hiddenKeys by mutableStateOf(emptySet<String>())
    var lockedKeys by mutableStateOf(emptySet<String>())
    var pinAsk by mutableStateOf<String?>(null)
    var settingsOpen by mutableStateOf(false)
    var historyOpen by mutableStateOf(false)
    var searchOpen by mutableStateOf(false)

    /**
     * Loaded once at construction and also used as the starting value of groupOrder.
     */
    private var myOrder = prefs.loadGroupOrder()
    var groupOrder by mutableStateOf(myOrder)
    private var seenKey: String = ""
    private var seenSince: Long = 0L
    var numberTyped by mutableStateOf("")
    private var typingInList: Boolean = false
    var listAsk by mutableStateOf<String?>(null)
    private var numberJob: kotlinx.coroutines.Job? = null
    /**
     * Taken from the package's Implementation-Version; when the package or attribute is absent, it
     * becomes empty.
     */
    private val appVersion: String = AppModel::class.java.`package`?.implementationVersion ?: ""
    var sleepAt by mutableStateOf<Long?>(null)
    private var lastState: PlayState? = null
    var update by mutableStateOf<String?>(null)
    var updateBusy by mutableStateOf(false)
    /**
     * The concurrent map allows io coroutines and the main thread to update it without extra
     * locking.
     */
    private val guideAsked = ConcurrentHashMap<String, Long>()
    private val jobs = HashMap<String, Job>()
    var recPlans by mutableStateOf(emptyList<String>())
    var recordingsOpen by mutableStateOf(false)

    companion object {
        const val PORTAL_BAD_MAC = "Check the portal address and the MAC address (12 letters and digits, like 00:1A:79:12:34:56)."

        // A plain desktop User-Agent.
        val USER_AGENT: String = run {
            val os = System.getProperty("os.name").lowercase()
            "FlexPlayer/1 (" + (if (os.contains("mac")) "Mac" else "Windows") + ")"
        }
    }
}
