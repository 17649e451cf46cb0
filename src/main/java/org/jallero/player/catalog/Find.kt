/*
 * Turns raw catalog names into space-padded search keys and scores how well a search string
 * matches such a key. fold and words produce lowercase ASCII tokens; key uses them to split core
 * words from quality tags and leading code prefixes, which it writes after a "~" marker. rank
 * expects a key built by key and folded query words, and tries cheap exact and prefix tests before
 * the typo-tolerant prefixDistance, whose limit comes from allowed.
 */
package org.jallero.player.catalog

import java.text.Normalizer
import java.util.Locale

/** Catalog name handling: ASCII-fold, tokenize, build keys, and rank names against a search string. */
object Find {
    private val MARKS = "\\p{Mn}+".toRegex()
    private val SEP = "[^\\p{L}\\p{N}]+".toRegex()

    val TAGS = setOf(
        "hd", "fhd", "uhd", "sd", "4k", "8k", "hevc", "h264", "h265",
        "x264", "x265", "hdr", "hdr10", "1080p", "720p", "2160p",
        "50fps", "60fps", "fps",
    )

    /**
     * The code must be followed by a closing bracket, a colon, or a space and then a dash or «»»,
     * so «NL: Film» and «[DE] Film» match but «NLFilm» does not.
     */
    private val PREFIX = "^\\s*[|\\[(]?\\s*([A-Z]{2,3}|4K|8K)\\s*(?:[|\\])]\\s*[|:»]?|:|\\s[-–»])\\s*".toRegex()

    // Letters NFD does not split into a base letter and marks, mapped to their ASCII spelling.
    private val SPECIAL = mapOf(
        'ß' to "ss", 'æ' to "ae", 'œ' to "oe", 'ø' to "o", 'ł' to "l",
        'đ' to "d", 'ð' to "d", 'þ' to "th", 'ı' to "i",
    )

    /** Accent-fold + lowercase. NFD splits «é» into «e»+combining, which the regex then drops. */
    fun fold(s: String): String {
        val n = Normalizer.normalize(s, Normalizer.Form.NFD).replace(MARKS, "").lowercase()
        // Lowercasing comes first, so SPECIAL needs only lowercase keys, and names without such
        // letters return without a copy.
        if (n.none { it in SPECIAL }) return n
        val b = StringBuilder(n.length + 4)
        for (c in n) {
            val rep = SPECIAL[c]
            if (rep == null) b.append(c) else b.append(rep)
        }
        return b.toString()
    }

    /** Folded word tokens of a raw name, for query construction. */
    fun words(s: String): List<String> = fold(s).split(SEP).filter { it.isNotEmpty() }

    /**
     * The key a raw name is stored under: the folded words padded with spaces, with tags placed
     * after a "~" marker behind the core words. Quality words from [TAGS] become tags unless they
     * are all the name has.
     *
     * Up to two leading prefixes of two or three capital letters (or 4K/8K), such as «NL:» or
     * «[DE]», are moved to the tags as well, but only when letters or digits follow them, so a
     * name never loses its whole core.
     */
    fun key(raw: String): String {
        var s = raw
        val tags = ArrayList<String>(4)

        // The second pass strips a stacked prefix: «[DE] NL: Film» yields the tags de and nl.
        repeat(2) {
            val p = PREFIX.find(s) ?: return@repeat
            // The prefix stays when only punctuation or nothing follows it, so «NL: » alone keeps
            // nl as its core.
            if (p.range.last + 1 >= s.length || !s.substring(p.range.last + 1).any { it.isLetterOrDigit() }) {
                return@repeat
            }
            tags += fold(p.groupValues[1])
            s = s.substring(p.range.last + 1)
        }

        val w = words(s)
        // A name made only of tags, such as «4K HD», keeps them as its core rather than leaving it
        // empty.
        val core = w.filter { it !in TAGS }.ifEmpty { w }
        tags += w.filter { it in TAGS && it !in core }
        val tail = if (tags.isEmpty()) "" else "~ ${tags.joinToString(" ")} "
        // Example: «NL: Film HD» gives " film ~ nl hd ".
        return " ${core.joinToString(" ")} $tail"
    }

