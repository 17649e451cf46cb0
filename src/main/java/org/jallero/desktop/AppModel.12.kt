/*
 * AppModel coordinates live playback, archive playback, multiview and scheduled recordings on
 * provider lines that allow only a limited number of connections. A recording either rides the
 * screen's current LiveTap as an extra sink, or opens its own tap when the line has room; the jobs
 * map records which case applies through the own flag. yieldLine, finishJob and startJob keep that
 * map in step with the line: playback entry points call endTap and then yieldLine before opening a
 * stream, so recordings give way or are handed over first. Status changes go to the store through
 * setRec, and user-facing messages go to notice.
 */
package org.jallero.desktop

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jallero.desktop.data.DesktopStore
import org.jallero.desktop.guide.Reminders
import org.jallero.desktop.live.LiveTap
import org.jallero.desktop.live.MultiviewPc
import org.jallero.desktop.live.MvRulePc
import org.jallero.desktop.live.RecPlan
import org.jallero.desktop.live.RecPlanner
import org.jallero.desktop.live.RecordingPc
import org.jallero.desktop.video.VideoPlayer
import org.jallero.desktop.vod.VodModel
import org.jallero.player.catalog.Channel
import org.jallero.player.catalog.PortalLinks
import org.jallero.player.catalog.Prog
import org.jallero.player.catalog.Reminder
import org.jallero.player.catalog.Source
import org.jallero.player.catalog.Stalker
import org.jallero.player.catalog.Xtream
import org.jallero.player.catalog.catchupUrl
import org.jallero.player.catalog.m3uCatchupUrl

class AppModel(
    private val store: DesktopStore,
    val video: VideoPlayer,
    internal val ui: CoroutineScope,
    private val tapDir: File,
    private var focused: () -> Boolean,
    private val vod: VodModel,
    private val reminders: Reminders,
    private val prefs: Prefs,
    private val parental: Parental,
) {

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
            store.setRec(r.pid, r.chid, r.start, "failed", null, "the playlist was removed")
            return
        }
        val c = store.channels(p.id).firstOrNull { it.id == r.chid } ?: run {
            store.setRec(r.pid, r.chid, r.start, "failed",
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
                store.setRec(r.pid, r.chid, r.start, "failed", null,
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
                val uri = Stalker.playUri(p.id, c.url)
                LiveTap(
                    { _ -> uri },
                    "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3",
                    tapDir,
                )
            }
            else -> {
                // An empty M3U address, or any portal source reaching this branch, yields null and
                // fails the plan.
                val url = streamUrl(s, c) ?: run {
                    store.setRec(r.pid, r.chid, r.start, "failed", null,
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
        store.setRec(r.pid, r.chid, r.start, "recording", file.name)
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
            if (kept) "done" else "failed", null,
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
                // The address is given as a lambda, so the player resolves it itself.
                video.playResolved(
                    false,
                    "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3",
                    3_000,
                ) { uri }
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


    companion object {
        /** A plain desktop user agent. */
        val USER_AGENT: String = "JalleRo-Desktop/1.0 (VLC)"
    }
}
