/*
 * Plays one stream at a time through libvlc and turns the engine's state into Compose state for
 * the video screen. The engine draws frames into memory held by the frame store, not into a native
 * window. Requests come in through play, playResolved and stop, and open turns the current request
 * into engine media with its options. A single daemon thread runs poll every 500 ms: it copies the
 * state and clock, watches live channels for a frozen picture, and hands errors to reconnect,
 * which reopens the same request after a growing delay until MAX_TRIES is used up. Every delayed
 * open first checks that its request is still current, so a newer play or a stop cancels it;
 * release must be the last call.
 */
package org.jallero.desktop.video

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sun.jna.Pointer
import java.awt.Canvas
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The video screen's player. Plays a link through the VLC engine.
 *
 * The engine draws each frame into memory handed to it by [frames], and the
 * app shows that picture itself, in its own window.
 *
 * The engine's own mouse and keyboard handling is switched off.
 *
 * One channel at a time. Opening a new one stops the last one first.
 */
class VideoPlayer {

    /**
     * The first element of the engine pair supplies every libvlc call, and the second is passed as
     * the instance; a null pair leaves mp null.
     */
    private val engine = Vlc.get()
    /**
     * When mp is null nothing can play: every public method returns early or returns a default,
     * and problem gives the reason.
     */
    private val mp: Pointer? = engine?.let { it.first.libvlc_media_player_new(it.second) }

    /** The widest picture to ask for. */
    @Volatile
    var maxWidth: Int = 1920

    /** Where this player draws its frames. */
    val frames = VideoFrames { maxWidth }

    /**
     * Compose state read by the screen; poll, open, reconnect and stop are the only writers.
     */
    var state by mutableStateOf(PlayState.IDLE); private set
    /** A short note for the operator - a stall, a reconnect, or a trouble. */

    var message by mutableStateOf<String?>(null); private set
    /** 0-150. */
    var volume by mutableStateOf(80); private set
    var muted by mutableStateOf(false); private set
    var positionMs by mutableStateOf(0L); private set
    var lengthMs by mutableStateOf(0L); private set
    /** True once on-demand media has played all the way to its end. */
    var ended by mutableStateOf(false); private set

    /** The preferred audio language, added to every channel opened. Empty
     *  means "no preference". */
    var audioLang: String = ""

    /** Memory - same idea for subtitles. */
    var subLang: String = ""

    /** How far sound is held back from the picture, in milliseconds. Negative
     *  means sound leads. */

    var soundDelayMs by mutableStateOf(0); private set
    /** The picture mode, "fit" by default. */

    var picture by mutableStateOf("fit"); private set

    /** Why this computer can't play video at all, if it can't. */
    val problem: String?
        get() = if (mp == null) Vlc.problem ?: "The video engine couldn't start." else null

    /**
     * Same test as problem, with the opposite answer.
     */
    val ready: Boolean get() = mp != null

    /** What's playing now. */
    private class Req(
        val url: String,
        val live: Boolean,
        val userAgent: String,
        val cacheMs: Int,
        val startMs: Long,
        /** Asked for the link each time it is opened, reconnects included.
         *  If it gives back no link, [url] is used instead. */
        val resolve: ((cached: Boolean) -> String?)? = null,
        val shift: Boolean = false,
    ) {
        /** Set once [resolve] has been asked. Only the first ask is passed
         *  true; every later one is a reconnect. */
        @Volatile
        var asked: Boolean = false

        /** True while a reconnect waits to open this again, so later polls don't count it twice. */
        @Volatile
        var waiting: Boolean = false
    }

    /**
     * current works as an identity token: delayed opens compare it with === so that a request
     * replaced or cleared by stop is never opened.
     */
    private var current: Req? = null
    /**
     * Counts reconnects. play, playResolved, stop and a moving live clock set it back to zero.
     */
    private var tries = 0
    /** When the picture first stopped moving on a live channel. Zero while
     *  the picture is fine. */
    private var stalledSince = 0L
    /**
     * -1 means the first poll after an open always sees a change, so a stall can't start on stale
     * timing.
     */
    private var lastTime = -1L