    /** Folded query words, at most six. */
    fun query(q: String): List<String> = words(q).take(6)

    /** Max typos allowed for a query word: none below length 4, one below 7, otherwise two. */
    fun allowed(len: Int) = if (len < 4) 0 else if (len < 7) 1 else 2

    /**
     * Damerau prefix distance: a prefix of [word] no longer than len(w)+max, with adjacent swaps
     * costing 1. Rows stop as soon as a whole row exceeds [max], so hopeless pairs exit early.
     */
    fun prefixDistance(w: String, word: String, max: Int): Int {
        val n = w.length
        val m = minOf(word.length, n + max)
        // An empty query word matches any name at distance 0.
        if (n == 0) return 0
        var pp = IntArray(n + 1)
        var prev = IntArray(n + 1) { it } // row for j = 0
        var cur = IntArray(n + 1)
        var best = prev[n]
        // Row j compares w with the first j characters of word, and best keeps the minimum over
        // all prefix lengths, so the rest of word costs nothing.
        for (j in 1..m) {
            cur[0] = j
            var rowMin = cur[0]
            for (i in 1..n) {
                val cost = if (w[i - 1] == word[j - 1]) 0 else 1
                var v = minOf(prev[i] + 1, cur[i - 1] + 1, prev[i - 1] + cost)
                // Adjacent transposition, taken from pp, the row two steps back.
                if (i > 1 && j > 1 && w[i - 1] == word[j - 2] && w[i - 2] == word[j - 1]) {
                    v = minOf(v, pp[i - 2] + 1)
                }
                cur[i] = v
                if (v < rowMin) rowMin = v
            }
            if (cur[n] < best) best = cur[n]
            // Row minima never decrease, so once every cell exceeds max, no longer prefix can get
            // back within range.
            if (rowMin > max) break
            val t = pp; pp = prev; prev = cur; cur = t
        }
        // Example: w «flim», word «films», max 1: swapping li and il costs 1, so 1 is returned,
        // and any result over max becomes max+1.
        return if (best > max) max + 1 else best
    }

    /**
     * cost is 1 for the glued-name rescue, the summed typos in tier 4, and 0 otherwise.
     */
    data class Rank(val tier: Int, val cost: Int)

    /**
     * 0 exact whole-name · 1 exact prefix of the core · 2 every query word starts a name word ·
     * 3 contains (or substring rescue on glued names) · 4 fuzzy prefix words.
     */
    fun rank(nm: String, qw: List<String>): Rank? {
        if (qw.isEmpty()) return null
        val q = qw.joinToString(" ")
        val core = nm.substringBefore(" ~ ").trim()
        if (core == q) return Rank(0, 0)
        /**
         * This is a character prefix, so «fil» puts «film» in tier 1.
         */
        if (core.startsWith(q)) return Rank(1, 0)
        /**
         * The name words include tags but not the marker, so tiers 2 to 4 can match on tags.
         */
        val ws = nm.split(' ').filter { it.isNotEmpty() && it != "~" }
        if (qw.all { w -> ws.any { it.startsWith(w) } }) return Rank(2, 0)
        if (qw.all { nm.contains(it) }) return Rank(3, 0)
        /**
         * Query «starwars» against core «star wars» fails the per-word tests but matches once
         * spaces are dropped.
         */
        if (q.length >= 4 && core.replace(" ", "").contains(q.replace(" ", ""))) return Rank(3, 1)
        var cost = 0
        for (w in qw) {
            if (ws.any { it.contains(w) }) continue
            val max = allowed(w.length)
            // A word that is not contained in the name and is shorter than 4 characters rejects
            // the whole name, and so does a name with no words.
            if (max == 0) return null
            val d = ws.minOfOrNull { prefixDistance(w, it, max) } ?: return null
            if (d > max) return null
            cost += d
        }
        return Rank(4, cost)
    }

    /** Distinct bigrams of the query words of length 4 or more, at most 24. */
    fun grams(qw: List<String>): List<String> =
        qw.filter { it.length >= 4 }
            .flatMap { w -> (0..w.length - 2).map { i -> w.substring(i, i + 2) } }
            .distinct().take(24)
}
