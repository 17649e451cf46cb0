/*
 * Controls live channel playback: it handles favourites, parental PIN checks, multiview tiles and
 * switching from one live stream to another. Store reads run on a shared IO scope, and their
 * results are posted back to the Main dispatcher. play takes one of three routes: it adopts a line
 * that is already prepared, goes through the portal route, or resolves a direct URL through
 * playLive. Each route then records the play and loads the programme rail. Background results are
 * checked against `playing`, so a channel the user has already left cannot overwrite the state.
 */
package org.jallero.desktop

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jallero.desktop.data.DesktopStore
import org.jallero.desktop.live.LiveTap
import org.jallero.desktop.video.VideoPlayer
import org.jallero.desktop.vod.VodModel
import org.jallero.player.catalog.Channel
import org.jallero.player.catalog.PortalLinks
import org.jallero.player.catalog.Provider
import org.jallero.player.catalog.Source
import org.jallero.player.catalog.Stalker

class AppModel {

    val store = DesktopStore()
    val video = VideoPlayer()
    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs that share this scope.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Wall-clock reference for the time-shift position of the current live stream. */
    @Volatile
    private var shiftWall = 0L

    private val tapDir: File
    private val vod: VodModel
    private val prefs: Prefs
    private val parental: Parental

    /** Last time a portal guide was requested per "provider/channel" key. */
    private val guideAsked = ConcurrentHashMap<String, Long>()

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
        if (list == "\u0000fav") showList("\u0000fav")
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
        ProblemLog.add("zap", nameOf(c), kindWord(p.source))
        org.jallero.desktop.UsagePc.count("live")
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
            video.playResolved(true, ua, liveCacheMs, 0L, true) { adopt.url }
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
        playLive("Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3") { uri }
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
        val t = LiveTap(link, ua, tapDir, 0L, prefs.keepMin * 60_000L).start()
        tap = t
        // The player asks the tap for its URL through beginHandoff, which hands the capture over
        // to playback.
        video.playResolved(true, ua, liveCacheMs, 0L, true) { t.beginHandoff(it) }
    }
}
