/*
 * Replaces HTML character references in text: decimal and hex references become their code point,
 * a few named ones map through a case-insensitive table, and invalid or unknown ones stay as
 * written.
 */
package org.jallero.player.catalog

// Decodes HTML entities left in text.

private val NAMED: Map<String, String> = mapOf(
    "amp" to "&",
    "lt" to "<",
    "gt" to ">",
    "quot" to "\"",
    "apos" to "'",
    "nbsp" to " ",
)

/**
 * Digit limits keep parsing within Int: seven decimal digits reach at most 9999999 and six hex
 * digits at most 0xFFFFFF.
 */
private val ENT = Regex("""&(#[xX][0-9a-fA-F]{1,6}|#[0-9]{1,7}|[a-zA-Z]{2,6});""")

/** Decodes numeric + named entities; leaves unknown names untouched. */
fun decodeEntities(s: String): String {
    if ('&' !in s) return s
    return ENT.replace(s) { m ->
        val c = m.groupValues[1]
        if (c[0] == '#') {
            // Numeric: &#NNN; decimal or &#xHHH; hex. Out-of-range / non-existent
            // codepoints (e.g. &#99999999; &#0;) and surrogates are left verbatim
            // rather than passed to Character.toChars.
            val n = if (c.length > 1 && (c[1] == 'x' || c[1] == 'X')) {
                c.substring(2).toIntOrNull(16)
            } else {
                c.substring(1).toIntOrNull()
            }
            if (n == null || n !in 1..0x10FFFF || n in 0xD800..0xDFFF) {
                m.value
            } else {
                String(Character.toChars(n))
            }
        } else {
            // Lowercasing lets &AMP; decode to &.
            NAMED[c.lowercase()] ?: m.value  // pass through unknown names
        }
    }
}
