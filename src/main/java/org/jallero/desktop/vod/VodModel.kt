/*
 * Drives the Movies & Series screen through Compose state. A list key chooses which cached titles
 * the store returns, and opening a title fetches provider details and an optional TMDb match.
 * Playback hands a URL to the shared video player, while a one-second job saves resume points and
 * notices the end. Background work runs on io and every state write moves back to
 * Dispatchers.Main. Checks such as list == key and open == t there drop results that arrive after
 * the user has moved on. Portal sources fill their lanes page by page through PortalVodPc, while
 * Xtream sources download the whole catalogue at once.
 */
package org.jallero.desktop.vod

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jallero.desktop.data.DesktopStore
import org.jallero.desktop.video.VideoPlayer
import org.jallero.player.AppSettings
import org.jallero.player.VodSrc
import org.jallero.player.catalog.Episode
import org.jallero.player.catalog.Group
import org.jallero.player.catalog.Movie
import org.jallero.player.catalog.MovieInfo
import org.jallero.player.catalog.PortalLinks
import org.jallero.player.catalog.Provider
import org.jallero.player.catalog.SeriesInfo
import org.jallero.player.catalog.SyncError
import org.jallero.player.catalog.Show
import org.jallero.player.catalog.Source
import org.jallero.player.catalog.Stalker
import org.jallero.player.catalog.Subs
import org.jallero.player.catalog.Tmdb
import org.jallero.player.catalog.TmdbEpisodes
import org.jallero.player.catalog.TmdbInfo
import org.jallero.player.catalog.VodSync

/**
 * Movies & Series: lists the cached catalogue, opens a title's details and
 * plays movies and episodes, keeping resume points and watched marks.
 */
