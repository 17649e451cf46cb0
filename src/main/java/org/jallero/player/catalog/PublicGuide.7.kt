/*
 * Reads one XMLTV guide stream for a source code, matches its channels to targets, and forwards
 * programmes that fall in a window around now. readFile builds shared mutable state and hands it
 * to the channel and programme callbacks given to Xmltv.parse: want sets, counters in Ref wrappers
 * and per-channel title tallies. The twin loop and the drop pass run after the parse returns,
 * because both read what those callbacks filled. The private helpers below support name and key
 * matching through bracket removal, id lookup and filtering of meaningful words.
 */
package org.jallero.player.catalog

import java.io.InputStream
import kotlin.jvm.internal.Ref

// This file is one part of the PublicGuide object. It holds the file-reading entry point
// and small helpers used by the word, key and matching code in the other parts.
// Members used here and declared in other parts:
//   fun gid(code: String, id: String): String
//   fun deviceCountry(locale: Locale = ...): String
//   fun words(s: String, z: Boolean = ...): List<String>
//   fun keys(s: String, z: Boolean = ...): Keys?
//   private fun initials(w: List<String>, all: Boolean): String
//   fun matchFile(code: String, chans: Map<String, List<String>>, targets: List<Target>, picks: Map<String, String>, home: String? = null, device: String? = deviceCountry()): Matches
//   private fun isWanted(want: HashSet<String>, twinIds: HashSet<String>, it: String): Boolean
//   private fun showsFor(twinProgs: HashMap<String, ArrayList<Prog>>, id: String): Set<Pair<Long, String>>
//   private fun unclear(state: FillState, chid: String)
//   private fun accept(country: Ref.ObjectRef<Map<String, String>>, state: FillState, code: String, wantGid: HashMap<String, String>, want: HashSet<String>, matched: Ref.IntRef, hows: HashMap<String, String>, chid: String, hit: Hit): Boolean
//   private fun channelsLoaded(gch: Ref.IntRef, onChannels: (Map<String, List<String>>) -> Unit, targets: List<Target>, code: String, picks: Map<String, String>, state: FillState, device: String?, country: Ref.ObjectRef<Map<String, String>>, twins: Ref.ObjectRef<Map<String, Twin>>, twinIds: HashSet<String>, want: HashSet<String>, guideNames: HashMap<String, String>, wantGid: HashMap<String, String>, matched: Ref.IntRef, hows: HashMap<String, String>, it: Map<String, List<String>>)
//   private fun programLoaded(from: Long, to: Long, want: HashSet<String>, twinIds: HashSet<String>, now: Long, soonEnd: Long, firstTitle: HashMap<String, String>, varied: HashSet<String>, soonCount: HashMap<String, Int>, notPh: HashSet<String>, guideNames: HashMap<String, String>, notName: HashSet<String>, twinProgs: HashMap<String, ArrayList<Prog>>, onProg: (Prog) -> Unit, code: String, progs: Ref.IntRef, it: Prog)
//   the initialisers of FEED_WORDS_FED, COUNTRY_WORDS and GENERIC
object PublicGuide {

    /**
     * Only its keys are read here: when a bracket holds a single word that is a key of this map,
     * withoutBracketsReplace keeps the bracket.
     */
    private val FEED_WORDS_FED: Map<String, String>

    /**
     * meaningful rejects any word found in any of these value sets.
     */
    private val COUNTRY_WORDS: Map<String, Set<String>>

    /**
     * meaningful rejects words in this set.
     */
    private val GENERIC: Set<String>

