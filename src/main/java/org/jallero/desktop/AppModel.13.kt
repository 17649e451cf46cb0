/*
 * Holds the desktop app's top-level state over one shared store, video player and main-thread
 * coroutine scope. Section switches route between live and VOD so that only one of them plays at a
 * time. close tears down recording jobs, the live tap, multiview, the player and the store in
 * turn.
 */
package org.jallero.desktop

import org.jallero.desktop.data.DesktopStore
import org.jallero.desktop.live.LiveTap
import org.jallero.desktop.live.RecPlan
import org.jallero.desktop.live.RecordingPc
import org.jallero.desktop.video.VideoPlayer
import org.jallero.desktop.vod.VodModel
import org.jallero.player.catalog.Channel
import org.jallero.player.catalog.Movie
import org.jallero.player.catalog.Prog
import org.jallero.player.catalog.Show

class AppModel(
    private val store: DesktopStore = DesktopStore(),
    private val video: VideoPlayer = VideoPlayer(),
) {
    private val ui = kotlinx.coroutines.MainScope()

    @Volatile
    private var shiftWall = 0L

    /**
     * VOD shares the store, player and scope, and its callback writes every message it reports
     * into notice.
     */
    private val vod = VodModel(store, video, ui) { notice = it }

    private val parental = Parental(store)

    private val jobs = HashMap<String, Job>()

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

    class PinAsk(val why: String, val ok: () -> Unit)

    fun close() {
        // Each teardown runs on its own so one failure can't skip the rest; the jobs are copied before finishing them.
        runCatching { jobs.values.toList().forEach { finishJob(it, "") } }
        runCatching { endTap() }
        runCatching { mv?.closeAll() }
        runCatching { video.release() }
        runCatching { store.close() }
    }

    companion object {
        val USER_AGENT: String = "Mozilla/5.0"
    }
}
