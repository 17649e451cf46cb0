/*
 * Runs every portal VOD request through one synchronized gate that keeps calls at least 400 ms
 * apart, allows each account 200 calls per rolling hour and turns an account away for 30 minutes
 * after an odd or refused reply. On top of the gate, refresh loads movie and series categories
 * into the store and fetches the first movie page. page walks one category a page at a time and
 * keeps its position in a Lane keyed by account, kind, group and search. Fetched items are split
 * into movies and shows and handed to the store with ordinal positions. install must run first so
 * that PortalVod sends its own calls through gated.
 */
package org.jallero.desktop.vod

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import org.jallero.desktop.data.DesktopStore
import org.jallero.player.catalog.Group
import org.jallero.player.catalog.Movie
import org.jallero.player.catalog.PortalItem
import org.jallero.player.catalog.PortalLinks
import org.jallero.player.catalog.PortalVod
import org.jallero.player.catalog.PortalVodParse
import org.jallero.player.catalog.Show
import org.jallero.player.catalog.Source
import org.jallero.player.catalog.Stalker
import org.jallero.player.catalog.VodAns
import org.jallero.player.catalog.VodOff
import org.jallero.player.catalog.vodCategoriesAns
import org.jallero.player.catalog.vodPageAns

/**
 * Serializes every portal VOD call through **one** gate (spaced, with an
 * hourly cap per account) and pauses an account after an odd or refused
 * reply.
 */
object PortalVodPc {

    private val lock = Any()
    private var lastAt = 0L
    /**
     * Per-account timestamps of finished calls, oldest first; it is only touched under lock, so a
     * plain HashMap is enough.
     */
    private val calls = HashMap<Long, ArrayDeque<Long>>()
    private val pausedUntil = ConcurrentHashMap<Long, Long>()
    private val lanes = ConcurrentHashMap<String, Lane>()
    /**
     * Why the last gated call was turned away ("paused", "hour" or "login"), or null once a call
     * was let through.
     */
    @Volatile var lastNo: String? = null
        private set

    private class Lane {
        var next = 1
        /**
         * -1 means the page count is not known yet. With pages 3 and next 4 the lane is done.
         */
        var pages = -1
        var per = 14
        val done: Boolean get() = pages >= 0 && pages < next
    }

    fun install() { PortalVod.gate = { pid, _, _, call -> gated(pid, call) } }

    /**
     * Run one call through the gate, or return null when the account is
     * paused or over its hourly cap.
     */
    fun <T> gated(pid: Long, call: () -> T): T? = synchronized(lock) {
        val now = System.currentTimeMillis()
        if (now < (pausedUntil[pid] ?: 0L)) {
            lastNo = "paused"; return@synchronized null
        }
        val q = calls.getOrPut(pid) { ArrayDeque() }
        // Drops timestamps older than an hour, so the queue holds only the rolling window counted
        // against the cap.
        while (q.isNotEmpty() && now - q.first() > HOUR) q.removeFirst()
        if (q.size >= 200) {
            lastNo = "hour"; return@synchronized null
        }
        // Sleeping while holding lock makes other threads queue, so no two calls start less than
        // 400 ms apart across all accounts. With lastAt 1000 and now 1150, it sleeps 250 ms.
        val wait = lastAt + 400L - now
        if (wait > 0) Thread.sleep(wait)
        lastNo = null
        try {
            call()
        } finally {
            // Recorded in finally, so calls that throw still count toward the spacing and the cap.
            lastAt = System.currentTimeMillis(); q.addLast(lastAt)
        }
    }

    private fun pause(pid: Long) {
        pausedUntil[pid] = System.currentTimeMillis() + 1_800_000L
    }

    fun paused(pid: Long): Boolean = System.currentTimeMillis() < (pausedUntil[pid] ?: 0L)

    fun moreTo(pid: Long, kind: String, group: String, search: String = ""): Boolean =
        lanes["$pid|$kind|$group|$search"]?.done != true

    /** The Stalker type a group belongs to: series groups of kind `s` start with `s`. */
    private fun typeOf(kind: String, group: String): String =
        if (kind == "s" && group.startsWith("s")) "series" else "vod"

    /**
     * Group ids carry a one-letter prefix before the category id, so "s12" becomes "12".
     */
    private fun catOf(group: String) = if (group.isEmpty() || group == "*") "*" else group.drop(1)

    private fun session(pid: Long, src: Source.Portal, kind: String): Stalker? {
        val link = PortalLinks.vodSession(pid, src, kind) ?: return null
        if (!link.awaitLogin(10_000L)) {
            lastNo = "login"; return null
        }
        return link
    }

    /**
     * Rebuild this account's shelf strips from the Stalker categories.
     * Returns false when the server cannot be read.
     */
    fun refresh(store: DesktopStore, pid: Long, src: Source.Portal): Boolean {
        PortalLinks.know(pid, src)
        val link = session(pid, src, "m") ?: return false
        val mg = refreshGroups(pid, link, "vod") ?: return false
        val movies = mg.filter { catOf(it.id) != "*" }
        val sg = refreshGroups(pid, link, "series")
        val series = sg?.filter { catOf(it.id) != "*" }
        store.portalGroups(pid, "m", movies)
        // The series shelf reuses the movie categories when series categories are empty or
        // unreadable.
        store.portalGroups(pid, "s", if (!series.isNullOrEmpty()) series else movies)
        // Clears all of this account's lanes so paging restarts at page 1 under the new
        // categories.
        lanes.keys.removeIf { it.startsWith("$pid|") }
        page(store, pid, src, "m", "")
        store.setVodAt(pid)
        return true
    }