    fun readFile(
        code: String,
        input: InputStream,
        targets: List<Target>,
        picks: Map<String, String>,
        state: FillState,
        now: Long,
        onProg: (Prog) -> Unit,
        onChannels: (Map<String, List<String>>) -> Unit = {},
        device: String? = deviceCountry()
    ): FileResult {
        // Programmes from three days back to two days ahead are kept.
        val from = now - 259_200_000L
        // 172,800,000 ms is 48 hours.
        val to = now + 172_800_000L
        val want = HashSet<String>()
        val wantGid = HashMap<String, String>()
        // These counters are Ref wrappers so the callbacks and helpers can change them, and
        // readFile reads the final totals into FileResult.
        val gch = Ref.IntRef()
        val matched = Ref.IntRef()
        val progs = Ref.IntRef()
        val hows = HashMap<String, String>()
        // Starts empty and is a Ref so channelsLoaded can replace the whole map, which accept then
        // reads.
        val country = Ref.ObjectRef<Map<String, String>>()
        country.element = emptyMap()
        val soonEnd = now + 172_800_000L
        val guideNames = HashMap<String, String>()
        val firstTitle = HashMap<String, String>()
        val varied = HashSet<String>()
        val notPh = HashSet<String>()
        val notName = HashSet<String>()
        val soonCount = HashMap<String, Int>()
        // Filled by channelsLoaded during the parse and walked once the parse has returned.
        val twins = Ref.ObjectRef<Map<String, Twin>>()
        twins.element = emptyMap()
        val twinIds = HashSet<String>()
        val twinProgs = HashMap<String, ArrayList<Prog>>()
        // The filter checks both want and twinIds, so programmes of twin candidates are collected
        // before any of them has been chosen.
        Xmltv.parse(
            Xmltv.unpack(input),
            { isWanted(want, twinIds, it) },
            {
                channelsLoaded(
                    gch, onChannels, targets, code, picks, state, device, country, twins,
                    twinIds, want, guideNames, wantGid, matched, hows, it
                )
            },
            {
                programLoaded(
                    from, to, want, twinIds, now, soonEnd, firstTitle, varied, soonCount,
                    notPh, guideNames, notName, twinProgs, onProg, code, progs, it
                )
            }
        )
        // A twin group is only taken when every candidate with shows airs mostly the same
        // programmes as the one with the most shows.
        for ((chid, tw) in twins.element) {
            // Each candidate's shows come from showsFor as a set of (Long, String) pairs.
            // Candidates with none are dropped, and the rest are sorted with the most shows first.
            val withShows = tw.ids
                .map { it to showsFor(twinProgs, it) }
                .filter { it.second.isNotEmpty() }
                .sortedByDescending { it.second.size }
            val best = withShows.firstOrNull()
            // Example: best has 100 shows and another candidate has 40, so at least 0.9 × 40 = 36
            // of its 40 must be in best's set. With one candidate, drop(1) is empty and the test
            // passes. With no candidates, best is null and the group is marked unclear.
            val same = best != null && withShows.drop(1).all { (_, s) ->
                s.count { it in best.second } >= 0.9 * minOf(s.size, best.second.size)
            }
            if (!same) {
                unclear(state, chid)
                continue
            }
            // same is true only when best is non-null.
            val id = best!!.first
            // Read before accept, which may add id to want. The buffered programmes are replayed
            // only for an id that was not already wanted.
            val already = want.contains(id)
            if (accept(country, state, code, wantGid, want, matched, hows, chid, Hit(id, tw.how)) && !already) {
                for (p in twinProgs[id] ?: emptyList()) {
                    // The gid is rewritten through gid(code, …), the same form that dropGids and
                    // state.chosen compare against.
                    onProg(p.copy(gid = gid(code, p.gid)))
                    progs.element++
                }
            }
        }
        // && binds tighter than ||, so a channel is kept only when it is in notPh and either has
        // fewer than 3 soon shows or is both varied and in notName. Example: a channel in notPh
        // with 5 soon shows that is varied but not in notName is dropped.
        val dropGids = firstTitle.keys
            .filter { it !in notPh || !((soonCount[it] ?: 0) < 3 || it in varied && it in notName) }
            .map { gid(code, it) }
            .toSet()
        if (dropGids.isNotEmpty()) {
            // The matching keys are copied to a list before the removals. Each removed choice
            // lowers matched, so the result counts only the choices that remain.
            for (chid in state.chosen.filterValues { it in dropGids }.keys.toList()) {
                state.chosen.remove(chid)
                state.loose.remove(chid)
                matched.element--
            }
        }
        return FileResult(code, gch.element, matched.element, progs.element, hows)
    }

