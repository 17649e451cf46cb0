/*
 * Cleans channel labels for display. It strips a leading tag and every user-listed word, then
 * collapses repeated spaces. The compiled word patterns are cached against the last settings
 * string, so repeated calls reuse them.
 */
package org.jallero.desktop

/**
 * Presentation-only noise cleaning for channel and guide labels.
 */
internal object NamesPc {
    fun strip(name: String, words: String): String {
        // For example, "[UK] | BBC One" becomes "BBC One". "UK News" is left alone because no
        // separator follows the tag.
        var n = prefix.replace(name, "")
        filters(words).forEach { n = it.replace(n, "") }
        // If nothing would be left, the original name is returned.
        return n.replace(spaces, " ").trim().ifBlank { name }
    }

    // Word-bounded, case-insensitive, regex-escaped. Cached so the patterns are
    // compiled once per settings value.
    fun filters(words: String): List<Regex> {
        // Reading the pair once keeps the key and the list consistent.
        val (key, list) = cached
        if (key == words) return list
        // Entries are trimmed and blanks dropped, so "HD, ,4K" yields two patterns.
        val built = words.split(',').map(String::trim).filter(String::isNotEmpty)
            .map { Regex("(?i)(?<![\\p{L}\\p{N}])${Regex.escape(it)}(?![\\p{L}\\p{N}])") }
        cached = words to built
        return built
    }

    @Volatile
    private var cached: Pair<String, List<Regex>> = "" to emptyList()

    // A leading 2–4 character uppercase tag, either bracketed or followed by a
    // separator (`|`, `:`, box bars, `-` or `–`), never by bare whitespace alone.
    private val prefix = Regex("""^\s*(?:\[[A-Z0-9]{2,4}]\s*[|:▎┃│\-–]?|\(?[A-Z0-9]{2,4}\)?\s*[|:▎┃│\-–])\s*""")
    private val spaces = Regex("""\s{2,}""")
}
