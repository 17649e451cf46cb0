/*
 * Normalizes channel names and ids into comparable matching keys: helpers peel off feed
 * qualifiers, trailing country words and bracketed text, find callsigns, and judge whether a name
 * is too thin to match. Every helper reads lookup tables held in this singleton's lateinit fields,
 * so all of them must be assigned before any call. Station candidates go into a map where
 * conflicting ids cancel to null, and byFeed resolves ids from "key|feed" strings.
 */
package org.jallero.player.catalog

object PublicGuide {
    /**
     * Reading any of these lateinit tables before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ID_CODES: Map<String, String>
    private lateinit var NOT_ONE_CHANNEL: Set<String>
    private lateinit var FREE_ID: Regex                  // groups: channel, code, feed
    private lateinit var ID_PLAIN_FEEDS: Set<String>
    private lateinit var ID_FEEDS: Map<String, String>   // feed → suffix appended to the channel
    private lateinit var FEED_WORDS: Map<String, String>   // trailing lone word → canonical feed
    private lateinit var FEED_WORDS_FED: Map<String, String> // same, when the name ended in "feed"
    private lateinit var COUNTRY_WORDS: Map<String, Set<String>>
    private lateinit var GENERIC: Set<String>
    private lateinit var COMMON: Set<String>
    private lateinit var NUMBER_WORDS: Map<String, String>
    private lateinit var BRACKETS: Regex
    private lateinit var NETWORKS: Set<String>
    private lateinit var CALL_US: Regex
    private lateinit var CALL_CA: Regex
    private lateinit var NOT_CALL: Set<String>
    private lateinit var REST_SKIP: Set<String>
    private lateinit var FEEDS: List<String>

    private class Station(val id: String, val nets: Set<String>, val rest: Set<String>)

    /**
     * The id dialect: "channel feed code" → (code, channel) (+ the feed's suffix).
     * Returns null unless the code is known and the feed is a plain feed or a mapped one.
     */
    internal fun freeIdKey(tvgId: String): Pair<String, String>? {
        val m = FREE_ID.matchEntire(tvgId.trim()) ?: return null
        val code = ID_CODES[m.groupValues[2].lowercase()] ?: return null
        val feed = m.groupValues[3].lowercase()
        // The channel part is reduced with idLetters, and anything under two characters is
        // rejected.
        val c = m.groupValues[1].idLetters().takeIf { it.length >= 2 } ?: return null
        if (c in NOT_ONE_CHANNEL) return null
        return when (feed) {
            in ID_PLAIN_FEEDS -> code to c                               // feed is part of the channel
            in ID_FEEDS -> code to (c + ID_FEEDS[feed])                  // a mapped qualifier token
            else -> null
        }
    }

    /** Peel a trailing feed word off a name's channel part → (rest, canonical feedName-or-null).
     *  A word only counts as a feed when something precedes it. */
    internal fun feedOf(w: List<String>, country: String?): Pair<List<String>, String?> {
        if (w.size < 2) return w to null
        var list = w
        var deference = false
        // The trailing word is dropped only when at least three words are present, so
        // ["fox","west","feed"] looks up "west", with "feed" switching to FEED_WORDS_FED; on a
        // lookup miss the untouched input, feed word included, is returned.
        if (list.size >= 3 && list.last() in setOf("feed", "coast")) {
            deference = list.last() == "feed"
            list = list.dropLast(1)
        }
        val table = if (deference) FEED_WORDS_FED else FEED_WORDS
        val d = table[list.last()] ?: return w to null
        // "pacific" becomes "west" only for US names; other countries keep "pacific".
        val canon = if (d == "pacific" && country == "US") "west" else d
        return list.dropLast(1) to canon
    }

    /** Too few/meaningless channel words to guarantee two services mean one channel. */
    internal fun tooThin(w: List<String>, brack: Boolean = true): Boolean {
        // [] and ["5"] are thin; passing brack=false skips the short-lone-word test, so ["abc"]
        // passes unless it is in COMMON.
        if (w.isEmpty() || w.all { it.all { c -> c.isDigit() } }) return true // channel-number names
        if (w.size == 1 && w[0] in COMMON) return true
        if (brack && w.size == 1 && w[0].length <= 3) return true // a short lone word
        return false
    }

