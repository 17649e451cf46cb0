/*
 * Models the three ways a profile's channels are supplied. For the MAC-based portal, idsPacked
 * joins sn, dev and dev2 with U+0001 into one stored string, and Portal.of splits that string back
 * and cleans each part.
 */
package org.jallero.player.catalog

/**
 * Where a profile's channels come from.
 */
sealed class Source {

    /** Panel + account. */
    data class Xtream(val base: String, val user: String, val pass: String) : Source()

    /** A URL that serves an M3U/M3U8 playlist file. */
    data class M3u(val url: String) : Source()

    /**
     * A portal identified by a MAC address rather than a username and password.
     * [sn]/[dev]/[dev2] are optional extra identifiers carried alongside the MAC and
     * stored pre-joined ([idsPacked]).
     */
    data class Portal(
        val base: String,
        val mac: String,
        val sn: String = "",
        val dev: String = "",
        val dev2: String = "",
    ) : Source() {

        /**
         * The result is empty only when all three are empty; otherwise it always has three parts,
         * so a lone sn "A" packs as "A" followed by two separators.
         */
        fun idsPacked(): String =
            if (sn.isEmpty() && dev.isEmpty() && dev2.isEmpty()) "" else listOf(sn, dev, dev2).joinToString("\u0001")

        companion object {
            /** Keeps only printable ASCII, trimmed, at most 128 chars. */
            fun clean(s: String): String =
                s.trim().filter { it.code in 0x21..0x7E }.take(128)

            /** Splits an idsPacked string back into a Portal; anything malformed drops the identifiers entirely. */
            fun of(base: String, mac: String, packed: String?): Portal {
                val p = packed?.split('\u0001') ?: emptyList()
                // Exactly three parts must be present, matching what idsPacked writes.
                if (packed.isNullOrEmpty() || p.size != 3) return Portal(base, mac)
                return Portal(base, mac, clean(p[0]), clean(p[1]), clean(p[2]))
            }
        }
    }
}
