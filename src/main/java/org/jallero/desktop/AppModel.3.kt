/*
 * Holds the desktop app's state as Compose observable values, so the UI redraws when any of them
 * changes. This covers the provider and channel lists, playback, the guide, recording and open
 * dialogs. Most setters are private or internal, so the UI can write only the plain flags. The
 * class also owns the store-backed helpers (vod, reminders, prefs, parental). withPin and
 * openSettings route protected actions through the parental PIN check.
 */
package org.jallero.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.jallero.desktop.data.DesktopStore
import org.jallero.desktop.data.LineInfo
import org.jallero.desktop.guide.GuideFillJob
import org.jallero.desktop.guide.Reminders
import org.jallero.desktop.live.LiveTap
import org.jallero.desktop.live.MultiviewPc
import org.jallero.desktop.live.RecordingPc
import org.jallero.desktop.video.VideoPlayer
import org.jallero.desktop.vod.VodModel
import org.jallero.player.catalog.Channel
import org.jallero.player.catalog.Group
import org.jallero.player.catalog.Prog
import org.jallero.player.catalog.Provider
import org.jallero.player.catalog.Reminder

class AppModel(
    val store: DesktopStore = DesktopStore(),
    val video: VideoPlayer = VideoPlayer(),
) {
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

    val fill = GuideFillJob()

    var section by mutableStateOf("live"); private set

    val vod = VodModel(store)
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
}
