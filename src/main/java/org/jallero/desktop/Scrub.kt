/*
 * Redacts sensitive-looking text by shape with four regexes and by value with a supplied word
 * list, before log lines leave the machine.
 */
package org.jallero.desktop

object Scrub {
    // Links, passwords, MAC and IP addresses are replaced by placeholders.
    private val LINK = Regex("\\b[a-z][a-z0-9+.-]*://\\S+", RegexOption.IGNORE_CASE)
    private val PASS = Regex("(pass(word)?|pwd)=[^&\\s]*", RegexOption.IGNORE_CASE)
    private val MAC = Regex("\\b(?:[0-9A-Fa-f]{2}(?:[:-]|%3[Aa])){5}[0-9A-Fa-f]{2}\\b")
    private val IP = Regex("\\b\\d{1,3}(?:\\.\\d{1,3}){3}(?::\\d+)?\\b")

    /** Supplies extra words to redact by name, not just by shape. */
    @Volatile
    var secrets: () -> List<String> = { emptyList() }

    fun clean(v: String): String {
        // Links go first, so a URL's own query becomes [link] as a whole; PASS keeps the key
        // through $1, so "pwd=abc&x=1" gives "pwd=[x]&x=1".
        var s = IP.replace(MAC.replace(PASS.replace(LINK.replace(v, "[link]"), "$1=[x]"),
            "[mac]"), "[ip]")
        // Redact the known words (3 chars or more), ignoring case.
        for (w in secrets()) if (w.length >= 3) s = s.replace(w, "[x]", ignoreCase = true)
        return s
    }
}
