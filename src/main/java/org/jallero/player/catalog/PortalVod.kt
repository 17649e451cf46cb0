/*
 * Builds season and episode lists for portal movies and series. seriesInfo pages through
 * seasonPage results with pages(), works out season and episode numbers, and falls back to numbers
 * packed into the show url by showUrl when the listing fails or yields nothing. Movie details are
 * kept in a shared least-recently-used cache keyed by portal id and item id. ENABLED, onShape and
 * gate are process-wide switches and hooks.
 */
package org.jallero.player.catalog

import androidx.annotation.VisibleForTesting
import org.jallero.player.PortalVodSwitch

object PortalVod {
    const val CALL_MS = 20000
    const val PAGE_CONNECT_MS = 3000
    const val PAGE_READ_MS = 25000
    const val LINK_READ_MS = 15000
    const val MIN_GAP_MS = 400L
    const val USER_GAP_MS = 150L
    const val LOGIN_WAIT_MS = 10000L
    const val PAUSE_MS = 400L
    const val PER_HOUR = 200
    const val PAUSE_ODD_MS = 1800000L
    const val RECENT_PAGES = 3
    const val SEARCH_WAIT_MS = 600L
    const val SEARCH_MIN = 3
    const val STEP_ASIDE_MS = 5000L
    const val MAX_PAGES = 3000
    const val PLOT_MAX = 600
    const val INFO_KEEP = 4000

    const val NOT_THERE = "This title isn't on the portal any more."
    const val COULDNT = "The portal couldn't open this title."
    const val NO_LINK = "The portal didn't give a link for this title."
    const val OFF = "Movies and series aren't available for portal logins right now."
    const val NOT_NOW = "The portal didn't let this title open right now. Try again in a little while."

    /**
     * Membership is exact string equality, so a message only counts as a refusal if it matches one
     * of these texts character for character.
     */
    val REFUSALS = setOf(
        NOT_THERE, COULDNT, NO_LINK, OFF, NOT_NOW,
        StalkerParse.BUSY,
        StalkerParse.NO_SERVER,
    )

    /**
     * shape() calls this and discards any exception it throws, so a failing listener never
     * interrupts loading.
     */
    @Volatile
    var onShape: (Long, VodShape) -> Unit = { _, _ -> }

    /**
     * The default just runs the given call and returns its result unchanged.
     */
    @Volatile
    var gate: (Long, Boolean, String, () -> VodAns) -> VodAns? = { _, _, _, c -> c() }