class VodModel(
    private val store: DesktopStore,
    private val video: VideoPlayer,
    private val io: CoroutineScope,
    private val ui: CoroutineScope,
    private val provider: () -> Provider?,
    private val say: (String) -> Unit,
    /** Called before a title starts, to leave live playback. */
    private val leaveLive: () -> Unit,
    private val userAgent: String,
) {
    /**
     * The provider's source when it is a portal, else null; titlesOf uses it to choose
     * newest-first order for the All list.
     */
    private fun portal(): Source.Portal? = provider()?.source as? Source.Portal

    /**
     * "m" for movies or "s" for series; it selects which store tables reload and titlesOf read,
     * and which resume keys the continue shelf keeps.
     */
    var kind by mutableStateOf("m"); private set
    /**
     * Groups of the current kind, each paired with the Int that store.vodGroups returns; tmdbFor
     * also looks up a title's group name here.
     */
    var groups by mutableStateOf<List<Pair<Group, Int>>>(emptyList()); private set
    var list by mutableStateOf("\u0000all"); private set
    var titles by mutableStateOf<List<Title>>(emptyList()); private set
    var query by mutableStateOf("")
    /**
     * Resume rows of the current kind only: "m:" keys while showing movies, "e:" keys while
     * showing series.
     */
    var continueRows by mutableStateOf<List<DesktopStore.ResumeRow>>(emptyList()); private set
    var favs by mutableStateOf<Set<String>>(emptySet()); private set
    var watched by mutableStateOf<Set<String>>(emptySet()); private set
    /**
     * Non-null while a download or portal page runs, holding its progress message; refresh,
     * refreshPortal and more return early while it is set, so only one of them runs at a time.
     */
    var loading by mutableStateOf<String?>(null); private set
    var counts by mutableStateOf(0 to 0); private set // movies, series
    /**
     * True only when a portal lane reports further pages; pick and more set it after their load
     * finishes.
     */
    var canMore by mutableStateOf(false); private set

    /** Open title and its lazily fetched details. */
    var open by mutableStateOf<Title?>(null)
        private set
    /**
     * Seeded by openTitle from the title's own poster, plot, genre and rating, before any fetch.
     */
    var facts by mutableStateOf<Tmdb.Facts?>(null)
        private set
    var info by mutableStateOf<MovieInfo?>(null); private set
    var series by mutableStateOf<SeriesInfo?>(null); private set
    /**
     * The shown season number; openTitle sets it to the first season of the fetched series, or 0
     * when there is none.
     */
    var season by mutableStateOf(0); private set
    /**
     * True from openTitle until the details of that same title are published.
     */
    var detailsBusy by mutableStateOf(false); private set
    /**
     * Resume rows of the open title keyed "m:<id>", or of every episode of the open series keyed
     * "e:<id>".
     */
    var resumeOf by mutableStateOf<Map<String, DesktopStore.ResumeRow>>(emptyMap()); private set

    /**
     * TMDb match of the open title, read by fillSeason and subsWant; it is plain state, not
     * Compose state.
     */
    private var matched: TmdbInfo? = null

    // ---- Now playing (VOD) ----

    var now by mutableStateOf<VodNow?>(null)
        private set
    /**
     * Set by the countdown in finished to (index in now.episodes, seconds left), going from 8 down
     * to 1; null when no countdown runs.
     */
    var upNext by mutableStateOf<Pair<Int, Int>?>(null) // next index, seconds
        private set

    /**
     * The loop started by start that polls the player; stop, leave and each new start cancel it.
     */
    private var saver: Job? = null
    private var nextJob: Job? = null

    /**
     * Clears the query, titles, groups and details before reloading, so lists of the previous kind
     * never show under the new one.
     */
    fun show(kind: String) {
        this.kind = kind
        query = ""
        titles = emptyList()
        groups = emptyList()
        closeDetails()
        reload(pickDefault = true)
    }

    /** Reloads the cached tables; with [pickDefault] shows the continue shelf
     *  or the whole catalogue. */
    fun reload(pickDefault: Boolean = false) {
        val p = provider() ?: return
        io.launch {
            // The third argument is true only for portal providers.
            val g = store.vodGroups(p.id, kind, p.source is Source.Portal)
            val f = store.vodFavIds(p.id, kind)
            val w = store.watchedKeys(p.id)
            // A movie row such as "m:7" shows only while kind is "m", and an episode row such as
            // "e:42" only while kind is "s".
            val cw = store.continueList(p.id).filter {
                (it.key.startsWith("m:") && kind == "m") || (it.key.startsWith("e:") && kind == "s")
            }
            // Both counts are read whatever the current kind is.
            val c = store.vodCount(p.id, "m") to store.vodCount(p.id, "s")
            withContext(Dispatchers.Main) { reloadGroups(g, f, w, cw, c, pickDefault) }
        }
    }

    private fun reloadGroups(g: List<Pair<Group, Int>>, f: Set<String>, w: Set<String>, cw: List<DesktopStore.ResumeRow>, c: Pair<Int, Int>, pickDefault: Boolean) {
        groups = g; favs = f; watched = w; continueRows = cw; counts = c
        // Land on Continue if anything is in progress, else favourites, else all.
        val key = if (pickDefault) when { cw.isNotEmpty() -> "\u0000continue"; f.isNotEmpty() -> "\u0000fav"; else -> "\u0000all" } else list
        // When pickDefault is false, the current list key is picked again, so the selection survives
        // the reload.
        pick(key)
    }

    /**
     * Sets list at once so the choice shows immediately, and clears canMore until the load reports
     * whether the lane has more pages.
     */
    fun pick(key: String) {
        val p = provider() ?: return
        list = key
        canMore = false
        io.launch {
            val t = titlesOf(p.id, key)
            val portalSrc = p.source as? Source.Portal
            val lane = laneOf(key)
            // Only a portal lane can have more pages; the continue and favourite lists have no
            // lane.
            val more = portalSrc != null && lane != null && PortalVodPc.moreTo(p.id, kind, lane)
            // The list == key check keeps a slower earlier pick from overwriting the titles of a
            // newer one.
            withContext(Dispatchers.Main) { applyPick(key, t, more) }
        }
    }

    /** Apply a load result, but only if the list it was fetched for is still selected (a stale
     *  result would otherwise overwrite titles); an empty page with more pending reads on. */
    private fun applyPick(key: String, shown: List<Title>, more: Boolean) {
        if (list == key) { titles = shown; canMore = more; if (more && shown.isEmpty()) more() }
    }

    /** The portal lane behind a list key; none for the continue and favourite lists. */
    private fun laneOf(key: String): String? = when (key) {
        "\u0000continue" -> null
        "\u0000all" -> ""
        "\u0000fav" -> null
        else -> key
    }

    /** Loads the next page of a portal lane. */
    fun more() {
        // Works only for a portal provider and a list with a lane, and returns while another load
        // holds loading.
        val p = provider() ?: return
        val portalSrc = p.source as? Source.Portal ?: return
        val key = list
        val lane = laneOf(key) ?: return
        if (loading != null) return
        loading = "Reading more from the portal…"
        io.launch {
            // The page is written into the store, then the titles, the more flag and the groups
            // are all read back from the store.
            val n = PortalVodPc.page(store, p.id, portalSrc, kind, lane)
            val t = titlesOf(p.id, key)
            val more = PortalVodPc.moreTo(p.id, kind, lane)
            val g = store.vodGroups(p.id, kind, true)
            withContext(Dispatchers.Main) { applyMore(n, key, p, t, more, g) }
        }
    }

    /* Applies a "load more" result. n<0 means the portal didn't answer; the
     * user is told why. The list is applied only while the user is still on
     * the same list key and the same provider. */
    private fun applyMore(n: Int, key: String, p: Provider, t: List<Title>, more: Boolean, g: List<Pair<Group, Int>>) {
        loading = null
        // Any lastNo other than "hour" or "paused" gets the generic message.
        if (n < 0) say(
            when (PortalVodPc.lastNo) {
                "hour" -> "The portal has been asked a lot this hour. More titles in a little while."
                "paused" -> "The portal didn't answer as expected. Movies will try again later."
                else     -> "The portal didn't let the list open right now. Try again in a little while."
            }
        )
        // On failure canMore stays false whatever more says, e.g. n=-1, more=true gives false.
        if (list == key && provider()?.id == p.id) { titles = t; canMore = more && n >= 0; groups = g }
    }

    /**
     * Runs on io and maps a list key to store rows. The continue key yields no titles, because
     * that shelf's rows live in continueRows.
     */
    private fun titlesOf(pid: Long, key: String): List<Title> = when (key) {
        "\u0000continue" -> emptyList()
        "\u0000fav" -> if (kind == "m") store.favMovies(pid).map(::titleOf)
            else store.favShows(pid).map(::titleOf)
        // A portal's "All" lists the newest movies first.
        "\u0000all" -> if (kind == "m")
            (if (portal() != null) store.moviesNewest(pid) else store.movies(pid)).map(::titleOf)
            else store.seriesList(pid).map(::titleOf)
        else -> if (kind == "m") store.movies(pid, key).map(::titleOf)
            else store.seriesList(pid, key).map(::titleOf)
    }

    /**
     * The titles to show for the current query; a portal is searched first
     * when the query has three or more characters.
     */
    suspend fun visible(): List<Title> {
        // An empty query returns the loaded list as it is. For a portal and a query of at least
        // three characters, PortalVodPc.page is first called with an empty lane and the query, and
        // its result is ignored. The answer comes from the store's search of the current kind.
        val p = provider() ?: return emptyList()
        val q = query.trim()
        if (q.isEmpty()) return titles
        val portalSrc = p.source as? Source.Portal
        if (portalSrc != null && q.length >= 3)
            withContext(Dispatchers.IO) { PortalVodPc.page(store, p.id, portalSrc, kind, "", q) }
        return withContext(Dispatchers.IO) { visibleTitles(p, q) }
    }

    /** Search results of the current kind ("m" = movies, otherwise shows) for [provider] and [query],
     *  turned into titles. */
    private fun visibleTitles(provider: Provider, query: String): List<Title> =
        if (kind == "m") store.searchMovies(provider.id, query).map { titleOf(it) }
        else store.searchShows(provider.id, query).map { titleOf(it) }

    /**
     * Sets the movie field and leaves show null; openTitle branches on whether movie is set.
     */
    fun titleOf(m: Movie) = Title("m", m.id, m.name, m.icon, m.year, m.rating, m.group, m)
    /**
     * Sets only show, so a series Title has a null movie.
     */
    fun titleOf(s: Show) = Title("s", s.id, s.name, s.cover, s.year, s.rating, s.group, show = s)

    /** Downloads the provider's catalogue when it is over a day old or
     *  [force] is set. */
    fun refresh(force: Boolean = false) {
        // Portal providers go to refreshPortal; other non-Xtream sources do nothing.
        val p = provider() ?: return
        val portalSrc = p.source as? Source.Portal
        if (portalSrc != null) {
            refreshPortal(p, portalSrc, force)
            return
        }
        val src = p.source as? Source.Xtream ?: return
        // Skips unless forced or at least 24 × 3,600,000 = 86,400,000 ms have passed since
        // store.vodAt.
        if (!force && System.currentTimeMillis() - store.vodAt(p.id) < 24 * 3_600_000L) return
        if (loading != null) return
        loading = "Downloading movies and series…"
        io.launch { refreshStream(src, p, force) }
    }

    /**
     * The Xtream refresh: re-reads the movies and series into the store, showing its progress in
     * `loading`. A manual refresh ([force]) is told how it went, a failure always; afterwards the
     * lists are reloaded if the same provider is still selected.
     */
    private suspend fun refreshStream(src: Source.Xtream, p: Provider, force: Boolean) {
        // runCatching turns any exception from the sync into a failure result, so the main-thread
        // block below still runs and clears loading.
        val r = runCatching { VodSync(progress = { loading = it }).run(src, store.vodSink(p.id)) }
        withContext(Dispatchers.Main) {
            loading = null
            r.onSuccess { res ->
                if (force) {
                    // %,d adds the default locale's grouping separators, e.g. 12345 becomes "12,345"
                    // in an English locale.
                    val m = String.format("%,d", res.movies); val sh = String.format("%,d", res.shows)
                    say("Movies and series updated: $m movies, $sh series.")
                }
            }.onFailure { e ->
                say((e as? SyncError)?.message ?: "The movie list couldn't be updated. The saved one was kept.")
            }
            // The user may switch providers during a long sync, so the ids are compared before
            // reloading. A default list is picked only when still on All with no groups, such as
            // the first fill of an empty catalogue; otherwise the user's current list is kept.
            if (provider()?.id == p.id) reload(pickDefault = list == "\u0000all" && groups.isEmpty())
        }
    }

    /**
     * Same one-day gate and loading guard as refresh, but it reads only the portal's groups;
     * titles come later, page by page.
     */
    private fun refreshPortal(p: Provider, src: Source.Portal, force: Boolean) {
        if (!force && System.currentTimeMillis() - store.vodAt(p.id) < 24 * 3_600_000L) return
        if (loading != null) return
        loading = "Reading the portal's movie groups…"
        io.launch {
            val ok = runCatching { PortalVodPc.refresh(store, p.id, src) }.getOrDefault(false)
            withContext(Dispatchers.Main) {
                loading = null
                reload(pickDefault = list == "\u0000all" && groups.isEmpty())
                if (!ok) say("Your movie service didn't answer — try again in a moment.")
            }
        }
    }

    /**
     * favs holds ids of the current kind only. The store write runs on the calling thread, then
     * favs is read back, and the favourite list is re-picked so an unstarred title leaves it at
     * once.
     */
    fun toggleFav(t: Title) {
        val p = provider() ?: return
        val on = !favs.contains(t.id)
        store.setVodFav(p.id, t.kind, t.id, on)
        favs = store.vodFavIds(p.id, kind)
        if (list == "\u0000fav") pick("\u0000fav")
    }

    // ---- Details ----

    fun openTitle(t: Title) {
        // Clears all detail state first, so nothing from the previous title shows while the new
        // one loads.
        val p = provider() ?: return
        open = t; info = null; series = null; season = 0; matched = null
        detailsBusy = true
        // Movie titles have no show, so their plot and genre start empty.
        facts = Tmdb.Facts(t.poster, plot = t.show?.plot ?: "", genre = t.show?.genre ?: "", rating = t.rating)
        io.launch { openTitle(p, t) }
    }

    /** Load the detail view: provider info first, then TMDB details and resume state. */
    private suspend fun openTitle(provider: Provider, title: Title) {
        if (title.kind == "m") {
            // A failed lookup yields an empty MovieInfo, so the title's own poster and rating still
            // fill the view.
            val mi: MovieInfo = runCatching { VodSrc.movieInfo(provider, title.id) }.getOrNull() ?: MovieInfo()
            val baseFacts = Tmdb.Facts(
                poster = mi.poster.ifEmpty { title.poster }, "",
                backdrop = mi.backdrop, plot = mi.plot, cast = mi.cast, genre = mi.genre,
                rating = if (mi.rating > 0) mi.rating else title.rating,
                runtime = mi.durationSecs, seasons = 0, trailer = mi.trailer,
            )
            // Provider details are shown before the slower tmdbFor lookup runs.
            withContext(Dispatchers.Main) { applyOpenTitleFacts(title, mi, baseFacts) }
            val movie = tmdbFor(provider, title, mi.year.ifEmpty { title.year }, mi.tmdb, baseFacts)
            val resume = store.resumeMap(provider.id, listOf("m:" + title.id))
            withContext(Dispatchers.Main) { applyTmdbMatch(title, movie, baseFacts, resume) }
            return
        }
        // A failed lookup gives null, and each field then falls back to title or title.show.
        val si: SeriesInfo? = runCatching { VodSrc.seriesInfo(store, provider, title.id) }.getOrNull()
        val base = title.show
        val baseFacts = Tmdb.Facts(
            poster = si?.cover?.ifEmpty { null } ?: title.poster, "",
            backdrop = si?.backdrop ?: "",
            plot = si?.plot?.ifEmpty { null } ?: base?.plot ?: "",
            cast = si?.cast ?: "",
            genre = si?.genre?.ifEmpty { null } ?: base?.genre ?: "",
            rating = si?.rating?.takeIf { it > 0 } ?: title.rating,
            runtime = 0, seasons = si?.seasons?.size ?: 0, trailer = si?.trailer ?: "",
        )
        withContext(Dispatchers.Main) { applySeriesMatch(title, si, baseFacts) }
        val tv = tmdbFor(provider, title, si?.year?.ifEmpty { title.year } ?: title.year, si?.tmdb ?: "", baseFacts)
        val allEps = si?.seasons?.flatMap { it.episodes } ?: emptyList()
        val resume = store.resumeMap(provider.id, allEps.map { "e:" + it.id })
        // The episode with the newest resume `at` wins; entries at 100 and 250 pick the 250 one.
        val latest = resume.values.maxByOrNull { it.at }?.key?.removePrefix("e:")
        // That episode's season, else the first season's number, else 0.
        val sn = allEps.firstOrNull { it.id == latest }?.season ?: si?.seasons?.firstOrNull()?.num ?: 0
        withContext(Dispatchers.Main) { applyTmdbSeasonMatch(title, tv, baseFacts, resume, sn) }
        // Without series info, returns before filling a season.
        fillSeason(provider, title, si ?: return, sn)
    }

    /** TMDb details for a title, unless TMDb is off, the facts are already
     *  complete or the title is not allowed a lookup. */
    private fun tmdbFor(p: Provider, t: Title, year: String, tmdbId: String, f: Tmdb.Facts): TmdbInfo? {
        // Returns null when TMDb is off or the facts are already full for this kind.
        if (!AppSettings.tmdbOn || f.full(t.kind == "s")) return null
        // The group's name comes from the loaded groups by id, and is empty when they are not
        // loaded.
        val g = groups.firstOrNull { it.first.id == t.group }?.first?.name.orEmpty()
        if (!Tmdb.allowed(p.id, t.kind, t.group, g, t.name)) return null
        // A failed lookup gives null rather than an error.
        return runCatching { Tmdb.lookup(store, Tmdb.Query(t.kind, t.name, year, tmdbId)) }.getOrNull()
    }

    /**
     * The season switches at once; TMDb episode details fill in afterwards.
     */
    fun pickSeason(n: Int) {
        val p = provider() ?: return
        val t = open ?: return
        val si = series ?: return
        season = n
        io.launch { fillSeason(p, t, si, n) }
    }

    /** Fills a season's episode details from TMDb, if the same series is still open. */
    private suspend fun fillSeason(p: Provider, t: Title, si: SeriesInfo, n: Int) {
        if (!AppSettings.tmdbOn) return
        // A failed fill or a null result leaves series as it is.
        val out = runCatching { TmdbEpisodes.filled(store, si, n, matched) }.getOrNull() ?: return
        withContext(Dispatchers.Main) {
            // The identity check drops the result if series was replaced in the meantime, by
            // another fill or a newly opened title.
            if (open == t && series === si) series = out
        }
    }

    /* Open-title facts reader. */
    private fun applyOpenTitleFacts(t: Title, mi: MovieInfo, f0: Tmdb.Facts) {
        if (open == t) { info = mi; facts = f0 }
    }

    /* Applies the TMDB match while the title is still open. The portal's facts
     * stay the base and are merged with the TMDB info. */
    private fun applyTmdbMatch(t: Title, tm: TmdbInfo?, f0: Tmdb.Facts, rm: Map<String, DesktopStore.ResumeRow>) {
        // A stale result leaves detailsBusy untouched.
        if (open != t) return
        matched = tm
        facts = if (tm != null) Tmdb.merge(f0, tm) else f0
        resumeOf = rm
        // Cleared only after every field is set.
        detailsBusy = false
    }

    /* Applies the loaded series info and portal facts while the title is still open. */
    private fun applySeriesMatch(t: Title, si: SeriesInfo?, f0: Tmdb.Facts) {
        if (open == t) { series = si; facts = f0 }
    }

    /* Applies the TMDB match for a series while the title is still open: the
     * portal's facts merged with the TMDB info, the resume rows and the season. */
    private fun applyTmdbSeasonMatch(t: Title, tm: TmdbInfo?, f0: Tmdb.Facts, rm: Map<String, DesktopStore.ResumeRow>, sn: Int) {
        if (open != t) return
        matched = tm
        facts = if (tm != null) Tmdb.merge(f0, tm) else f0
        resumeOf = rm
        // sn is stored as given, with no range check.
        season = sn
        detailsBusy = false
    }

    /**
     * Opens one Continue row. With a negative index the episode is looked up by its id and resumed
     * at the saved position; otherwise it is played from the show's episode list at [i]. When the
     * row carries no icon, the show's cover is used instead.
     */
    private suspend fun playContinueRow(i: Int, p: Provider, r: DesktopStore.ResumeRow, s: Show, all: List<Episode>) {
        if (i < 0) {
            // The row key carries an "e:" prefix that is stripped to get the episode id; removePrefix
            // leaves a key without that prefix unchanged.
            val url = VodSrc.episodeUrlById(p, r.key.removePrefix("e:"), r.ext)
            if (url == null) { say("That episode is no longer in your playlist."); return }
            // The history entry keeps the full prefixed key, not the stripped id.
            val his = VodNow(p.id, "e", r.key, r.title, r.icon, r.ref, r.ext, seriesName = s.name)
            start(p, his, url, r.pos)
        } else {
            playEpisodeOf(p, s.id, s.name, r.icon.ifEmpty { s.cover }, all, i, r.finished)
        }
    }

    /**
     * Clears only open, facts, info and series; openTitle resets the rest when a title is next
     * opened.
     */
    fun closeDetails() { open = null; facts = null; info = null; series = null }

    /**
     * Empty when no series is loaded or it has no season numbered n.
     */
    fun episodesOf(n: Int): List<Episode> = series?.seasons?.firstOrNull { it.num == n }?.episodes ?: emptyList()

    /**
     * Plays the open movie from its saved point, or from 0 with fromStart.
     */
    fun playMovie(fromStart: Boolean = false) {
        val p = provider() ?: return
        val t = open ?: return
        val mv = t.movie ?: return
        // The extension from the fetched details wins when it is non-empty; otherwise the movie's
        // own is used.
        val ext = info?.ext?.takeIf { it.isNotEmpty() } ?: mv.ext
        val url = VodSrc.movieUrl(p, mv, ext)
        if (url.isEmpty()) { say("This movie can't be played."); return }
        // A finished resume row is ignored, so a watched movie starts again from 0.
        val res = if (fromStart) null else store.resume(p.id, "m:${mv.id}")?.takeIf { !it.finished }
        // The poster is the facts' poster, falling back to the movie icon when it is empty or
        // facts is null.
        start(p, VodNow(p.id, "m", "m:${mv.id}", mv.name, facts?.poster?.ifEmpty { mv.icon } ?: mv.icon, "", ext), url, res?.pos ?: 0)
    }

    fun playEpisode(e: Episode, fromStart: Boolean = false) {
        val p = provider() ?: return
        val t = open ?: return
        val si = series ?: return
        // Episodes of all seasons are flattened into one list, so indexes run across seasons and
        // auto-play continues into the next season. With seasons of 10 and 8 episodes, S2 E1 is
        // index 10.
        val list = si.seasons.flatMap { it.episodes }
        // An episode not found in the list falls back to index 0.
        playEpisodeOf(p, t.id, t.name, facts?.poster?.ifEmpty { t.poster } ?: t.poster, list, list.indexOfFirst { it.id == e.id }.coerceAtLeast(0), fromStart)
    }

    private fun playEpisodeOf(p: Provider, sid: String, sname: String, icon: String, list: List<Episode>, idx: Int, fromStart: Boolean) {
        // An out-of-range index plays nothing.
        val e = list.getOrNull(idx) ?: return
        val url = VodSrc.episodeUrl(p, e)
        if (url.isEmpty()) { say("This episode can't be played."); return }
        val res = if (fromStart) null else store.resume(p.id, "e:${e.id}")?.takeIf { !it.finished }
        start(p, VodNow(p.id, "e", "e:${e.id}", episodeTitle(sname, e), icon, sid, e.ext, list, idx, sname), url, res?.pos ?: 0)
    }

    /** name · S1 E2 · episode title (TMDb's own placeholders dropped). */
    fun episodeTitle(name: String, e: Episode): String {
        // "Show" with S1 E2 titled "Pilot" gives "Show · S1 E2 · Pilot"; a blank or bare title
        // gives "Show · S1 E2".
        val ep = if (e.title.isNotBlank() && !TmdbEpisodes.bare(e.title)) " · ${e.title}" else ""
        return "$name · S${e.season} E${e.num}$ep"
    }

    /** The continue shelf: a movie is one click from resume; an episode opens
     *  its series and plays from the episode's own point. */
    fun playContinue(r: DesktopStore.ResumeRow) {
        val p = provider() ?: return
        if (r.key.startsWith("m:")) {
            // A vanished movie has its resume row dropped and the shelf reloaded.
            val mv = store.movie(p.id, r.key.removePrefix("m:")) ?: run {
                say("That movie is no longer in your playlist."); store.dropResume(p.id, r.key); reload(); return
            }
            // The details are set directly so the player has a title before openTitle runs.
            open = titleOf(mv); info = null
            facts = Tmdb.Facts(mv.icon)
            val ext = r.ext.ifEmpty { mv.ext }
            val url = VodSrc.movieUrl(p, mv, ext)
            if (url.isEmpty()) { say("This movie can't be played."); return }
            // A finished row starts from 0; otherwise playback resumes at the row's position.
            start(p, VodNow(p.id, "m", r.key, mv.name, r.icon.ifEmpty { mv.icon }, "", ext), url, if (r.finished) 0 else r.pos)
            // Runs after start so the details load while the movie plays; it resets info and facts
            // again.
            openTitle(titleOf(mv))
        } else {
            // For episode rows, ref holds the series id, as playEpisodeOf passes it into VodNow.
            val se = store.show(p.id, r.ref) ?: run {
                say("That series is no longer in your playlist."); store.dropResume(p.id, r.key); reload(); return
            }
            openTitle(titleOf(se))
            io.launch {
                val si = runCatching { VodSrc.seriesInfo(store, p, se.id, true) }.getOrNull()
                val list = si?.seasons?.flatMap { it.episodes } ?: emptyList()
                val idx = list.indexOfFirst { "e:${it.id}" == r.key }
                withContext(Dispatchers.Main) { playContinueRow(idx, p, r, se, list) }
            }
        }
    }

    // ---- Playback ----

    /** Starts a title on the shell's already-open video surface. */
    private fun start(p: Provider, n: VodNow, url: String, fromMs: Long) {
        // Live playback and any up-next countdown are ended before the new title is set.
        leaveLive()
        cancelUpNext()
        now = n
        // A portal link is resolved when playback starts; later attempts resolve it afresh.
        val portalSrc = p.source as? Source.Portal
        if (portalSrc != null) PortalLinks.know(p.id, portalSrc)
        // The resolver is called with true on the first attempt and false on retries, which
        // resolve the link afresh.
        if (portalSrc != null) video.playResolved(
            false,
            Stalker.UA,
            3000, fromMs,
        ) { first -> if (first) PortalLinks.resolve(url) else PortalLinks.resolveFresh(url) }
        else video.play(url, false, userAgent, 3000, fromMs)
        // Starting an episode clears the series' own resume row.
        if (n.kind == "e") store.dropSeriesResume(p.id, n.ref)
        // Writes a row at the start position at once, so the title joins the continue shelf before
        // the first throttled save.
        saveSoon(n, fromMs)
        // The old poll loop is cancelled before the new one is set up.
        saver?.cancel()
        saver = ui.launch {
            // The loop ends once now moves to another title or to null.
            while (isActive && now == n) {
                delay(1000)
                // On the end it hands over to finished and exits the loop.
                if (video.ended) { finished(n); return@launch }
                // Saves are throttled by saveNow to one every ten seconds.
                if (video.positionMs > 0) saveNow(n)
            }
        }
    }

    private fun saveSoon(n: VodNow, pos: Long) {
        // The row is written with length 0.
        io.launch { store.setResume(n.pid, DesktopStore.ResumeRow(n.key, pos, 0, System.currentTimeMillis(), n.title, n.icon, n.ref, n.ext)) }
    }

    /**
     * Time of the last throttled write, shared across titles.
     */
    private var lastSave = 0L
    /** Writes the store at most every ten seconds, unless [force] is set. */
    private fun saveNow(n: VodNow, force: Boolean = false) {
        val t = System.currentTimeMillis()
        // With the one-second poll, this writes about every tenth tick.
        if (!force && t - lastSave < 10_000) return
        lastSave = t
        val pos = video.positionMs
        val len = video.lengthMs
        if (pos <= 0) return
        io.launch { store.setResume(n.pid, DesktopStore.ResumeRow(n.key, pos, len, t, n.title, n.icon, n.ref, n.ext)) }
    }

    /**
     * Runs on the ui scope when the player reports the end.
     */
    private fun finished(n: VodNow) {
        // Marks the title watched and seeds the next episode's resume row.
        io.launch {
            store.setWatched(n.pid, n.key, true)
            store.dropResume(n.pid, n.key)
            // The next episode is found by index in the flattened list.
            val next = n.episodes.getOrNull(n.index + 1)
            // Seeding a row at position 0 puts the next episode on the continue shelf.
            if (next != null) store.setResume(n.pid, DesktopStore.ResumeRow(
                "e:${next.id}", 0, 0, System.currentTimeMillis(), episodeTitle(n.seriesName, next), n.icon, n.ref, next.ext,
            ))
            withContext(Dispatchers.Main) { reloadMarks() }
        }
        // The next episode starts after a short countdown unless it is cancelled.
        if (n.kind == "e" && n.index + 1 < n.episodes.size) {
            val idx = n.index + 1
            nextJob?.cancel()
            nextJob = ui.launch {
                // The countdown goes from 8 to 1, one second per step.
                for (s in 8 downTo 1) { upNext = idx to s; delay(1000) }
                upNext = null
                // A countdown that finishes plays the next episode from its start.
                playNext()
            }
        } else { now = null; video.stop() }
    }

    /**
     * Cancels any countdown first, so calling it by hand skips the wait; it always plays from the
     * start.
     */
    fun playNext() {
        val n = now ?: return
        val p = provider() ?: return
        cancelUpNext()
        if (n.index + 1 < n.episodes.size) playEpisodeOf(p, n.ref, n.seriesName, n.icon, n.episodes, n.index + 1, true)
    }

    fun cancelUpNext() { nextJob?.cancel(); nextJob = null; upNext = null }

    /** Ends playback: keeps the place and stops the video. */
    fun stop() {
        val n = now ?: return
        // The forced save ignores the ten-second throttle, so the exact stopping point is kept.
        saveNow(n, force = true); cancelUpNext(); saver?.cancel(); now = null
        video.stop()
        reloadMarks()
    }

    /** Leaves playback keeping the place; the video itself is not stopped. */
    fun leave() { val n = now ?: return; saveNow(n, force = true); cancelUpNext(); saver?.cancel(); now = null }

    /**
     * Re-reads watched marks, the continue shelf and the open title's resume points after playback
     * or marks change.
     */
    private fun reloadMarks() {
        val p = provider() ?: return
        io.launch {
            val w = store.watchedKeys(p.id)
            val cw = store.continueList(p.id).filter { (it.key.startsWith("m:") && kind == "m") || (it.key.startsWith("e:") && kind == "s") }
            // Resume points of the open title, or of every episode of the open series.
            val keys = open?.let { o -> if (o.kind == "m") listOf("m:${o.id}") else series?.seasons?.flatMap { it.episodes }?.map { "e:${it.id}" } } ?: emptyList()
            // keys is empty when no title is open, which gives an empty map.
            val rm = store.resumeMap(p.id, keys)
            withContext(Dispatchers.Main) { watched = w; continueRows = cw; resumeOf = rm }
        }
    }

    /** Sets or clears a watched mark; marking a title drops its resume point. */
    fun setWatched(key: String, on: Boolean) {
        // Marking a title watched also drops its resume point; clearing the mark leaves the resume
        // point as it is.
        val p = provider() ?: return
        io.launch {
            store.setWatched(p.id, key, on)
            if (on) store.dropResume(p.id, key)
            withContext(Dispatchers.Main) { reloadMarks() }
        }
    }

    fun dropContinue(r: DesktopStore.ResumeRow) {
        // Removes the row from the store, then refreshes the shelf and the resume marks.
        val p = provider() ?: return
        io.launch { store.dropResume(p.id, r.key); withContext(Dispatchers.Main) { reloadMarks() } }
    }

    /** Clears the shown lists, details and query. */
    fun reset() {
        // kind is kept; the list returns to All and the query is emptied.
        closeDetails(); titles = emptyList(); groups = emptyList()
        continueRows = emptyList(); list = "\u0000all"; query = ""
    }

    /** Describes the playing title for a subtitle search: its name, and an
     *  id or a year where they are known. */
    fun subsWant(): Subs.Want? {
        // Null when nothing is playing, or when the episode index is out of range.
        val n = now ?: return null
        return when {
            n.kind == "m" -> {
                // The open movie is used only if it is the one playing; otherwise the playing
                // title's name is used.
                val mv = open?.movie?.takeIf { "m:${it.id}" == n.key }
                // The details and the TMDb match are the open title's, so they count only when it
                // is the one playing.
                val info = info.takeIf { mv != null }
                val matched = matched.takeIf { mv != null }
                // The year comes from the details, then the movie, else "". The id comes from the
                // details' tmdb value, else a TMDb match of kind "movie", else "".
                Subs.Want("m", mv?.name ?: n.title, info?.year?.ifEmpty { null } ?: mv?.year ?: "",
                    info?.tmdb?.ifEmpty { null } ?: matched?.takeIf { it.kind == "movie" }?.id?.toString() ?: "",
                    preferPopular = matched?.kind == "movie")
            }
            else -> {
                val e = n.episodes.getOrNull(n.index) ?: return null
                // The series row is read from the store by the series id kept in ref.
                val se = store.show(n.pid, n.ref)
                // As for a movie, the open series' details and match count only when it plays.
                val series = series.takeIf { open?.show?.id == n.ref }
                val matched = matched.takeIf { open?.show?.id == n.ref }
                Subs.Want("e", n.seriesName.ifEmpty { se?.name ?: "" }, series?.year?.ifEmpty { null } ?: se?.year ?: "",
                    series?.tmdb?.ifEmpty { null } ?: matched?.takeIf { it.kind == "tv" }?.id?.toString() ?: "",
                    e.season, e.num, preferPopular = matched?.kind == "tv")
            }
        }
    }

    /** Adds a subtitle file to the playing title. */
    fun useSubtitle(f: File) {
        // Reports the outcome to the user either way.
        if (video.addSubtitleFile(f)) say("Subtitles on.") else say("The subtitles couldn't be shown.")
    }
}
