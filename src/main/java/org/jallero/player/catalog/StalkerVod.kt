/*
 * Wraps the portal's movie and series commands as Stalker extensions. Each one is a vodCall with a
 * command name, the type and an action, and each checks PortalVod.ENABLED before any network work.
 * The *Ans functions return the raw VodAns, while vodCategories and vodPage turn every other
 * answer and every failed parse into empty results. seasonPage and vodLink run inside
 * PortalVod.gate, read a null from it as NoSession, and throw on refusals.
 */
package org.jallero.player.catalog

import java.io.IOException

import org.json.JSONObject

// The portal's movies and series, done Stalker's way. Each call returns a VodAns
// so callers can tell refusals and odd answers from empty libraries.

// Categories. Series use MAG's "ser_cat" command name, movies "vod_cat".
fun Stalker.vodCategoriesAns(type: String): VodAns {
    if (!PortalVod.ENABLED) throw VodOff()
    return vodCall(
        if (type == "series") "ser_cat" else "vod_cat",
        type, "get_categories")
}

/**
 * Series groups are parsed with tag "s" and movies with "v"; a null parse also gives an empty
 * list.
 */
fun Stalker.vodCategories(type: String): List<Group> =
    when (val a = vodCategoriesAns(type)) {
        is VodAns.Ok -> PortalVodParse.categories(a.js, if (type == "series") "s" else "v")
                            ?: emptyList()
        else -> emptyList()
    }

// One category page, ordered by date added unless told otherwise. An empty
// search isn't sent.
fun Stalker.vodPageAns(
    type: String, category: String, page: Int,
    sortby: String = "added", search: String = "",
): VodAns {
    if (!PortalVod.ENABLED) throw VodOff()
    val dir = if (type == "series") "ser_list" else "vod_list"
    // Only category, sortby and page vary; every other filter is always sent at the same fixed
    // value.
    val p = mutableMapOf("category" to category, "genre" to "*", "sortby" to sortby,
                         "fav" to "0", "hd" to "0", "not_ended" to "0",
                         "abc" to "*", "years" to "*", "p" to "$page")
    if (search.isNotEmpty()) p["search"] = search
    // Sends a 25 s connect and 3 s read timeout, while the category call passes none.
    return vodCall(dir, type, "get_ordered_list", p, connectMs = 25_000, timeoutMs = 3_000)
}

/**
 * Always uses "added" order and no search, and any failure gives (empty, 0, 0).
 */
fun Stalker.vodPage(type: String, category: String, page: Int): Triple<List<PortalItem>, Int, Int> =
    when (val a = vodPageAns(type, category, page)) {
        is VodAns.Ok -> PortalVodParse.page(a.js, src.base) ?: Triple(emptyList(), 0, 0)
        else -> Triple(emptyList(), 0, 0)
    }

// One page of a series' seasons, fetched through PortalVod's gate. Odd answers
// are reported through [odd]; refusals and a missing session mean "try later".
fun Stalker.seasonPage(
    type: String, movieId: String, seasonId: String, page: Int,
    odd: (VodShape) -> Unit = {}, pid: Long = 0L, user: Boolean = true,
): Triple<List<PortalItem>, Int, Int> {
    if (!PortalVod.ENABLED) throw VodOff()
    if (user) awaitLogin(10_000)   // only for user-driven browses
    // Kind "s" goes to the gate along with the caller's pid and user flag.
    return when (val a = PortalVod.gate(pid, user, "s") {
        vodCall("seasons", type, "get_ordered_list", mapOf(
            "movie_id" to movieId, "season_id" to seasonId, "episode_id" to "0",
            "category" to "*", "genre" to "*", "sortby" to "added",
            "fav" to "0", "hd" to "0", "not_ended" to "0", "abc" to "*", "years" to "*",
            "p" to "$page"))
    } ?: VodAns.NoSession) {
        is VodAns.Ok -> PortalVodParse.page(a.js, src.base) ?: Triple(emptyList(), 0, 0)
        is VodAns.None -> { a.shape?.let(odd); Triple(emptyList(), 0, 0) }
        is VodAns.Odd -> { odd(a.shape); Triple(emptyList(), 0, 0) }
        // Both become VodLater with 1,800,000 ms, which is 30 minutes, while None and Odd only
        // report their shape and return an empty page.
        VodAns.Refused, VodAns.NoSession -> throw VodLater(
            PortalVod.NOT_NOW, 1_800_000L)
    }
}

// The play-path resolve: one create_link call turns the stored cmd into a playable url.
// A 5xx odd answer is an I/O failure; refusals and a missing session are refusals.
fun Stalker.vodLink(cmd: String, series: Int = 0, pid: Long = 0L,
                    odd: (VodShape) -> Unit = {}): String {
    // Unlike the browse calls, this throws ArchiveRefused instead of VodOff.
    if (!PortalVod.ENABLED) throw ArchiveRefused(PortalVod.OFF)
    awaitLogin(10_000)
    val js: Any? = when (val a = PortalVod.gate(pid, true, if (series > 0) "s" else "m") {
        // Always sent with type "vod"; series goes as text, or empty when it is 0 or less.
        vodCall("link", "vod", "create_link", mapOf(
            "cmd" to cmd, "series" to if (series > 0) "$series" else "",
            "forced_storage" to "", "disable_ad" to "0", "download" to "0",
            "force_ch_link_check" to "0"), connectMs = 15_000)
    } ?: VodAns.NoSession) {
        is VodAns.Ok -> a.js
        is VodAns.None -> { a.shape?.let(odd); null }
        is VodAns.Odd -> { odd(a.shape)
            // A status of 500 or above throws after [odd] has seen the shape, and a lower status
            // falls through with js null.
            if (a.shape.status >= 500) throw IOException("The portal didn't answer properly."); null }
        VodAns.Refused, VodAns.NoSession -> throw ArchiveRefused(PortalVod.NOT_NOW)
    }
    // A parsed link is returned before any error key is read.
    StalkerParse.link(js)?.let { return it }
    // A JSON answer carrying a non-empty, non-"0" error key is the portal's own rejection.
    val err = (js as? JSONObject)?.optString("error")?.trim().orEmpty()
    // Example: the error " 0 " trims to "0", so it is no rejection and the direct-cmd fallback
    // still runs.
    if (err.isNotEmpty() && err != "0") {

            throw ArchiveRefused(when (err) {
                "nothing_to_play" -> PortalVod.NOT_THERE
                "limit" -> StalkerParse.BUSY
                "link_fault" -> StalkerParse.NO_SERVER
                else -> PortalVod.COULDNT })
    }
    StalkerParse.directOf(cmd)?.let { return it }   // cmd that is already a direct link
    // A null js, as from None or an Odd under 500, gets the generic text, and an answer with no
    // link gets the other.
    throw ArchiveRefused(if (js == null) PortalVod.COULDNT
                         else PortalVod.NO_LINK)
}