    // Access-ordered map, so the least recently used entries are dropped first.
    private val infos = object : LinkedHashMap<String, MovieInfo>(256, 0.75f, true) {
        // Keeps at most INFO_KEEP entries. Because the map is access-ordered, even a read changes
        // its internal order, which is why every get and put holds the lock on infos.
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, MovieInfo>?) =
            size > INFO_KEEP
    }

    @VisibleForTesting
    fun resetForTest() {
        synchronized(infos) { infos.clear() }
        forced = null
    }

    @Volatile
    private var forced: Boolean? = null

    /**
     * A forced value set here wins. Otherwise the value comes from PortalVodSwitch.on(), and if
     * that throws it defaults to true. Only resetForTest clears the forced value.
     */
    var ENABLED: Boolean
        get() = forced ?: runCatching { PortalVodSwitch.on() }.getOrDefault(true)
        set(v) { forced = v }

    /**
     * If openingAt is 1000, a now of 3000 gives 2000 and returns true, while 7000 gives 6000 and
     * returns false. A now before openingAt gives a negative difference and returns false.
     */
    fun opening(now: Long = System.currentTimeMillis()): Boolean =
        now - PortalLinks.openingAt in 0..4999

    // Encoded as "n1,n2,...|cmd".
    fun showUrl(nums: List<Int>, cmd: String) =
        nums.joinToString(",") + "|" + cmd

    /**
     * Splits at the first '|', so a cmd that contains '|' survives intact. A url with no '|' gives
     * "" for both halves.
     */
    fun showParts(url: String): Pair<List<Int>, String> =
        PortalVodParse.numbers(url.substringBefore('|', "")) to url.substringAfter('|', "")

    fun keepInfo(pid: Long, id: String, info: MovieInfo) {
        synchronized(infos) { infos["$pid|$id"] = info }
    }

    /**
     * A missing key returns a new empty MovieInfo, never null.
     */
    fun movieInfo(pid: Long, id: String): MovieInfo =
        synchronized(infos) { infos["$pid|$id"] } ?: MovieInfo()

    // Walks the pages until all are read, a page brings nothing new, or stop() asks to quit.
    internal fun pages(
        ask: (Int) -> Triple<List<PortalItem>, Int, Int>,
        maxPages: Int = 50,
        stop: () -> Boolean = { false },
    ): List<PortalItem> {
        val out = mutableListOf<PortalItem>()
        val seen = HashSet<String>()
        var page = 1
        var pages = 1
        // stop() is not checked before page 1, so at least one page is always requested.
        while (page <= pages && page <= maxPages && (page <= 1 || !stop())) {
            val (items, total, per) = ask(page)
            // Rounds up, so total 45 with per 20 gives 3 pages. When total or per isn't positive,
            // the limit stays one page ahead, and only an empty page or maxPages ends the walk.
            pages = if (per > 0 && total > 0) (total + per - 1) / per else page + 1
            // seen spans all pages, so a page that only repeats earlier ids ends the loop.
            val fresh = items.filter { seen.add(it.id) }
            if (fresh.isEmpty()) break
            out += fresh
            page++
        }
        return out
    }

    fun seriesInfo(s: Stalker, pid: Long, show: Show,
                   since: Long = PortalLinks.openingAt, user: Boolean = true): SeriesInfo? {
        if (!ENABLED) return null
        // The first character of the id is always dropped for mid, whatever it is.
        val type = if (show.id.startsWith("s")) "series" else "vod"
        val mid = show.id.drop(1)
        val (nums, cmd) = showParts(show.url)

        fun eps(sn: Int, list: List<Pair<Int, Pair<String, String>>>): List<Episode> =
            list.map { (n, tc) ->
                Episode(
                    id = "${show.id}.$sn.$n", season = sn, num = n, title = tc.first.ifEmpty { "Episode $n" },
                    ext = PortalVodParse.extOf(tc.second),
                    url = Stalker.vodUri(pid, tc.second, n),
                )
            }

        val seasons = ArrayList<Season>()
        // A vod url that carries numbers becomes a single season without any portal call.
        if (nums.isNotEmpty() && type == "vod") {
            seasons.add(Season(1, "Season 1", show.cover, eps(1, nums.map { it to ("" to cmd) })))
        } else {
            val odd: (VodShape) -> Unit = { shape(pid, it) }
            // Paging stops once PortalLinks.openingAt moves past since. If listing seasons throws,
            // the lambda returns from seriesInfo itself, giving one() when numbers exist and null
            // otherwise.
            val items = runCatching {
                pages(
                    ask = { s.seasonPage(type, mid, "0", it, odd, pid, user) },
                    stop = { PortalLinks.openingAt > since },
                )
            }.getOrElse { return if (nums.isNotEmpty()) one(show, nums, cmd, pid) else null }
            val all = items.filter {
                it.isSeason || it.id.startsWith("$mid:") ||
                    type == "series" && it.series.isNotEmpty() && !it.isEpisode
            }

            // The number comes from seasonNum if positive, then "Season 04" in the name (giving
            // 4), then "123:2" in the id when mid is "123" (giving 2), and finally position plus
            // one.
            all.forEachIndexed { i, season ->
                val sn = season.seasonNum.takeIf { it > 0 }
                    ?: Regex("(?i)season\\s*(\\d{1,3})").find(season.name)?.groupValues?.get(1)?.toIntOrNull()
                    ?: season.id.substringAfter("$mid:", "").toIntOrNull()
                    ?: (i + 1)
                val episodes = if (season.series.isNotEmpty()) {
                    eps(sn, season.series.map { it to ("" to season.cmd) })
                } else {
                    // A failed episode listing yields no episodes, so only this season is skipped.
                    runCatching {
                        pages(
                            ask = { s.seasonPage(type, mid, season.id, it, odd, pid, user) },
                            stop = { PortalLinks.openingAt > since },
                        )
                    }.getOrDefault(emptyList())
                        .filter { it.cmd.isNotEmpty() && (it.isEpisode || it.episodeNum > 0 || !it.isSeason) }
                        .mapIndexed { k, e ->
                            val n = e.episodeNum.takeIf { it > 0 } ?: (k + 1)
                            // A name that only repeats "Episode n" is blanked so eps fills in the
                            // default. distinctBy keeps the first episode for each number.
                            n to ((e.name.takeIf { !it.equals("Episode $n", true) } ?: "") to e.cmd)
                        }
                        .distinctBy { it.first }
                        .let { eps(sn, it) }
                }
                // Seasons without episodes are dropped. A distinct name gives labels like "Season
                // 2 · Extras".
                if (episodes.isNotEmpty()) {
                    seasons.add(Season(sn,
                        season.name.takeIf { it.isNotBlank() && !it.equals("Season $sn", true) }
                            ?.let { "Season $sn · $it" } ?: "Season $sn",
                        season.icon, episodes.sortedBy { it.num }))
                }
            }

            if (seasons.isEmpty()) {
                // Fallback: episode items from the top-level listing become Season 1.
                items.filter { it.isEpisode && it.cmd.isNotEmpty() }.takeIf { it.isNotEmpty() }?.let { l ->
                    seasons.add(Season(1, "Season 1", show.cover, eps(1,
                        l.mapIndexed { k, e -> (e.episodeNum.takeIf { it > 0 } ?: (k + 1)) to ("" to e.cmd) }
                            .distinctBy { it.first })))
                }
            }
            if (seasons.isEmpty() && nums.isNotEmpty()) return one(show, nums, cmd, pid)
        }

        // When two seasons resolve to the same number, the first one added is kept.
        val merged = seasons.groupBy { it.num }.map { it.value.first() }.sortedBy { it.num }
        return SeriesInfo(show.plot, "", "", show.genre, show.year, show.rating,
            show.cover, "", "", merged, "")
    }

    /**
     * Every episode shares the same cmd and differs only in the number passed to vodUri.
     */
    private fun one(show: Show, nums: List<Int>, cmd: String, pid: Long): SeriesInfo {
        val eps = nums.map { n ->
            Episode(
                id = "${show.id}.1.$n", season = 1, num = n, title = "Episode $n",
                ext = PortalVodParse.extOf(cmd),
                url = Stalker.vodUri(pid, cmd, n),
            )
        }
        return SeriesInfo(show.plot, "", "", show.genre, show.year, show.rating,
            show.cover, "", "", listOf(Season(1, "Season 1", show.cover, eps)), "")
    }

    fun shape(pid: Long, s: VodShape) { runCatching { onShape(pid, s) } }
}
