/*
 * Enriches a series' episodes with per-season episode data fetched through Tmdb, caching each
 * season body or miss in Store so a season is pulled at most once per TTL. Reads go cache first:
 * cachedSeason and fromCacheOnly never touch the network, while season and filled block on one
 * locked pull paced by Tmdb.pacer. When the pacer cannot open a window within MAX_WAIT_MS, season
 * schedules one deferred re-pull per key, and its success ticks seasonGen. fillSoon runs the same
 * fill on a background worker and hands changed titles to learn, which fills `late` and ticks
 * lateGen for titleOf to overlay at display time.
 */
package org.jallero.player.catalog

import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import org.jallero.player.AppSettings
import org.jallero.player.appIntStateOf
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object TmdbEpisodes {
    /**
     * The longest seasonOnce will sleep for a pacer window while holding its lock; a longer wait
     * returns null and may trigger a deferred re-pull.
     */
    const val MAX_WAIT_MS = 15_000L
    /**
     * Counts requests actually handed to Tmdb.raw, after every gate and any pacer sleep.
     */
    val sent = AtomicInteger()
    // Serializes the synchronous pull so a concurrent miss waits for the first one.
    private val one = Any()
    /**
     * Counts background fills accepted by fillSoon, after the queued check.
     */
    val soon = AtomicInteger()
    // Counts deferred re-pulls scheduled after a miss.
    val retried = AtomicInteger(0)
    // Keys with a deferred re-pull pending; a key is queued at most once at a time.
    private val retrying: MutableSet<String> = ConcurrentHashMap.newKeySet()
    // One low-priority daemon worker runs the deferred re-pulls, so at most one is in
    // flight and the rest queue.
    private val retryer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "tmdb-season-retry").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }
    // Upper bound on the delay before a deferred re-pull.
    const val RETRY_MAX_MS = 60_000L
    // Seam for the one deferred re-pull. Default hands it to `retryer`; a test can swap it
    // to fire inline.
    @Volatile var retryLater: (Long, Runnable) -> Unit = { ms, r ->
        retryer.schedule(r, ms, TimeUnit.MILLISECONDS)
    }
    // Generation captured when a retry is scheduled; a retry whose generation went stale
    // before it ran is skipped. Bumped by resetRetryForTest.
    @Volatile private var retryGen = 0
    // Ticks when a deferred re-pull lands, so observers re-read the season.
    var seasonGen by mutableIntStateOf(0); private set
    // Single-thread daemon pool for background season fills.
    private val bg: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "tmdb-episodes").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }
    /**
     * Season keys with a background fill queued or running in `bg`.
     */
    private val queued: MutableSet<String> = ConcurrentHashMap.newKeySet()
    // "e:<episode id>" -> resolved episode title.
    val late = ConcurrentHashMap<String, String>()
    /**
     * Ticked on the main thread whenever learn adds titles to `late`.
     */
    var lateGen by appIntStateOf(0); private set

    /**
     * For example, tv 1399, season 2 gives "tv|id:1399|s:2", the key shared by the cache, `queued`
     * and `retrying`.
     */
    fun key(tvId: Long, season: Int) = "tv|id:$tvId|s:$season"

    fun url(tvId: Long, season: Int): String =
        "${Tmdb.base ?: Tmdb.PROXY}?k=tv&id=$tvId&s=$season"

    // Rows without a valid episode number are skipped; the rest are kept.
    fun parse(js: String): List<TmdbEpisode>? = runCatching {
        // Any JSON error is caught by runCatching and yields null, the same result as a reply
        // without "found".
        val o = JSONObject(js)
        if (!o.optBoolean("found", false)) return@runCatching null
        val a = o.optJSONArray("episodes") ?: return@runCatching null
        (0 until a.length()).mapNotNull { i ->
            val e = a.optJSONObject(i) ?: return@mapNotNull null
            // A missing or negative "n" becomes -1 and drops the row, so episode 0 is kept.
            val n = e.optInt("n", -1)
            if (n < 0) return@mapNotNull null
            // Text fields are capped, a still that fails the path pattern becomes empty, and a NaN
            // vote becomes 0.0.
            TmdbEpisode(
                num = n,
                name = e.optString("name", "").take(200),
                overview = e.optString("overview", "").take(1200),
                still = e.optString("still", "").takeIf { it.matches(Regex("^/[A-Za-z0-9_\\-]{5,64}\\.(jpg|jpeg|png|webp)$")) }.orEmpty(),
                runtimeMin = e.optInt("runtime", 0).coerceIn(0, 1000),
                air = e.optString("air", "").take(10),
                vote = e.optDouble("vote", 0.0).let { if (it.isNaN()) 0.0 else it },
            )
        }
    }.getOrNull()

    // A stored body lives 30 days, a stored miss 3 days; anything older is a cache miss.
    private fun fromCache(store: Store, k: String, now: Long): List<TmdbEpisode>? =
        store.tmdbRow(k)?.let { (at, js) ->
            when {
                // A stored body that no longer parses gives an empty list, so it counts as a
                // cached miss until the 30 days run out. A negative age, from a stamp in the
                // future, falls outside both ranges and is a plain miss.
                js != null && now - at in 0 until 2_592_000_000L -> parse(js) ?: emptyList()
                js == null && now - at in 0 until 259_200_000L -> emptyList()
                else -> null
            }
        }

    // Instant: a season already cached, else null. Never network.
    fun cachedSeason(store: Store, tvId: Long, season: Int): List<TmdbEpisode>? {
        // Returns null for a cached miss too, since an empty list is filtered out below.
        if (!AppSettings.tmdbOn || tvId <= 0 || season < 0) return null
        return runCatching { fromCache(store, key(tvId, season), Tmdb.clock()) }
            .getOrNull()?.takeIf { it.isNotEmpty() }
    }

    // A season, one fetch per (tv, season, TTL). Blocks — call off the main thread.
    // `retry` lets a caller opt out of the deferred re-pull.
    fun season(store: Store, tvId: Long, season: Int, retry: Boolean = true): List<TmdbEpisode>? {
        // Also returns null for a cached empty season without any network call.
        if (!AppSettings.tmdbOn || tvId <= 0 || season < 0) return null
        val k = key(tvId, season)
        fromCache(store, k, Tmdb.clock())?.let { return it.takeIf(List<*>::isNotEmpty) }
        // One-slot out-parameter: seasonOnce writes the suggested re-pull delay here.
        val later = LongArray(1)
        val got = seasonOnce(store, tvId, season, k, later)
        // The pull was held back by the pacer: schedule one deferred re-pull per key.
        if (got == null && retry && later[0] > 0 && retrying.add(k)) {
            retried.incrementAndGet()
            // Captured now so a resetRetryForTest before the re-pull runs makes it skip.
            val g = retryGen
            // A superseded generation skips without touching `retrying`. The re-pull runs
            // with retry = false, so it never schedules another; the finally-remove frees
            // the key however it ends.
            retryLater(later[0].coerceAtMost(RETRY_MAX_MS), Runnable {
                if (g == retryGen) {
                    try {
                        // The re-pull reads the cache first, so if another caller stored the
                        // season meanwhile it returns at once and still bumps seasonGen.
                        if (runCatching { season(store, tvId, season, retry = false) }.getOrNull() != null) {
                            bumpSeason()
                        }
                    } finally { retrying.remove(k) }
                }
            })
        }
        return got
    }

    // Ticks `seasonGen` on the main thread.
    private fun bumpSeason() {
        val m = Looper.getMainLooper()
        // seasonGen is Compose state, so it is written on the main looper: directly when already
        // there, otherwise via a posted Runnable.
        if (Looper.myLooper() === m) seasonGen++ else Handler(m).post { seasonGen++ }
    }

    // The one synchronous pull + cache write, held under one lock so a concurrent miss
    // blocks on the first pull and reads its result. Sets `later[0]` only when the pacer
    // would not open its window in time; every other failure leaves it 0 = no retry.
    private fun seasonOnce(store: Store, tvId: Long, season: Int, k: String, later: LongArray): List<TmdbEpisode>? = synchronized(one) {
        // The cache is read again inside the lock: a caller that blocked on another's pull finds
        // its stored result here.
        val now = Tmdb.clock()
        fromCache(store, k, now)?.let { return it.takeIf(List<*>::isNotEmpty) }
        // Returning without setting later[0] means season schedules no retry.
        if (Tmdb.offNow(now) || Tmdb.busyNow(now) || !Tmdb.canAsk()) return null
        val wait = Tmdb.pacer.reserve(now, false, MAX_WAIT_MS)
            ?: return null.also { later[0] = (Tmdb.pacer.waitNow(now) - MAX_WAIT_MS).coerceAtLeast(1) }
        val u = url(tvId, season)
        if (wait > 0) {
            // Sleeps while holding `one`, so other misses queue behind this pull.
            Thread.sleep(wait)
            // The sleep may have outlasted a change of state, so every gate is checked again,
            // along with the setting.
            if (Tmdb.offNow() || Tmdb.busyNow(Tmdb.clock()) || !AppSettings.tmdbOn || !Tmdb.canAsk()) return null
        }
        sent.incrementAndGet()
        // A null from raw rests Tmdb and caches nothing, so the next call asks again.
        val (code, body) = Tmdb.raw(u) ?: run {
            Tmdb.rest(true)
            return null
        }
        val eps = when {
            code == 404 && body.contains("\"off\"") -> { AppSettings.tmdbOffAt = Tmdb.clock(); null } // server breaker = terminal
            code == 0 || code == 429 || code >= 500 -> { Tmdb.rest(true); null } // relay saturation: rest
            code !in 200..299 -> null // other non-2xx = terminal
            else -> {
                // 2xx → cache (an empty season caches as a miss)
                val parsed = parse(body)
                // The store keeps at most 65536 characters, so a longer body is not kept, as a cut
                // one would no longer parse. A 2xx reply with no episodes stores null, a miss that
                // holds for 3 days. A failed write is swallowed and the parsed list is still returned.
                if (parsed.isNullOrEmpty() || body.length <= 65536)
                    runCatching { store.tmdbPut(k, Tmdb.clock(), if (parsed.isNullOrEmpty()) null else body.take(65536)) }
                parsed
            }
        }
        eps?.takeIf { it.isNotEmpty() }
    }

    // Bare vs real title: a title that only numbers the episode counts as bare.
    fun bare(t: String): Boolean =
        t.isBlank() || Regex("""^\s*(?:(?:episode|épisode|ep\.?|e)\s*)?#?\d{1,4}\s*$|^\s*s\d{1,3}\s*e\d{1,4}\s*$""", RegexOption.IGNORE_CASE).containsMatchIn(t)

    /**
     * Lowercases and folds every run of non-letter, non-digit characters to one space, so "Pilot!"
     * and " pilot" both become "pilot".
     */
    private fun norm(t: String) = t.trim().lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
    fun same(a: String, b: String) = a.isNotBlank() && norm(a) == norm(b)

    // Fill only the unknown; the provider's own values win.
    fun fill(e: Episode, t: TmdbEpisode?): Episode {
        // Example: a provider title "Episode 3" with an empty plot and durationSecs 0 takes the
        // TMDB name and overview, and a 42-minute runtime becomes 2520 seconds.
        if (t == null) return e
        // Even with a real title, an overview longer than the plot replaces it when both titles
        // normalise alike.
        val name = if (bare(e.title) && t.name.isNotBlank()) t.name else e.title
        val plot = when {
            e.plot.isBlank() && t.overview.isNotBlank() -> t.overview
            (bare(e.title) || same(e.title, t.name)) && t.overview.trim().length > e.plot.trim().length -> t.overview
            else -> e.plot
        }
        // The still is only used when the provider gave no image.
        val image = e.image.ifEmpty { if (t.still.isNotEmpty()) "https://image.tmdb.org/t/p/w300${t.still}" else "" }
        // Zero duration and rating, and an empty air date, count as unknown and take the TMDB
        // values.
        return e.copy(
            title = name,
            plot = plot,
            durationSecs = if (e.durationSecs > 0) e.durationSecs else t.runtimeMin * 60,
            image = image,
            rating = if (e.rating > 0.0) e.rating else t.vote,
            air = e.air.ifEmpty { t.air },
        )
    }

    // Only `seasonNum`'s episodes, matched by `num`. A row tagged with another season is
    // left alone; an untagged row is filled.
    fun merge(info: SeriesInfo, seasonNum: Int, eps: List<TmdbEpisode>?): SeriesInfo {
        if (eps.isNullOrEmpty()) return info
        // If two rows share a number, associateBy keeps the last one.
        val by = eps.associateBy { it.num }
        return info.copy(seasons = info.seasons.map { s ->
            if (s.num != seasonNum) return@map s
            s.copy(episodes = s.episodes.map { e ->
                if (e.season != seasonNum && e.season > 0) e else fill(e, by[e.num])
            })
        })
    }

    // The TMDB id of this series: its own tmdb id, else the title match's tv id.
    fun idOf(info: SeriesInfo?, matched: TmdbInfo?): Long =
        info?.tmdb?.filter { it.isDigit() }?.take(10)?.toLongOrNull()?.takeIf { it > 0 }
            ?: matched?.takeIf { it.kind == "tv" && it.id > 0 }?.id ?: 0L

    // Blocking fill: fetches the season if needed. Call off the main thread.
    fun filled(store: Store, info: SeriesInfo, seasonNum: Int, matched: TmdbInfo? = null): SeriesInfo {
        // The series' own tmdb value is reduced to its digits first, so "tv-1399" gives 1399. A
        // match is only used when its kind is "tv".
        val id = idOf(info, matched)
        if (id <= 0) return info
        // Any failure in season is swallowed, and merge then returns info unchanged.
        return merge(info, seasonNum, runCatching { season(store, id, seasonNum) }.getOrNull())
    }

    // The zero-network read: cache or nothing, so it never blocks the main thread.
    fun fromCacheOnly(store: Store, info: SeriesInfo, seasonNum: Int, matched: TmdbInfo? = null): SeriesInfo {
        val id = idOf(info, matched)
        if (id <= 0) return info
        // A cached miss comes back as null, so the info is returned as is.
        return merge(info, seasonNum, cachedSeason(store, id, seasonNum));
    }

    // Fetch the season in the background when it is not cached yet. `queued` coalesces
    // repeated requests for the same season into one fill.
    fun fillSoon(store: Store, info: SeriesInfo, seasonNum: Int, matched: TmdbInfo? = null) {
        val id = idOf(info, matched)
        if (id <= 0 || !AppSettings.tmdbOn) return
        // Also passes for a cached miss, but season then returns from the cache without a pull.
        if (cachedSeason(store, id, seasonNum) != null) return
        if (!queued.add(key(id, seasonNum))) return
        soon.incrementAndGet()
        bg.execute {
            // try/finally: the key leaves `queued` however the fill ends.
            try {
                // The merged result is not returned to anyone; learn is the only way it reaches
                // callers.
                val out = merge(info, seasonNum, runCatching { season(store, id, seasonNum) }.getOrNull())
                learn(info, out)
            } finally {
                queued.remove(key(id, seasonNum))
            }
        }
    }

    // Publish every title that changed, across all seasons.
    fun learn(before: SeriesInfo, after: SeriesInfo) {
        var any = false
        // Episodes are paired by id across all seasons; an episode new in `after` has no partner
        // and is skipped.
        val old = before.seasons.flatMap { it.episodes }.associateBy { it.id }
        for (e in after.seasons.flatMap { it.episodes }) {
            val o = old[e.id]
            if (o != null && o.title != e.title && e.title.isNotBlank()) {
                late["e:${e.id}"] = e.title
                any = true
            }
        }
        // Ticks lateGen once per call, however many titles changed, on the main looper as in
        // bumpSeason.
        if (any) { val m = Looper.getMainLooper(); if (Looper.myLooper() === m) lateGen++ else Handler(m).post { lateGen++ } }
    }

    // Display-only overlay applied at emit. Keeps the ` · ` structure, swapping the tail.
    fun titleOf(key: String, title: String, gen: Int = lateGen): String {
        val n = late[key] ?: return title
        val i = title.lastIndexOf(" · ")
        // Example: "Show · Episode 3" with a learned "Pilot" becomes "Show · Pilot". A title
        // without the separator is returned untouched.
        return if (i < 0) title else title.substring(0, i + 3) + n
    }

    @VisibleForTesting
    fun resetLate() { late.clear(); queued.clear(); soon.set(0) }
    @VisibleForTesting
    fun resetRetryForTest() {
        // Bumping the generation makes every already scheduled re-pull skip when it fires.
        retryGen++
        retryLater = { ms, r -> retryer.schedule(r, ms, TimeUnit.MILLISECONDS) }
        retrying.clear(); retried.set(0)
    }
}
