/*
 * Masks links, password values and MAC addresses, including %3A-encoded separators, in text meant
 * for reports; scrubCut truncates only after masking, so a cut never leaves a partial match
 * unmasked.
 */
package org.jallero.player

object Report {
    @Volatile var offline: Boolean = false

    private val MAC = Regex("""\b(?:[0-9A-Fa-f]{2}(?:[:-]|%3[Aa])){5}[0-9A-Fa-f]{2}\b""")
    private val LINK = Regex("""\b[a-z][a-z0-9+.-]*://\S+""", RegexOption.IGNORE_CASE)
    private val PASS = Regex("""(pass(word)?|pwd)=[^&\s]*""", RegexOption.IGNORE_CASE)

    fun scrub(v: String): String =
        v.replace(LINK, "[link]").replace(PASS, "$1=[x]").replace(MAC, "[mac]")

    fun scrubCut(v: String, n: Int): String = scrub(v).take(n)
}
