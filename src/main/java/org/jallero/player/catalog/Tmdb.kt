/*
 * Movie and series facts from TMDB, asked through the app's proxy and cached in the Store: a found
 * title for 30 days, a "not found" for 3. The proxy's breaker ("off") stops asking until the
 * setting's off time has aged a day; a busy proxy (429, 5xx, no answer) rests the asks for a
 * minute; the pacer spaces asks so a list of titles is never fired at once.
 */
package org.jallero.player.catalog

import org.jallero.player.AppSettings
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object Tmdb {
    /** The proxy; null means the app's own. */
    @Volatile var base: String? = null
    internal const val PROXY = "https://tmdb-proxy.example/t.php"
    private const val FOUND_MS = 2_592_000_000L    // 30 days
    private const val MISS_MS = 259_200_000L       // 3 days
    private const val OFF_MS = 86_400_000L         // a day
    private const val REST_MS = 60_000L
    private val ADULT = Regex("(?i)\\b(xxx|adult|18\\+|porn)")

    @Volatile private var restUntil = 0L

    fun clock(): Long = System.currentTimeMillis()

    /** The proxy's breaker was seen within the last day. */
    fun offNow(now: Long = clock()): Boolean =
        AppSettings.tmdbOffAt > 0 && now - AppSettings.tmdbOffAt in 0 until OFF_MS

    /** The proxy was busy a moment ago. */
    fun busyNow(now: Long): Boolean = now < restUntil

    fun canAsk(): Boolean = AppSettings.tmdbOn

    /** Rests the asks for a while ([on]), or ends the rest. */
    fun rest(on: Boolean) { restUntil = if (on) clock() + REST_MS else 0L }

    /** Spaces the asks: a background ask waits twice the gap a viewer's ask waits. */
    object pacer {
        private const val GAP_MS = 400L
        private var next = 0L

        /** Takes the next slot: the wait before it, or null when it is more than [maxWaitMs] away. */
        @Synchronized fun reserve(now: Long, user: Boolean, maxWaitMs: Long): Long? {
            val wait = (next - now).coerceAtLeast(0)
            if (wait > maxWaitMs) return null
            next = now + wait + if (user) GAP_MS else 2 * GAP_MS
            return wait
        }

        /** How long a new ask would wait now. */
        @Synchronized fun waitNow(now: Long): Long = (next - now).coerceAtLeast(0)
    }

    /** One GET: (status, body), or null when the proxy couldn't be reached. */
    fun raw(url: String): Pair<Int, String>? = runCatching {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 15_000
        c.setRequestProperty("User-Agent", Http.UA)
        try {
            val code = c.responseCode
            val s = if (code in 200..299) c.inputStream else c.errorStream
            code to (s?.bufferedReader()?.use { it.readText() } ?: "")
        } finally { c.disconnect() }
    }.getOrNull()

    /** What the details screen shows; [title] is TMDB's name of the title. */
    data class Facts(
        val poster: String = "",
        val title: String = "",
        val backdrop: String = "",
        val plot: String = "",
        val cast: String = "",
        val genre: String = "",
        val rating: Double = 0.0,
        /** Seconds. */
        val runtime: Int = 0,
        val seasons: Int = 0,
        val trailer: String = "",
    ) {
        /** Nothing TMDB could add. */
        fun full(isSeries: Boolean): Boolean =
            poster.isNotEmpty() && backdrop.isNotEmpty() && plot.isNotEmpty() && cast.isNotEmpty() &&
                genre.isNotEmpty() && rating > 0 && (if (isSeries) seasons > 0 else runtime > 0)
    }

    /** The provider's facts stay; TMDB fills what they lack. */
    fun merge(f: Facts, tm: TmdbInfo): Facts = Facts(
        poster = f.poster.ifEmpty { tm.posterUrl },
        title = tm.title,
        backdrop = f.backdrop.ifEmpty { tm.backdropUrl },
        plot = f.plot.ifEmpty { tm.overview },
        cast = f.cast.ifEmpty { tm.cast.joinToString(", ") },
        genre = f.genre.ifEmpty { tm.genres.joinToString(", ") },
        rating = if (f.rating > 0) f.rating else tm.rating,
        runtime = if (f.runtime > 0) f.runtime else tm.runtime * 60,
        seasons = if (f.seasons > 0) f.seasons else tm.seasons,
        trailer = f.trailer.ifEmpty { tm.trailer },
    )

    /** Titles of adult groups, or with an adult name, are never sent out. */
    fun allowed(pid: Long, kind: String, group: String, groupName: String, name: String): Boolean =
        name.isNotBlank() && !ADULT.containsMatchIn(groupName) && !ADULT.containsMatchIn(name)

    /** A title to find: [kind] "m" or "s"; [tmdbId] when the provider gives it. */
    data class Query(val kind: String, val name: String, val year: String, val tmdbId: String)

    /** TMDB's facts for [q], from the cache or the proxy; null when not found or not asked. */
    fun lookup(store: Store, q: Query): TmdbInfo? {
        if (!AppSettings.tmdbOn) return null
        val k = if (q.kind == "s") "tv" else "movie"
        val id = q.tmdbId.trim().toLongOrNull()?.takeIf { it > 0 }
        val key = if (id != null) "$k|id:$id" else "$k|${q.name.trim().lowercase()}|${q.year}"
        val now = clock()
        store.tmdbRow(key)?.let { (at, js) ->
            if (js != null && now - at in 0 until FOUND_MS) return TmdbInfo.parse(js)
            if (js == null && now - at in 0 until MISS_MS) return null
        }
        if (offNow(now) || busyNow(now) || !canAsk()) return null
        val wait = pacer.reserve(now, true, 15_000L) ?: return null
        if (wait > 0) Thread.sleep(wait)
        val url = (base ?: PROXY) + "?k=$k" +
            (if (id != null) "&id=$id" else "&q=" + URLEncoder.encode(q.name.trim(), "UTF-8") +
                (if (q.year.isNotEmpty()) "&y=${q.year}" else ""))
        val (code, body) = raw(url) ?: run { rest(true); return null }
        return when {
            code == 404 && body.contains("\"off\"") -> { AppSettings.tmdbOffAt = clock(); null }
            code == 0 || code == 429 || code >= 500 -> { rest(true); null }
            code !in 200..299 -> null
            else -> TmdbInfo.parse(body).also { runCatching { store.tmdbPut(key, clock(), it?.toJson()) } }
        }
    }
}
