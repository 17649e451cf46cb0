/*
 * Matches the channels of one playlist file against a list of guide targets and sorts each target
 * into confident hits, twin groups, unclear cases or foreign cases. A single pass over the file's
 * channels builds lookup indexes first: lowercase ids, id keys built from ids that carry the
 * file's country code, exact, compact and word-set name keys, loose and generic word keys split by
 * feed, lead-word families, and callsign stations. Each target then walks a fixed ladder of rules:
 * user pick, tvg id, tvg key, name keys, loose, generic, then callsign. It stops at the first rule
 * that yields a hit or a conflict. The indexes exist only inside one call, so targets never share
 * matching state across files.
 */
package org.jallero.player.catalog

import java.text.Normalizer

object PublicGuide {

    /**
     * The lowercase country code captured from a file channel id is looked up here and compared
     * with the file's own country.
     */
    private val ID_CODES: Map<String, String>

    private val ALT_FEED: Regex

    /**
     * Names whose exact or compact key appears here are removed from name matching.
     */
    private val NOT_ONE_CHANNEL: Set<String>
    private val UHD_TAGS: Set<String>

    private val SPORTS_BRAND: Regex

    /**
     * Group 1 is taken as the name part of a channel id and group 2 as its lowercase country code.
     */
    private val FILE_ID: Regex
    private val COUNTRY_WORDS: Map<String, Set<String>>
    private val GENERIC: Set<String>
    private val GUIDE_DROP: Set<String>

    private val NETWORKS: Set<String>

    /**
     * Records which rule produced a match; matchFile tries these rules in roughly the declared
     * order.
     */
    enum class How {
        PICK, TVG_ID, TVG_KEY, EXACT, COMPACT, WORDS, FEED, LOOSE, GENERIC, CALLSIGN;

        // true when the match came from the channel name rather than a pick or a tvg id
        val byName: Boolean get() = this != PICK && this != TVG_ID && this != TVG_KEY
    }

    /**
     * A channel reachable by callsign, with the network words found in its name and the words left
     * after removing the callsign.
     */
    private class Station(val id: String, val nets: Set<String>, val rest: Set<String>)

