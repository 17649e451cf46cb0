package org.jallero.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.Desktop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jallero.desktop.data.DesktopStore
import org.jallero.desktop.live.LiveTap
import org.jallero.desktop.live.RecPlan
import org.jallero.desktop.live.RecPlanner
import org.jallero.desktop.live.RecordingPc
import org.jallero.desktop.video.VideoPlayer
import org.jallero.desktop.vod.VodModel
import org.jallero.player.catalog.Channel
import org.jallero.player.catalog.Prog

/**
 * Holds the desktop player's playback, time-shift and recording state, and reports outcomes to the
 * user by setting notice.
 */
class AppModel {
    private val store = DesktopStore()
    private val video = VideoPlayer()
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others, and Dispatchers.Main
     * runs launched work on the main thread.
     */
    internal val ui = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val vod = VodModel(store, video, ui) { notice = it }

    /**
     * Running recording jobs, keyed like toggleRec's "pid|chid|start" string; each job carries the
     * tap it reads from, its plan and an own flag.
     */
    private val jobs = HashMap<String, Job>()

    /**
     * A null tap gives a null state, so shifting is only possible while a tap is recording or
     * reconnecting.
     */
    val canShift get() = tap?.state.let { it == LiveTap.State.RECORDING || it == LiveTap.State.RECONNECTING }

    @Volatile
    private var shiftWall = 0L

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
        video.playResolved(true, ua, 1_000, fromTap = true) { t.offsetUrl(target) }
    }

    fun goLive() {
        val t = tap ?: return
        if (!canShift) return
        // Shows the live point as 1.5 s behind now, which keeps behindMs under its 4 s threshold.
        shiftWall = System.currentTimeMillis() - 1_500
        video.playResolved(true, ua, liveCacheMs, fromTap = true) { t.liveUrl() }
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
                (it.state == "planned" || it.state == "recording")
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
        store.recPlans().filter { it.state == "recording" }
            .forEach { store.setRec(it.pid, it.chid, it.start, "planned") }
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
            store.setRec(m.pid, m.chid, m.start, "missed", why = "the app was closed")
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

}
