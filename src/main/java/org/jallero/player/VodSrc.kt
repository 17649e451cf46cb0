/*
 * Routes VOD requests by provider source type. Xtream builds urls and fetches info by id. Portal
 * works only while PortalVod.ENABLED and registers the provider link before use. M3u returns
 * stored urls and has no info. The info calls do network or store work on a worker thread.
 */
package org.jallero.player

import androidx.annotation.WorkerThread
import org.jallero.player.catalog.Episode
import org.jallero.player.catalog.Movie
import org.jallero.player.catalog.MovieInfo
import org.jallero.player.catalog.PortalLinks
import org.jallero.player.catalog.PortalVod
import org.jallero.player.catalog.Provider
import org.jallero.player.catalog.SeriesInfo
import org.jallero.player.catalog.Source
import org.jallero.player.catalog.Stalker
import org.jallero.player.catalog.Store
import org.jallero.player.catalog.Vod
import org.jallero.player.catalog.VodSync

object VodSrc {
    /**
     * Xtream always qualifies, Portal only while portal VOD is enabled, and M3u never does.
     */
    fun downloads(p: Provider): Boolean = p.source is Source.Xtream ||
        (p.source is Source.Portal && PortalVod.ENABLED)
    fun hasSeries(p: Provider): Boolean = downloads(p)
    fun movieUrl(p: Provider, m: Movie, ext: String): String {
        val s = p.source
        return when (s) {
            is Source.Xtream -> Vod.movieUrl(s, m.id, ext)
            is Source.Portal -> {
                // An empty stored url or disabled portal VOD yields an empty string rather than
                // null; otherwise the link is registered before the vod uri is built.
                if (m.url.isEmpty() || !PortalVod.ENABLED) ""
                else { PortalLinks.knowIfNew(p.id, s); Stalker.vodUri(p.id, m.url) }
            }
            is Source.M3u -> m.url
        }
    }
    fun episodeUrl(p: Provider, e: Episode): String {
        val s = p.source
        return when (s) {
            is Source.Xtream -> Vod.episodeUrl(s, e.id, e.ext)
            is Source.Portal -> {
                if (!PortalVod.ENABLED) ""
                else { PortalLinks.knowIfNew(p.id, s); e.url }
            }
            is Source.M3u -> e.url
        }
    }

    // Only Xtream sources can build an episode url from its id.
    fun episodeUrlById(p: Provider, id: String, ext: String): String? =
        (p.source as? Source.Xtream)?.let { Vod.episodeUrl(it, id, ext) }

    /**
     * For Portal, an empty MovieInfo from PortalVod falls back to PortalBrowse, then to an empty
     * MovieInfo; the result is null only when portal VOD is off or the source is M3u.
     */
    @WorkerThread
    fun movieInfo(p: Provider, id: String): MovieInfo? = when (val s = p.source) {
        is Source.Xtream -> VodSync().movieInfo(s, id)
        is Source.Portal ->
            if (PortalVod.ENABLED) PortalVod.movieInfo(p.id, id)
                .takeIf { it != MovieInfo() } ?: PortalBrowse.infoOf(p.id, id) ?: MovieInfo()
            else null
        is Source.M3u -> null
    }

    @WorkerThread
    fun seriesInfo(store: Store, p: Provider, id: String, background: Boolean = false): SeriesInfo? = when (val s = p.source) {
        is Source.Xtream -> VodSync().seriesInfo(s, id)
        is Source.Portal -> {
            // The result is null when the show is missing from the store, no session is obtained,
            // or PortalVod.seriesInfo throws.
            if (!PortalVod.ENABLED) null
            else store.show(p.id, id)?.let { show ->
                val t0 = System.currentTimeMillis()
                // Only foreground opens record the opening time; the session mode below is s for
                // background and u otherwise.
                if (!background) PortalLinks.openingAt = t0
                PortalLinks.vodSession(p.id, s, if (background) "s" else "u")?.let { st ->
                    runCatching { PortalVod.seriesInfo(st, p.id, show, t0, !background) }.getOrNull()
                }
            }
        }
        is Source.M3u -> null
    }
}