    fun matchFile(
        code: String, chans: Map<String, List<String>>, targets: List<Target>,
        picks: Map<String, String>, home: String?, device: String?,
    ): Matches {
        val hits = HashMap<String, Hit>()
        val unclear = HashSet<String>()
        val foreign = HashSet<String>()
        val twins = HashMap<String, Twin>()
        val fileCountry = country(code)
        val us = fileCountry == "US"
        val many = HashMap<String, LinkedHashSet<String>>()
        val twinOf = HashMap<String, MutableList<String>>()
        val byLower = HashMap<String, String>(chans.size * 2)
        val idKey = HashMap<String, String>()
        val idKeyPlain = HashMap<String, String>()
        val exact = HashMap<String, String>()
        val compact = HashMap<String, String>()
        val set = HashMap<String, String>()
        val tagTokens = HashSet<String>()
        val loose = HashMap<String, String>()
        val general = HashMap<String, String>()
        val looseWordless = HashSet<String>()
        val family = HashMap<String, HashMap<String, HashSet<String>>>()
        // a null value marks a callsign claimed by more than one channel
        val native = HashMap<String, Station?>()
        /**
         * Index building: every name of every channel feeds several maps, so that later lookups
         * are plain map reads.
         */
        for ((id, names) in chans) {
            byLower.add(id.lowercase(), id)
            twinOf.getOrPut(twinId(id)) { ArrayList(2) } += id
            FILE_ID.matchEntire(id)?.let { m ->
                if (ID_CODES[m.groupValues[2].lowercase()] == fileCountry && fileCountry != null) {
                    val parts = m.groupValues[1].split('.', ' ', '_').filter { it.isNotEmpty() }
                    idKey.add(idLetters(parts.joinToString("")), id)
                    // Trailing quality parts are also dropped, so parts ["news","one","hd"] give a
                    // plain key from "newsone" besides the full one; nothing is added when no part
                    // was dropped or when every part was.
                    val kept = parts.dropLastWhile { it.lowercase() in setOf("hd", "sd", "fhd") }
                    if (kept.isNotEmpty() && kept.size < parts.size) idKeyPlain.add(idLetters(kept.joinToString("")), id)
                }
            }
            for (name in names) {
                if (otherScript(name)) continue
                val k = keys(name, true) ?: continue
                exact.add(k.exact, id, 'e', many); compact.add(k.compact, id, 'c', many)
                set.add(k.set, id, 's', many)
                val p = keys(name)
                val hasTags = p != null && p != k
                // A name whose plain keys differ from its tagged keys leaves tokens here, so a
                // target that only matches by plain key can later be treated as doubtful.
                if (hasTags) { tagTokens += "e|" + p!!.exact; tagTokens += "c|" + p.compact; tagTokens += "s|" + p.set }
                // Each name and its bracket-free form are walked once untagged and, when tags
                // exist, a second time just to record loose and generic tokens.
                for (n in listOfNotNull(name, withoutBrackets(name, names))) for (strip in listOf(false) + (if (hasTags) listOf(true) else emptyList())) {
                    val (b, fd) = feedOf(words(n, !strip), fileCountry)
                    if (b.isEmpty()) continue
                    // For countries in GUIDE_DROP, country words are removed unless that leaves
                    // too thin a list, in which case the full list is kept.
                    val stripped = if (fileCountry in GUIDE_DROP) dropCountryWords(b, fileCountry).let { if (it.size != b.size && tooThin(it, false)) null else it } ?: b else b
                    val base = stripped.filterNot { it in GENERIC }
                    if (strip) { tagTokens += "l|" + setKey(stripped); tagTokens += "l|" + setKey(b); if (base.isNotEmpty()) tagTokens += "g|" + setKey(base); continue }
                    val lk = setKey(stripped) + "|" + (fd ?: "")
                    loose.add(lk, id)
                    // When country words were removed, the key is marked wordless and the
                    // unstripped form is indexed too.
                    if (stripped.size != b.size) { looseWordless += lk; loose.add(setKey(b) + "|" + (fd ?: ""), id) }
                    if (base.isNotEmpty()) {
                        general.add(setKey(base) + "|" + (fd ?: ""), id)
                        val tries = family.getOrPut(lead(base)) { HashMap() }
                        // A lead word tracks at most 8 channel ids; an id already present can
                        // still gain more keys.
                        if (id in tries || tries.size < 8) tries.getOrPut(id) { HashSet() } += setKey(base)
                    }
                }
                val words = k.exact.split(' ')
                callsigns(words, fileCountry).firstOrNull()?.let { sign ->
                    val networks = words.filterTo(HashSet()) { it in NETWORKS }
                    // A callsign only becomes a station if the name also has a network word or
                    // starts with the callsign.
                    if (networks.isNotEmpty() || sign == words.first()) addStation(native, sign, Station(id, networks, rest(words, sign)))
                }
            }
        }
        for (t in targets) {
            val key = picks[t.id]
            if (key != null) {
                // A pick of "-" or one naming another file ends the search for this target with no
                // hit.
                if (key != "-" && key.substringBefore('|') == code)
                    matchFileById(chans, byLower, key.substringAfter('|'))?.let { hits[t.id] = Hit(it, How.PICK) }
                continue
            }
            val got = if (t.tvgId.isNotBlank()) matchFileById(chans, byLower, t.tvgId) else null
            if (got != null) { hits[t.id] = Hit(got, How.TVG_ID); continue }
            val stamp = if (t.tvgId.isNotBlank() && fileCountry != null) freeIdKey(t.tvgId) else null
            // A tvg-id key is only trusted when its country is this file's, the target's country
            // agrees or is unknown, and the name is in the expected script.
            if (stamp != null && stamp.first == fileCountry && (t.country == null || t.country == fileCountry) && !otherScript(t.name)) {
                val keyed = idKey[stamp.second] ?: idKeyPlain[stamp.second]
                if (keyed != null && keyed != "\u0000") {
                    val seen = matchFileMeaningful(words(stripCountry(t.name) ?: t.name))
                    val heard = (chans[keyed] ?: emptyList()).map { matchFileMeaningful(words(it)) } +
                        listOf(matchFileMeaningful(run { val g = FILE_ID.matchEntire(keyed)?.groupValues?.get(1)?.split('.', ' ') ?: emptyList<String>(); g.flatMap { words(it) } }))
                    // The keyed channel is accepted if the compact name key equals the id key, or
                    // if the target's meaningful words equal those of one of the channel's names
                    // or of its id.
                    if (keys(stripCountry(t.name) ?: t.name)?.compact == stamp.second || (seen.isNotEmpty() && heard.any { it == seen })) {
                        val group = twinOf[twinId(keyed)] ?: emptyList()
                        // When other ids share the keyed id's twin id, all of them go into a Twin,
                        // with the keyed id first.
                        if (group.size >= 2) { twins[t.id] = Twin(listOf(keyed) + (group - keyed), How.TVG_KEY); continue }
                        hits[t.id] = Hit(keyed, How.TVG_KEY); continue
                    }
                }
            }
            if (t.country != null && fileCountry != null && t.country != fileCountry) continue
            if (otherScript(t.name)) continue
            // The target counts as abroad when it has no country, a home is set and this file is
            // not from the home country; any hit or conflict then only marks it foreign.
            val abroad = t.country == null && home != null && fileCountry != home

            val nameVariants = listOfNotNull(t.name, stripCountry(t.name))
                .mapNotNull { keys(it, true) }.distinct()
                .filterNot { it.exact in NOT_ONE_CHANNEL || it.compact in NOT_ONE_CHANNEL }
            // Sports brands carrying a UHD tag, and alternate feeds, are only matched by their
            // tagged keys.
            val sportsUhd = nameVariants.any { it.exact.split(' ').any { w -> w in UHD_TAGS } && SPORTS_BRAND.containsMatchIn(it.exact) }
            val altFeed = ALT_FEED.containsMatchIn(Normalizer.normalize(decodeEntities(t.name), Normalizer.Form.NFKD).lowercase())
            // the plain (untagged) keys are only tried for ordinary channels
            val names = if (sportsUhd || altFeed) emptyList()
            else listOfNotNull(t.name, stripCountry(t.name)).mapNotNull { keys(it) }.distinct()
                .filterNot { it in nameVariants || it.exact in NOT_ONE_CHANNEL || it.compact in NOT_ONE_CHANNEL }
            // a plain key that some file channel only has with extra tags is not trusted on its own
            val guarded = names.any { tagTokens.contains("e|" + it.exact) || tagTokens.contains("c|" + it.compact) || tagTokens.contains("s|" + it.set) }
            var hit: Hit? = null
            var contested = false
            var soleTwin: Twin? = null
            // Tagged variants are tried first, then plain names unless guarded; within a pool,
            // exact beats compact beats word set.
            for (pool in listOf(nameVariants, if (guarded) emptyList() else names)) {
                for ((how, map, pick) in listOf(
                    Triple(How.EXACT, exact) { k: Keys -> k.exact },
                    Triple(How.COMPACT, compact) { k: Keys -> k.compact },
                    Triple(How.WORDS, set) { k: Keys -> k.set },
                )) {
                    for (k in pool) {
                        val h = map[pick(k)] ?: continue
                        // Short compact keys such as "abc1" (length 4) are skipped when the target
                        // has no country.
                        if (how == How.COMPACT && k.compact.length <= 4 && t.country == null) continue
                        if (h == "\u0000") {
                            contested = true
                            // Rebuilds the key used in `many`, for example "e|" plus the exact key
                            // for EXACT; WORDS maps to 's' rather than 'w'.
                            val tip = (if (how == How.WORDS) 's' else how.name.first().lowercaseChar()).toString() + "|" + pick(k)
                            val ids = many[tip] ?: emptySet()
                            // The conflict can still be resolved if every colliding id shares one
                            // twin id.
                            if (ids.size >= 2 && ids.map { twinId(it) }.distinct().size == 1) soleTwin = Twin(ids.toList(), how)
                        } else hit = Hit(h, how)
                        break
                    }
                    if (hit != null || contested) break
                }
                if (hit != null || contested) break
            }
            // A guarded target whose plain keys would have matched is marked as a conflict rather
            // than left unmatched.
            if (hit == null && guarded && !contested &&
                names.any { exact[it.exact] != null || compact[it.compact] != null || set[it.set] != null }) contested = true
            if (hit == null && !contested && altFeed) contested = true
            if (hit == null && !contested) {
                val hunt = nameVariants.map { it.exact.split(' ') to false } +
                    (if (guarded) emptyList() else names.map { it.exact.split(' ') to true })
                // Country words of other countries that are longer than 3 letters are used to
                // reject names that point to another country.
                val foreignWords = COUNTRY_WORDS.filterKeys { it != fileCountry }.values.flatten().filter { it.length > 3 }.toSet()
                // The loose pass only runs for targets with a known country or when the device is
                // "US".
                if (t.country != null || device == "US") {
                    for ((w, plain) in hunt) {
                        val (b, fd) = feedOf(w, fileCountry)
                        val stripped = dropCountryWords(b, fileCountry)
                        if (tooThin(stripped, false) || matchFileOneChannelOnly(foreignWords, stripped)) continue
                        val lk = setKey(stripped)
                        if (plain && tagTokens.contains("l|$lk")) { contested = true; break }
                        val raised = byFeed(loose, lk, fd, us) ?: continue
                        if (raised == "\u0000") { contested = true; break }
                        // A key that came from a country-stripped name is skipped if its word
                        // family is too crowded to tell the raised channel apart.
                        if ((looseWordless.contains("$lk|${fd ?: ""}") || looseWordless.contains("$lk|east") || looseWordless.contains("$lk|")) &&
                            matchFileCrowded(family, stripped.filterNot { it in GENERIC }.ifEmpty { stripped }, raised)) continue
                        hit = Hit(raised, if (fd != null) How.FEED else How.LOOSE); break
                    }
                }
                // Generic matching, which drops GENERIC words, is limited to targets with a known
                // country.
                if (hit == null && !contested && t.country != null) {
                    for ((w, plain) in hunt) {
                        val (b, fd) = feedOf(w, fileCountry)
                        val g = dropCountryWords(b, fileCountry).filterNot { it in GENERIC }
                        if (tooThin(g) || matchFileOneChannelOnly(foreignWords, g)) continue
                        if (plain && tagTokens.contains("g|" + setKey(g))) { contested = true; break }
                        val raised = byFeed(general, setKey(g), fd, us) ?: continue
                        if (raised == "\u0000") { contested = true; break }
                        if (!matchFileCrowded(family, g, raised)) { hit = Hit(raised, How.GENERIC); break }
                    }
                }
                // callsign fallback: a local station found by its call letters and a shared network
                if (hit == null && !contested) {
                    val seen = hashSetOf<String>(); var trouble = false
                    for ((w, _) in hunt) {
                        val networks = w.filter { it in NETWORKS }.toSet()
                        if (networks.isEmpty()) continue
                        for (sign in callsigns(w, fileCountry)) {
                            if (!native.containsKey(sign)) continue
                            val s = native[sign]
                            if (s == null) { trouble = true; continue }
                            val r = rest(w, sign)
                            // Without networks, a station needs the same non-empty leftover words;
                            // with networks, it must share one and the leftovers must be empty or
                            // contain one another.
                            val ours = if (s.nets.isEmpty()) r.isNotEmpty() && r == s.rest
                            else s.nets.intersect(networks).isNotEmpty() && (r.isEmpty() || s.rest.isEmpty() || r.containsAll(s.rest) || s.rest.containsAll(r))
                            if (ours) seen += s.id
                        }
                    }
                    when {
                        seen.size == 1 -> hit = Hit(seen.first(), How.CALLSIGN)
                        // More than one station found, or a callsign claimed by several channels,
                        // makes the target unclear.
                        seen.size > 1 || trouble -> contested = true
                    }
                }
            }
            when {
                // Order decides the bucket: abroad first, then a twin group (never for guarded
                // targets), then unclear, then a hit.
                abroad -> if (contested || hit != null) foreign += t.id
                contested && soleTwin != null && !guarded -> twins[t.id] = soleTwin
                contested -> unclear += t.id
                hit != null -> hits[t.id] = hit
            }
        }
        /**
         * Targets matched by none of the rules appear in no bucket.
         */
        return Matches(hits, unclear, foreign, twins)
    }

}
