/*
 * Adds and opens playlist providers. addPlaylist checks the login first, trying candidate base
 * addresses for Xtream or normalizing the address and MAC for a portal. It then saves the provider
 * and syncs its channels into the store's live and on-demand sinks. If the sync fails it removes
 * the saved provider and forgets any portal links and login. On success it reloads the providers,
 * opens the new one on the main dispatcher and refreshes its guide. open loads the provider's
 * state from the store, may replay the last channel after a pause, resets the VOD library and
 * schedules guide work on the io scope.
 */
package org.jallero.desktop

import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jallero.desktop.data.DesktopStore
import org.jallero.desktop.guide.GuideFillJob
import org.jallero.desktop.vod.VodModel
import org.jallero.player.LoginNet
import org.jallero.player.LoginTry
import org.jallero.player.catalog.PortalAuth
import org.jallero.player.catalog.PortalLinks
import org.jallero.player.catalog.Provider
import org.jallero.player.catalog.Source
import org.jallero.player.catalog.Stalker
import org.jallero.player.catalog.Sync
import org.jallero.player.catalog.SyncError
import org.jallero.player.catalog.Xtream

class AppModel(
    val store: DesktopStore,
    private val io: CoroutineScope,
    internal val ui: CoroutineScope,
    private val fill: GuideFillJob,
    private val vod: VodModel,
    private val prefs: Prefs,
) {
    /**
     * Add a playlist: check the login, save it, download its channels and open it.
     * A playlist whose channel list can't be downloaded is removed again.
     * Returns an error message, or null on success.
     */
    suspend fun addPlaylist(name: String, src: Source): String? = withContext(Dispatchers.IO) {
        // This is set before the try, so every early return and every thrown error passes through
        // the finally block that clears it.
        setBusy("Checking your login…")
        try {
            // Check the login before anything is saved, then use the resolved source.
            var use = src
            // Sync reports its progress through the busy text.
            val sync = Sync(onStatus = { setBusy(it) })
            if (src is Source.Xtream) {
                // The same budget instance is passed to every fetch across all candidate bases.
                val budget = LoginNet.Budget()
                val cands = LoginTry.candidates(src.base, httpsPreferred = true)
                // If no candidates come from the entered base, the base itself is tried as given.
                val bases = cands.ifEmpty { listOf(src.base) }
                val found = LoginTry.run(bases, src.user, src.pass, httpsPreferred = true) { base ->
                    sync.loginAnswer(base) { u -> LoginNet.fetch(u, budget) }
                }
                // A failed login returns its message before anything is written to the store.
                if (!found.ok) return@withContext found.message
                // From here on the resolved source, not the entered one, is saved and synced.
                use = found.src
            }
            if (src is Source.Portal) {
                // A malformed MAC, or a base that normalizeBase rejects by throwing, gives null
                // and the format hint.
                val portal = portalOf(src)
                    ?: return@withContext "Check the portal address and the MAC address " +
                        "(12 letters and digits, like 00:1A:79:12:34:56)."
                use = portal
            }
            // A blank name falls back to the host part of the resolved address.
            val pname = name.ifBlank { defaultName(use) }
            // Save the playlist, then fetch its channels; a failed download removes it again.
            val pid = store.addProvider(pname, use)
            // The provider is saved before syncing because the sinks are keyed by its id, so both
            // failure paths undo the portal links and the provider row.
            try {
                setBusy("Downloading channels…")
                // Channels go to the live store, on-demand items to the VOD store.
                val res = sync.run(use, store.sink(pid), store.vodSink(pid))
                store.setSynced(pid, res.tz, guideUrlOf(use, res.epgUrl))
                // Remember the portal's links for this provider.
                (use as? Source.Portal)?.let { PortalLinks.know(pid, it) }
            } catch (e: SyncError) {
                dropPortal(pid, use)
                store.removeProvider(pid)
                return@withContext e.message
            } catch (e: Exception) {
                dropPortal(pid, use)
                store.removeProvider(pid)
                return@withContext "The channel list couldn't be downloaded. " +
                    "Check your internet and try again."
            }
            reloadProviders()
            val added = providers.firstOrNull { it.id == pid }
                ?: return@withContext "The playlist couldn't be saved."
            // open runs on the main dispatcher; the guide refresh after it continues in the IO
            // context.
            withContext(Dispatchers.Main) { open(added) }
            refreshGuide(added)
            null
        } finally {
            setBusy(null)
        }
    }

    /** The MAC portal with its base normalized and MAC validated, or null. */
    private fun portalOf(src: Source.Portal): Source.Portal? {
        // A null from normalizeMac stops here, before the base is normalized.
        val mac = Stalker.normalizeMac(src.mac) ?: return null
        // runCatching turns any exception from normalizeBase into null.
        return runCatching { src.copy(base = Stalker.normalizeBase(src.base), mac = mac) }
            .getOrNull()
    }

    /** Forget a portal provider's links and its login. */
    private fun dropPortal(pid: Long, src: Source) {
        // Only portal sources have links and a login to forget; other sources are left alone.
        if (src is Source.Portal) {
            PortalLinks.forget(pid)
            PortalAuth.forget(src)
        }
    }

    /**
     * The guide address to remember for a playlist: Xtream's own, the one read
     * from an M3U list, and none for a portal.
     */
    private fun guideUrlOf(src: Source, fromList: String?): String = when (src) {
        is Source.Xtream -> Xtream.guideUrl(src)
        is Source.M3u -> fromList ?: ""
        is Source.Portal -> ""
    }

    private fun defaultName(src: Source): String {
        val host = runCatching {
            when (src) {
                is Source.Xtream -> URL(src.base).host
                is Source.M3u -> URL(src.url).host
                is Source.Portal -> URL(src.base).host
            }
        }.getOrNull()
        // A URL that fails to parse or has an empty host falls back to the fixed name.
        return host?.takeIf { it.isNotBlank() } ?: "My playlist"
    }

    // ---- Open a provider ----

    fun open(p: Provider) {
        // Close any open multiview first.
        mv?.let { it.closeAll(); mv = null }
        current = p
        line = store.line(p.id)
        applyPlayerPrefs()
        // Remember a portal's links for this provider.
        (p.source as? Source.Portal)?.let { PortalLinks.know(p.id, it) }
        groups = store.groups(p.id)
        favs = store.favIds(p.id)
        // Which programmes have a reminder.
        remindKeys = store.remindKeys(p.id)
        // The locked channels, the hidden ones, and the saved order of the list.
        loadMarks()
        // Marks and orders are loaded before the first list is shown.
        loadOrders()
        showList(if (favs.isNotEmpty()) "\u0000fav" else "\u0000all")
        // With the start-last preference, open the last channel watched, but only
        // if nothing else is already playing and the channel isn't locked or hidden.
        if (prefs.startLast && playing == null) {
            // Only the single most recent entry is fetched.
            val last = store.recent(p.id, 1).firstOrNull()
            if (last != null && !isLocked(last) && !isHidden(last)) {
                ui.launch {
                    // After the 400 ms pause, playing is checked again so a channel started in the
                    // meantime is not replaced.
                    delay(400)
                    if (playing == null) play(last)
                }
            }
        }
        // Reset the on-demand library for this playlist, re-show a VOD section if
        // one is open, and refresh it.
        vod.leave()
        vod.reset()
        if (section != "live") vod.show(section)
        vod.refresh()
        // Refresh a guide older than 12 hours in the background, else run a due fill.
        val stale = System.currentTimeMillis() - p.epgAt > 12 * 60 * 60 * 1000L
        // Both jobs are launched on the io scope, so open returns without waiting for them.
        if (stale) io.launch { refreshGuide(p) }
        else if (fill.due(p)) io.launch { runFill(p) }
    }

}
