/*
 * Holds the desktop app's state for the open provider and drives playlist and TV guide syncs
 * without blocking the UI. Downloads run on an IO scope and UI-facing steps switch to a Main
 * scope; each scope has a supervisor job, so one failed launch does not cancel the others. An
 * update syncs the playlist, saves its time zone and guide address, and then refreshes the guide.
 * The guide refresh tries each guide link in turn, repaints, and may run the fill job. Removing a
 * provider stops playback first, then opens the next provider or the add-playlist flow.
 */
package org.jallero.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jallero.desktop.data.DesktopStore
import org.jallero.desktop.guide.GuideFillJob
import org.jallero.player.catalog.EpgSync
import org.jallero.player.catalog.Provider
import org.jallero.player.catalog.Sync
import org.jallero.player.catalog.SyncError

class AppModel {

    val store: DesktopStore = DesktopStore()
    /**
     * With a supervisor job, a failing sync or fill does not cancel sibling coroutines or the
     * scope itself.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val ui = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The fill job shares the store and the IO scope, and its callback repaints through
     * guideChanged after it changes guide data.
     */
    private val fill = GuideFillJob(store, io) { guideChanged() }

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
            setChannels(emptyList())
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
                val r = Sync(onProgress = { msg -> busy = msg })
                    .run(p.source, store.sink(p.id), store.vodSink(p.id))
                store.setSynced(p.id, r.tz, guideUrlOf(p.source, r.epgUrl))
                reloadProviders()
                // syncOnMain changes UI state, so it runs on the Main dispatcher.
                withContext(Dispatchers.Main) { syncOnMain(p) }
                notice = "Playlist updated: ${"%,d".format(r.live)} channels in ${r.groups} groups."
                withContext(Dispatchers.Main) { refreshUi() }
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
                    EpgSync(onProgress = { }).run(url, store.channels(p.id), store.epgSink(p.id))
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
                if (pr != null) io.launch { org.jallero.player.play.PlayEngine.updateNowPlaying(pr, pl) }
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

    companion object {
        /// The user-agent header for outgoing requests.
        fun getUSER_AGENT(): String = USER_AGENT
    }
}