    /**
     * Fetch the next page of one category. Returns the number of items
     * kept, 0 when the lane is done, or -1 when it could not be read.
     */
    fun page(
        store: DesktopStore,
        pid: Long,
        src: Source.Portal,
        kind: String,
        group: String,
        search: String = "",
    ): Int {
        val lane = lanes.getOrPut("$pid|$kind|$group|$search") { Lane() }
        if (lane.done) return 0
        // Wait up to six seconds while a catalog is being opened.
        var waited = 0
        // Polls at most 60 times, 100 ms apart.
        while (PortalVod.opening() && waited < 6000) { Thread.sleep(100); waited += 100 }

        // With a search, the series type is chosen only when the account's series shelf holds real
        // series groups (ids starting with "s") rather than the fallback movie groups.
        val type = if (search.isEmpty()) typeOf(kind, group)
        else if (kind == "s" && store.vodGroups(pid, "s", true).any { it.first.id.startsWith("s") }) "series"
        else "vod"
        val link = session(pid, src, if (type == "series") "s" else "m") ?: return -1
        val pg = lane.next
        val ans = try {
            gated(pid) {
                link.vodPageAns(
                    type, if (search.isNotEmpty()) "*" else catOf(group), pg, "added", search,
                )
            }
        } catch (e: VodOff) {
            return -1
        } catch (e: IOException) {
            return -1
        }
        // null means the gate turned the call away because the account is paused or over its cap.
        if (ans == null) return -1
        return when (ans) {
            is VodAns.Ok -> {
                val (items, total, per) = PortalVodParse.page(ans.js, src.base)
                if (maxOf(per, items.size) > 0) lane.per = maxOf(per, items.size)
                if (lane.pages < 0) {
                    lane.pages = when {
                        // Ceiling division: total 30 and per 14 give 3 pages.
                        per > 0 && total > 0 -> (total + per - 1) / per
                        items.isEmpty() -> 0
                        else -> -1
                    }
                }
                lane.next = pg + 1
                // An empty page ends the lane at the previous page. For example, an empty page 5
                // sets pages to 4 and next to 6, so the lane is done.
                if (items.isEmpty()) lane.pages = minOf(if (lane.pages >= 0) lane.pages else pg - 1, pg - 1)
                // The offset comes from the page number: page 3 with per 14 starts at 28. Search
                // results get no fixed group.
                keep(store, pid, type, if (group.isNotEmpty() && search.isEmpty()) group else null, items, (pg - 1) * lane.per)
            }
            // The server has nothing here, so the lane is marked done.
            is VodAns.None -> { lane.pages = 0; 0 }
            is VodAns.Odd -> { pause(pid); -1 }
            VodAns.Refused -> { pause(pid); -1 }
            VodAns.NoSession -> -1
        }
    }

    private fun keep(
        store: DesktopStore,
        pid: Long,
        type: String,
        group: String?,
        items: List<PortalItem>,
        from: Int,
    ): Int {
        val movies = ArrayList<Movie>()
        val shows = ArrayList<Show>()
        items.forEachIndexed { i, item ->
            val pre = if (type == "series") "s" else "v"
            val g = group ?: pre + item.category.ifEmpty { "*" }
            // Items without a fixed group get ordinals above 1,000,000, which places them after
            // the items of a fixed group.
            val ord = if (group != null) from + i else 1_000_000 + from + i
            if (type != "series" && !item.isSeries) {
                movies += PortalVodParse.movie(item, g, ord)
                PortalVod.keepInfo(pid, item.id, PortalVodParse.movieInfo(item))
            } else {
                // pre[0] passes 's' or 'v'.
                shows += PortalVodParse.show(item, g, ord, pre[0])
            }
        }
        store.portalAdd(pid, movies, shows, group == null)
        return movies.size + shows.size
    }

    /** Drop the gate's memory — for tests. */
    fun resetForTest() {
        synchronized(lock) { lastAt = 0L; calls.clear() }
        pausedUntil.clear()
        lanes.clear()
        lastNo = null
    }

    /**
     * Returns null when the categories cannot be read and an empty list when there are none. Odd
     * and refused replies also pause the account.
     */
    private fun refreshGroups(pid: Long, link: Stalker, type: String): List<Group>? {
        val ans = try {
            gated(pid) { link.vodCategoriesAns(type) }
        } catch (e: VodOff) {
            null
        } catch (e: IOException) {
            null
        }
        return when (ans) {
            null -> null
            is VodAns.Ok -> PortalVodParse.categories(ans.js, if (type == "series") "s" else "v")
            is VodAns.None -> emptyList()
            is VodAns.Odd -> { pause(pid); null }
            VodAns.Refused -> { pause(pid); null }
            VodAns.NoSession -> null
        }
    }

    private const val HOUR = 3_600_000L
}