    /**
     * poll, resolve calls and delayed opens all run on this one thread, so they never overlap each
     * other, though UI calls can run alongside them.
     */
    private val tick = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "flex-video").apply { isDaemon = true }
    }

    companion object {
        /**
         * With four tries the waits are 1500, 3000, 4500 and 6000 ms before giving up.
         */
        const val MAX_TRIES = 4
    }

    init {
        if (mp != null) {
            val (l, _) = engine!!
            // Mouse and keys go to the app, not to the engine.
            l.libvlc_video_set_mouse_input(mp, 0)
            l.libvlc_video_set_key_input(mp, 0)
            // Sends the starting value of volume so the engine and the state field agree.
            l.libvlc_audio_set_volume(mp, volume)
            // The frames go into memory, not onto a window.
            l.libvlc_video_set_format_callbacks(mp, frames.format, frames.cleanup)
            // Only lock and display callbacks are set; unlock and the opaque pointer are null.
            l.libvlc_video_set_callbacks(mp, frames.lockCb, null, frames.display, null)

            // State and clock, read on our own schedule - nothing registered
            // with the player, so nothing to free.
            tick.scheduleWithFixedDelay({
                // An exception escaping a fixed-delay task would cancel every later run, so
                // everything is caught here to keep polling alive.
                try {
                    poll()
                } catch (_: Throwable) {
                }
            }, 500, 500, TimeUnit.MILLISECONDS)
        }
    }

    // --- attaching the surface -------------------------------------------

    /** Nothing to attach to anything - the frames are collected from the
     *  memory the engine was given, not from a window it was told to draw
     *  on. */
    fun attach(c: Canvas) = Unit

    // --- playing ----------------------------------------------------------

    fun play(url: String, live: Boolean, userAgent: String, cacheMs: Int = 1500, startMs: Long = 0) {
        // Unlike playResolved, this opens at once on the caller's thread.
        tries = 0
        message = null
        ended = false
        open(Req(url, live, userAgent, cacheMs, startMs))
    }

    /**
     * Play a link that has to be asked for each time it is opened. The link
     * is asked for just before it opens, on the player's own thread, and
     * asked for again on every reconnect.
     */
    fun playResolved(
        live: Boolean,
        userAgent: String,
        cacheMs: Int = 2000,
        startMs: Long = 0,
        shift: Boolean = false,
        resolve: (cached: Boolean) -> String?,
    ) {
        tries = 0
        message = null
        ended = false
        // The url is empty because resolve supplies it; if resolve returns null, open falls back
        // to this empty string.
        val r = Req("", live, userAgent, cacheMs, startMs, resolve, shift)
        current = r
        state = PlayState.OPENING
        // Stops the old channel now, so it doesn't keep playing while the link is fetched on the
        // tick thread.
        if (mp != null) engine!!.first.libvlc_media_player_stop(mp)
        // If play or stop runs before this task does, current has changed and the task does
        // nothing.
        tick.execute { if (current === r) open(r) }
    }

    /** Open [r] on the engine. */
    private fun open(r: Req) {
        val mp = this.mp
        if (mp == null) {
            message = problem
            return
        }
        val (l, inst) = engine!!
        // Stored here as well because play hands over a fresh Req that was never stored.
        current = r
        l.libvlc_media_player_stop(mp)
        frames.clear()

        val url = if (r.resolve != null) {
            state = PlayState.OPENING
            // Only the first ask for this request is passed true; anything
            // after that is a reconnect.
            val first = !r.asked
            r.asked = true
            try {
                // A null result falls back to r.url.
                r.resolve(first) ?: r.url
            } catch (e: Exception) {
                // A throwing resolver counts as a failed try, so it is retried with the same
                // backoff and limit as a stream error.
                if (current === r) reconnect(r, "The portal didn't give a link for this channel. Trying again…")
                return
            }
        } else r.url
        // Stopped, or asked to play something else, while the link was being
        // fetched - don't play a channel that's already stopped being played.
        if (current !== r) return

        val media = l.libvlc_media_new_location(inst, url)
        // No reconnect is scheduled for an address the engine can't parse.
        if (media == null) {
            message = "This channel's address can't be opened."
            return
        }
        l.libvlc_media_add_option(media, ":http-user-agent=${r.userAgent}")
        l.libvlc_media_add_option(media, ":network-caching=${r.cacheMs}")
        l.libvlc_media_add_option(media, ":http-reconnect")
        // The option takes seconds: startMs 90500 becomes ":start-time=90.5".
        if (r.startMs > 0L) l.libvlc_media_add_option(media, ":start-time=${r.startMs / 1000.0}")
        // The preferred audio/subtitle languages, as options on the media.
        if (audioLang.isNotEmpty()) l.libvlc_media_add_option(media, ":audio-language=$audioLang")
        if (subLang.isNotEmpty()) l.libvlc_media_add_option(media, ":sub-language=$subLang")
        l.libvlc_media_player_set_media(mp, media)
        l.libvlc_media_release(media) // the player holds its own reference

        l.libvlc_media_player_play(mp)
        applyPicture()
        // The engine takes microseconds: 250 ms is sent as 250000. It is sent again after each
        // open.
        if (soundDelayMs != 0) l.libvlc_audio_set_delay(mp, soundDelayMs * 1000L)
        // Stall tracking starts over for each open, reconnects included.
        stalledSince = 0
        lastTime = -1
        state = PlayState.OPENING
    }

    fun stop() {
        current = null
        tries = 0
        message = null
        if (mp != null) engine!!.first.libvlc_media_player_stop(mp)
        frames.clear()
        state = PlayState.STOPPED
    }

    fun togglePause() {
        val mp = mp ?: return
        // Live channels can be paused only when shift was requested.
        if (current?.live == true && current?.shift != true) return
        // Sends 1 to pause while playing and 0 to resume otherwise, going by the state from the
        // last poll, which can be up to 500 ms old.
        engine!!.first.libvlc_media_player_set_pause(mp, if (state == PlayState.PLAYING) 1 else 0)
    }

    /** Move by [ms] on on-demand media; live channels are left alone. */
    fun seekBy(ms: Long) {
        val mp = mp ?: return
        // Unlike seekTo, this still acts when nothing is current. At 3000 ms, seekBy(-10000) lands
        // on 0.
        if (current?.live == true) return
        val l = engine!!.first
        val now = l.libvlc_media_player_get_time(mp)
        l.libvlc_media_player_set_time(mp, (now + ms).coerceAtLeast(0))
    }

    /** Jump to [ms] on on-demand media; does nothing when nothing is playing
     *  or the channel is live. */
    fun seekTo(ms: Long) {
        val mp = mp ?: return
        // `!= false` also returns when current is null.
        if (current?.live != false) return
        engine!!.first.libvlc_media_player_set_time(mp, ms.coerceAtLeast(0))
        // Updated at once so the slider doesn't jump back before the next poll.
        positionMs = ms.coerceAtLeast(0)
    }

    /** True only for on-demand media - a movie or an episode, not a live
     *  channel at all. */
    val onDemand: Boolean get() = current?.let { !it.live } == true

    // --- tracks -----------------------------------------------------------

    private fun tracks(list: Pointer?): List<Track> {
        val (l, _) = engine ?: return emptyList()
        if (list == null) return emptyList()
        val out = mutableListOf<Track>()
        var p = list
        // A bound, in case a damaged list never ends.
        while (p != null && out.size < 64) {
            val d = TrackDesc(p)
            // A track with no name is shown as "Track " followed by its id.
            out += Track(d.i_id, d.psz_name ?: "Track ${d.i_id}")
            p = d.p_next
        }
        // Each name has already been copied into a Kotlin string, so no Track keeps a pointer into
        // the freed list.
        l.libvlc_track_description_list_release(list)
        return out
    }

    /**
     * Entries with negative ids are left out of the audio list.
     */
    fun audioTracks(): List<Track> = (mp?.let { tracks(engine!!.first.libvlc_audio_get_track_description(it)) } ?: emptyList())
        .filter { it.id >= 0 }

    /**
     * -1 when there is no player.
     */
    fun audioTrack(): Int = mp?.let { engine!!.first.libvlc_audio_get_track(it) } ?: -1
    fun setAudioTrack(id: Int) {
        mp?.let { engine!!.first.libvlc_audio_set_track(it, id) }
    }

    fun subtitleTracks(): List<Track> =
        (mp?.let { tracks(engine!!.first.libvlc_video_get_spu_description(it)) } ?: emptyList())
            .map { if (it.id < 0) it.copy(name = "Off") else it }

    fun subtitleTrack(): Int = mp?.let { engine!!.first.libvlc_video_get_spu(it) } ?: -1
    fun setSubtitleTrack(id: Int) {
        mp?.let { engine!!.first.libvlc_video_set_spu(it, id) }
    }

    fun addSubtitleFile(f: File): Boolean =
        mp?.let { engine!!.first.libvlc_media_player_add_slave(it, 0, f.toURI().toASCIIString().replace("file:/", "file:///"), true) == 0 } ?: false

    fun setSoundDelay(ms: Int) {
        // Clamped to ±5 s: -8000 becomes -5000.
        soundDelayMs = ms.coerceIn(-5000, 5000)
        mp?.let { engine!!.first.libvlc_audio_set_delay(it, soundDelayMs * 1000L) }
    }

    fun setPictureMode(mode: String) {
        picture = mode; applyPicture()
    }

    private fun applyPicture() {}

    // --- sound -------------------------------------------------------------

    fun changeVolume(v: Int) {
        // Clamped to 0-150: 200 becomes 150.
        volume = v.coerceIn(0, 150)
        mp?.let { engine!!.first.libvlc_audio_set_volume(it, volume) }
    }

    fun toggleMute() {
        // The flag flips first, and the engine is then told its new value.
        muted = !muted
        mp?.let { engine!!.first.libvlc_audio_set_mute(it, if (muted) 1 else 0) }
    }

    // --- state, position, and the reconnect --------------------------------

    private fun poll() {
        val mp = mp ?: return
        val (l, _) = engine!!
        val st = PlayState.of(l.libvlc_media_player_get_state(mp))
        val r = current
        // On a live channel a clock that stops moving while the engine still
        // says "playing" counts as a freeze.
        val pos = l.libvlc_media_player_get_time(mp)
        // Only the displayed position is floored at zero; pos keeps its raw value for the stall
        // check.
        positionMs = pos.coerceAtLeast(0)
        lengthMs = l.libvlc_media_player_get_length(mp).coerceAtLeast(0)
        if (r != null && st == PlayState.PLAYING) {
            if (r.live) {
                // A negative clock counts as moving, so a missing clock never starts a freeze. A
                // moving clock also gives the channel its full retry budget back.
                if (pos != lastTime || pos < 0L) {
                    stalledSince = 0; tries = 0; message = null
                } else if (stalledSince == 0L) {
                    stalledSince = System.currentTimeMillis()
                }
                lastTime = pos
                // A live channel standing still is a live channel that stopped.
                if (stalledSince > 0 && System.currentTimeMillis() - stalledSince > 10_000L) {
                    reconnect(r, "The picture froze. Reconnecting…")
                    return
                }
            } else {
                message = null
            }
        }
        // Keep the computer awake while the picture plays.
        if (st == PlayState.PLAYING) KeepAwake.ping()
        // ended is set only here and cleared only by play and playResolved.
        if (r != null && !r.live && st == PlayState.ENDED) ended = true
        // An error, or a live channel ending, starts a reconnect.
        if (r != null && (st == PlayState.ERROR || (st == PlayState.ENDED && r.live))) {
            reconnect(
                r,
                if (st == PlayState.ERROR) "The provider didn't send this channel. Trying again…"
                else "The stream stopped. Reconnecting…",
            )
            return
        }
        // Skipped when a reconnect started, so state stays BUFFERING rather than ERROR or ENDED.
        state = st
    }

    private fun reconnect(r: Req, words: String) {
        if (r.waiting) return
        // When giving up, current is cleared so that any open still scheduled does nothing.
        if (tries >= MAX_TRIES) {
            state = PlayState.ERROR
            message = "This channel isn't playing right now. The provider may be busy, or this channel may be off the air. Try again in a moment."
            current = null
            if (mp != null) engine!!.first.libvlc_media_player_stop(mp)
            return
        }
        tries++
        message = words
        state = PlayState.BUFFERING
        // The wait grows with each try: 1500 ms times tries, capped at 6000 ms.
        r.waiting = true
        tick.schedule({ r.waiting = false; if (current === r) open(r) }, (1500L * tries).coerceAtMost(6_000L), TimeUnit.MILLISECONDS)
    }

    fun release() {
        // Stops later polls and reopens, and waits for one already running, before the player is
        // stopped and released.
        tick.shutdownNow()
        tick.awaitTermination(10, TimeUnit.SECONDS)
        if (mp != null) {
            val (l, _) = engine!!
            l.libvlc_media_player_stop(mp)
            l.libvlc_media_player_release(mp)
        }
        frames.close()
    }
}
