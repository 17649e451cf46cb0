/*
 * Gives names a natural order that ignores case and accents and compares numbers by value. It does
 * this by turning each name into a compare key. Sorting then uses plain string comparison on those
 * keys. [key] lowercases the name, removes accents and folds special letters for non-ASCII input,
 * and rewrites each digit run with a length prefix. [cmpKeys], [sorted] and [inOrder] all treat an
 * empty key (a blank name) as nameless and keep such items last.
 */
package org.jallero.player

import java.text.Normalizer

/**
 * Natural name order: case-insensitive, Unicode-folded, and numeric-aware, so
 * "Episode 2" sorts before "Episode 10".
 * Pure logic - no Android types.
 */
object NaturalSort {

    /** Runs of nonspacing combining marks, as left behind by NFD decomposition. */
    private val MARKS = "\\p{Mn}+".toRegex()

    /**
     * Letters that NFD does not decompose, mapped to plain ASCII. Used for the compare key
     * only - never for display.
     */
    private val FOLD = mapOf(
        'ł' to "l", 'ø' to "o", 'æ' to "ae",
        'œ' to "oe", 'ß' to "ss", 'ı' to "i",
        'đ' to "d", 'ð' to "d", 'þ' to "th",
    )

    /** Natural ordering of names, built on [key] and [cmpKeys]. */
    val names: Comparator<String> = Comparator { a, b -> cmpKeys(key(a), key(b)) }

    /** Fold + numeric-pad a name so a plain [compareTo] gives the natural order. */
    fun key(name: String?): String {
        // Null and whitespace-only names both collapse to "", which every caller treats as a
        // nameless item.
        val t = name?.trim().orEmpty()
        if (t.isEmpty()) return ""
        // Lowercasing before folding means [FOLD] only needs lowercase keys.
        val low = t.lowercase()
        val s = if (low.all { it.code < 0x80 }) low // ASCII: skip the normalize allocations
        else fold(MARKS.replace(Normalizer.normalize(low, Normalizer.Form.NFD), ""))
        val out = StringBuilder(s.length + 8)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c !in '0'..'9') {
                out.append(c)
                i++
                continue
            }
            var j = i
            // j stops at the first non-digit, so [i, j) is the whole digit run.
            while (j < s.length && s[j] in '0'..'9') j++
            var k = i
            // k stops at j - 1, so a run of only zeros keeps one digit: "000" becomes "0".
            while (k < j - 1 && s[k] == '0') k++ // "007" -> "7"
            val len = (j - k).toString()
            // '0', the length of the length, the length, then the digits: longer numbers sort later
            out.append('0').append(('0' + len.length)).append(len).append(s, k, j)
            // Worked example: "2" encodes as "0112" and "10" as "01210". At the third character,
            // '1' < '2', so 2 sorts first. A 12-digit run gets "02" + "12" and so sorts after any
            // run of 9 digits or fewer.
            i = j
        }
        return out.toString()
    }

    /**
     * Runs on NFD output with the marks already removed. It maps letters that survive that step
     * through [FOLD] and turns Unicode decimal digits into ASCII digits, so the digit-run encoding
     * in [key] sees them.
     */
    private fun fold(s: String): String {
        if (s.all { it.code < 0x80 }) return s // already ASCII after mark stripping
        val b = StringBuilder(s.length)
        for (c in s) {
            val f = FOLD[c]
            when {
                f != null -> b.append(f)
                // Non-ASCII digits become the matching ASCII digit.
                c.code >= 0x80 && Character.isDigit(c) -> b.append('0' + Character.digit(c, 10))

                else -> b.append(c)
            }
        }
        return b.toString()
    }

    /**
     * Comparison over precomputed keys; empty keys (blank names) sort after all others.
     */
    fun cmpKeys(a: String, b: String): Int = when {
        // Two blank names compare equal. A blank name sorts after any non-blank one.
        a.isEmpty() && b.isEmpty() -> 0
        a.isEmpty() -> 1
        b.isEmpty() -> -1
        else -> a.compareTo(b)
    }

    /**
     * Returns the items sorted by name key; items without a key (blank names) follow in their
     * original order. rev flips the named items.
     */
    fun <T> sorted(l: List<T>, rev: Boolean = false, name: (T) -> String): List<T> {
        // Each key is computed once per item instead of once per comparison.
        val keyed = l.map { Keyed(key(name(it)), it) }
        // partition keeps the input order in both halves. This is why nameless items keep their
        // original order.
        val (named, none) = keyed.partition { it.key.isNotEmpty() }
        // rev reverses the comparator rather than the result list. This way equal keys still keep
        // their input order, and the nameless items still go last.
        val c: Comparator<Keyed<T>> = if (rev) Comparator { x, y -> y.key.compareTo(x.key) }
                                      else Comparator { x, y -> x.key.compareTo(y.key) }
        // sortedWith is stable, so equal keys keep their relative order.
        return named.sortedWith(c).map { it.value } + none.map { it.value }
    }

    /**
     * Whether the list is already in the order [sorted] would give. Equal keys count as in order.
     */
    fun <T> inOrder(l: List<T>, rev: Boolean = false, name: (T) -> String): Boolean {
        // Mirrors [sorted]. Once a blank key appears, every later key must also be blank. For
        // example, names "b", "", "a" fail at the pair ("", "a").
        val keys = l.map { key(name(it)) }
        return keys.zipWithNext().all { (a, b) ->
            if (a.isEmpty() || b.isEmpty()) b.isEmpty() // nameless items must come last
            else if (rev) a >= b else a <= b
        }
    }

    private class Keyed<T>(val key: String, val value: T)
}