    /** Drop trailing country/demonym words, unless only generic or numeric words would remain. */
    internal fun dropCountryWords(w: List<String>, country: String?): List<String> {
        val cw = COUNTRY_WORDS[country] ?: return w
        val out = w.dropLastWhile { it in cw }
        // The input is returned unchanged when no word was dropped or when every word would be
        // dropped.
        if (out.size == w.size || out.isEmpty()) return w
        if (out.all { it in GENERIC || it.all { c -> c.isDigit() } }) return w
        return out
    }

    /**
     * Falls back to the first word when every word is "the"; an empty list throws
     * NoSuchElementException.
     */
    private fun lead(w: List<String>) = w.firstOrNull { it != "the" } ?: w.first()

    /**
     * The key ignores word order and repeats, so ["news","sky"] and ["sky","news","sky"] both give
     * "news sky".
     */
    private fun setKey(w: List<String>): String =
        w.map { NUMBER_WORDS[it] ?: it }.distinct().sorted().joinToString(" ")

    private fun initials(w: List<String>, all: Boolean): String {
        // With all=false, ["bank","of","america"] gives "ba"; with all=true it gives "boa".
        val kept = if (all) w else w.filter { it !in setOf("and", "the", "of") }
        return kept.joinToString("") { it.take(1) }
    }

    internal fun withoutBrackets(n: String, others: List<String> = emptyList()): String? {
        val o = others.filter { it != n }.mapNotNull { keys(it)?.exact }.toSet()
        var changed = false
        // Each bracketed part is removed if it matches another name's exact key or is already
        // implied by n's clean form; otherwise it is unwrapped and counted as a change. Null means
        // nothing was unwrapped.
        val r = BRACKETS.replace(n) { m ->
            val t = m.groupValues[1].cleanWord()
            if (t in o) return@replace " "
            val cw = keys("$n $t")
            if (cw != null && (" ${cw.clean} ") in n) return@replace " "
            changed = true
            " $t "
        }
        return if (changed) r else null
    }

    /** Words of a name that look like US/CA callsigns and are not networks or excluded words. */
    internal fun callsigns(w: List<String>, country: String?): List<String> =
        w.filter { it !in NOT_CALL && it !in NETWORKS &&
            ((country == "US" || country == "CA") && CALL_US.matches(it) || (country == "CA" && CALL_CA.matches(it))) }

    /** The part of a callsign-led name that carries the station's meaning. */
    private fun rest(w: List<String>, call: String): Set<String> =
        w.filter { it != call && it !in NETWORKS && it !in REST_SKIP && !it.all { c -> c.isDigit() } }.toSet()

    /** Register one candidate — first station wins, and two DIFFERENT stations contend to null. */
    private fun MutableMap<String, Station?>.addStation(k: String, s: Station) {
        // Re-adding the same id changes nothing, while a different id sets null, and a null entry
        // stays null because no id equals it.
        if (k !in this) this[k] = s
        else if (this[k]?.id != s.id) this[k] = null
    }

    /** Resolve an id by key and feed ("" = no feed); for US, a lone unqualified feed stands in for
     *  "east" and an "east" feed stands in for no feed. */
    private fun byFeed(m: Map<String, String>, key: String, f: String?, us: Boolean): String? {
        val f2 = f ?: ""
        m["$key|$f2"]?.let { return it }
        if (!us) return null
        // have == listOf("") means the only FEEDS entry present for this key is the no-feed one;
        // for example, with only "abc|" stored, f="east" returns that entry.
        val have = FEEDS.filter { "$key|$it" in m }
        if (f == "east" && have == listOf("")) return m["$key|"]
        if (f == null && "east" in have) return m["$key|east"]
        return null
    }

}