    /**
     * Later calls overwrite earlier mappings for the same word.
     */
    private fun putTokens(map: MutableMap<String, String>, c: String, vararg w: String) {
        for (x in w) {
            map[x] = c
        }
    }

    /**
     * Quotes the text so regex metacharacters in it match literally.
     */
    private fun escapeAlt(it: String): CharSequence = Regex.escape(it)

    /**
     * Example: with device "de", c = "de" needs 1, a c in biggest needs 3, and any other c needs
     * 10.
     */
    private fun autoCodesNeed(device: String, biggest: Set<String>, c: String): Int =
        if (c == device) 1 else if (c in biggest) 3 else 10

    /**
     * Pads group 1 with spaces so it stands as its own word.
     */
    private fun spaced(it: MatchResult): CharSequence = " " + it.groupValues[1] + " "

    /**
     * Glues "plus" to the front of group 1 and adds a trailing space.
     */
    private fun plusWord(it: MatchResult): CharSequence = " plus" + it.groupValues[1] + " "

    /**
     * An empty string stays empty.
     */
    private fun firstLetter(it: String): CharSequence = it.take(1)

    // Drops a bracketed part of a name when it is an acronym of the words before it, or
    // when the name without it is another known key and the bracket holds no digits.
    private fun withoutBracketsReplace(
        n: String,
        otherKeys: Set<String>,
        changed: Ref.BooleanRef,
        m: MatchResult
    ): CharSequence {
        // Group 1 is the text inside the bracket.
        val inner = m.groupValues[1]
        val iw = words(inner)
        // Brackets holding '+' or no words are kept, as is a single word that is a FEED_WORDS_FED
        // key.
        if ('+' !in inner && iw.isNotEmpty() &&
            (iw.size != 1 || !FEED_WORDS_FED.containsKey(iw[0]))
        ) {
            val out = words(n.substring(0, m.range.first))
            val oi = initials(out, false)
            // Either a single inner word starts with the initials of the preceding words, with
            // those initials at least two letters long, or the initials of several inner words
            // equal the preceding words joined together.
            val acronym = iw.size == 1 && oi.length >= 2 && iw[0].startsWith(oi) ||
                    iw.size >= 2 && out.isNotEmpty() && initials(iw, true) == out.joinToString("")
            // If keys gives null, the test is false, so the bracket is not treated as an alias.
            val alias = keys(n.removeRange(m.range))?.exact in otherKeys
            if (acronym) {
                // The flag tells the caller that a replacement happened. Returning a space keeps
                // the words on either side apart.
                changed.element = true
                return " "
            } else if (alias && inner.none { it.isDigit() }) {
                changed.element = true
                return " "
            } else {
                return m.value
            }
        }
        return m.value
    }

    // A lower-cased id mapped to "\u0000" is shared by several channels and matches none.
    private fun byId(chans: Map<String, List<String>>, byLower: HashMap<String, String>, v: String): String? {
        // A trimmed exact id is tried first, then a case-insensitive lookup through byLower.
        val id = v.trim()
        return if (chans.containsKey(id)) {
            id
        } else {
            byLower[id.lowercase()]?.takeIf { it != "\u0000" }
        }
    }

    /**
     * Duplicates collapse into the set. The length check also means the all-digit test never sees
     * an empty string.
     */
    private fun meaningful(w: Collection<String>): Set<String> =
        w.filter {
            it.length >= 2 && it !in GENERIC && !it.all(Character::isDigit) &&
                    COUNTRY_WORDS.values.none { cw -> cw.contains(it) }
        }.toSet()

    /**
     * These accessors can be passed as function references to select one key form.
     */
    private fun exactOf(k: Keys): String = k.exact

    private fun compactOf(k: Keys): String = k.compact

    private fun setKeyOf(k: Keys): String = k.set
}
