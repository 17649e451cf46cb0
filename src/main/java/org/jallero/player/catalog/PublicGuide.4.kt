/*
 * Turns raw channel names into comparable word lists and keys, strips country markers from names,
 * and picks which guide files to load for a channel list. autoCodes counts channels per country
 * with channelCountry, filters those counts by the autoCodesNeed threshold, and ranks the guide
 * files that fileOf returns. words folds a name in fixed steps, and keys builds three match
 * strings from those words. The private add helpers fill a key-to-id map in which a key claimed by
 * two ids becomes ambiguous. The object keeps no mutable state; every call reads only the constant
 * patterns and tables.
 */
package org.jallero.player.catalog

import java.text.Normalizer
import java.util.EnumSet

object PublicGuide {
    // A leading country or category marker such as “UK | ” or “EN - ”.
    private val PREFIX = Regex(
        "^(\\[[A-Z]{2,3}\\]|(?:EU\\s+)?(?:EN|UK|US|USA|FR|DE|ES|IT|PT|NL|TR|AR|KSA)(?:\\s+GUID)?(?:\\s+HEVC)?(?:\\s+2160P?)?(?:\\s+(?:ENTERTAINMENT|CINEMA|SPORTS(?:\\s+ENT)?|PPV|VOD|EVENTS|EVENTO|SERIES|SRS|NEWS|NEWSCHANNELS|CHILDREN|KIDZ|KIDS|ADULTES|ADULTS|LIFESTYLE|MUSIC|AFRIQUE|AFRICA|BELGE|IRAQ|KURDISTAN|SPORT\\s+AR|NESNE|UHD|HEVC|ÇOCUK|HABER|Kids\\s*\\(EN\\)|BEIN\\s+PPV|XXX(?:\\s+ARM)?|4K))?\\s*(?:SPORTS|SPORT)?(?:\\s+(?:ENTERTAINMENT|CINEMA|FHD|HD|SD|HEVC|UHD|NEWS|PPV))?)\\s*(?:[-:]\\s+|\\|\\s+)",
        RegexOption.IGNORE_CASE
    )

    // A trailing two-letter code in brackets: “CNN BRASIL (BR)”.
    private val SUFFIX = Regex("\\s+\\(([A-Z]{2})\\)$")
    // Trailing country words, flags and domain-like markers.
    private val SUFFIX_NAME = Regex(
        "(?i)\\s+\\b(?:USA|En)\\b(?:\\s+[|I]\\s+|\\s+|$)" +
                "|\\s+\\s+(?i:(?:du|dutch(?:iptv)?|🇳🇱|🇧🇪|🇩🇪)$|\\.(?:nl|be)$|\\s+BE$)" +
                "|\\.(?:fr|es|br|ar|it|tr|pt|nl|ba)\\b|\\([a-z]{2}\\)|\\s+Sp\\b"
    )
    // Runs that split a name into words.
    private val NON_ALNUM = "[^a-z0-9]+".toRegex()

    // Stream notes and site tags that are not part of a channel's name.
    private val STREAM_NOTES = Regex(
        "\\bh\\.?\\s*#|\\b[hx]265\\b|\\b1080i\\b(?!\\.)|\\btvlogos?\\b" +
                "|\\b(?:(?:geo|region|country)[\\s-]locked|ip[\\s-]restricted(?:[\\s-]stream\\s*s)?" +
                "|for\\s+residents?(?:\\s+only)?|vpn\\s+(?:required|must(?:\\s+be)?\\s+used)|" +
                "account\\s+required)\\b" +
                "|\\bfmusic\\s*app\\b|\\b(?:demobrand|demodev|samplebrand|samplefamily|" +
                "hd\\.player\\.example|stream\\.example|shop\\.example|new\\s+secondary)\\b" +
                "|\\boriginal\\s+version\\s+iptv\\b|\\bjoin\\s+telegram\\b" +
                "|\\b1(?:ss(?:ss+)?)\\b|\\br(?:a[!1]|ai)n\\b" +
                "|\\bbad\\s+streams?\\b",
        RegexOption.IGNORE_CASE
    )

    // Quality and region words left out of match words.
    private val QUALITY = setOf(
        "fhd", "hd", "sd", "qhd", "4k", "8k", "uhd", "hevc", "h264", "h265", "hdr", "hdr10",
        "3d", "hq", "hdp", "hdd", "shd", "fps", "vip", "uk", "us", "eu"
    )

    // Quality words that stay in the words when keepTags is set.
    internal val NAME_TAGS = setOf("4k", "uhd", "hdp", "qhd", "hevc", "fhd")

    // Combining accents (á -> a) after NFKD, leaving letters from other scripts intact.
    private val MARKS = "\\p{Mn}+".toRegex()
    // Timeshift suffixes: "Sky News +1" is Sky News an hour late.
    private val TIMESHIFT = "\\+\\s*(?:orange|\\d+(?:\\s*hd)?|1hd|24(?:\\s*hd)?|)".toRegex(RegexOption.IGNORE_CASE)
    // A word glued to a trailing + that is not a timeshift suffix.
    private val QUALITY_PLUS = "\\w*\\+(?!\\d|\\s*(?:\\d+\\s*hd|1hd|24\\b|orange))".toRegex(RegexOption.IGNORE_CASE)
    /**
     * Letter forms mapped one character at a time to plain ASCII by words; the mapping runs before
     * lower-casing, so the output stays lower-case.
     */
    private val SMALL_CAPS = mapOf(
        'ᴀ' to 'a', 'ʙ' to 'b', 'ᴄ' to 'c', 'ᴅ' to 'd', 'ᴇ' to 'e', 'ꜰ' to 'f', 'ɢ' to 'g',
        'ʜ' to 'h', 'ɪ' to 'i', 'ᴊ' to 'j', 'ʟ' to 'l', 'ᴍ' to 'm', 'ɴ' to 'n', 'ᴏ' to 'o',
        'Ⴆ' to 'p', 'ꞯ' to 'q', 'ʀ' to 'r', 'ꜱ' to 's', 'ᴛ' to 't', 'ᴠ' to 'v', 'ᴡ' to 'w',
        'ʏ' to 'y', 'ᴢ' to 'z', 'ѕ' to 's', 'ꜥ' to 'c'
    )
    /**
     * COMMON and INHERITED count as Latin so that digits, punctuation, emoji and leftover
     * combining marks never make otherScript true.
     */
    private val LATIN = EnumSet.of(
        Character.UnicodeScript.LATIN, Character.UnicodeScript.COMMON, Character.UnicodeScript.INHERITED
    )
    /**
     * matches needs the whole string, so "uk" and "GBRX" are rejected.
     */
    private val PICK = Regex("[A-Z]{1,3}")

    /** Guide files to load automatically, ranked by how many channels belong to each country. */
    fun autoCodes(
        chans: List<Triple<String, String, String>>,
        device: String? = null,
        all: List<Triple<String, String, String>>? = null
    ): List<String> {
        // Per-country counts for the given channels only; channels with no country are skipped at
        // the next line.
        val n = HashMap<String, Int>()
        var usSports = 0
        for ((name, group, id) in chans) {
            val c = channelCountry(name, group, id) ?: continue
            n[c] = (n[c] ?: 0) + 1
            if (c == "US" && isSports(group)) usSports++
        }
        // Entries are (guide file, channel count, country code).
        val ranked = ArrayList<Triple<String, Int, String>>()
        // Country sizes over the whole list decide which countries lead.
        val everyCount = HashMap<String, Int>()
        // When no separate full list is given, the leaders come from the same channels that are
        // ranked.
        for ((name, group, id) in all ?: chans) {
            val c = channelCountry(name, group, id) ?: continue
            everyCount[c] = (everyCount[c] ?: 0) + 1
        }
        val top = everyCount.entries.sortedByDescending { it.value }
        val lead = top.firstOrNull()?.value
        // If no channel has a country, lead is null and leaders is empty. Example: US 40 and UK 40
        // gives a tie; with device "FR" having a guide file, biggest is empty, and with device
        // null it is {US, UK}.
        val leaders = top.filter { it.value == lead }.map { it.key }
        // A tie for the lead only counts when the device's country has no guide file.
        val biggest = if (leaders.size == 1) leaders.toSet()
        else if (device != null && fileOf(device) != null) emptySet() else leaders.toSet()
        for ((c, k) in n) {
            // A country is kept only if its count reaches its threshold and fileOf gives it a
            // file.
            if (k >= autoCodesNeed(device, biggest, c)) {
                fileOf(c)?.let { ranked.add(Triple(it, k, c)) }
            }
        }
        // The sports file needs at least 3 US sports channels, exactly 3 when the device is US,
        // otherwise the larger of 3 and the US threshold.
        if (usSports >= maxOf(3, if (device == "US") 3 else autoCodesNeed(device, biggest, "US"))) {
            // This entry is separate from the plain US file, so both can appear.
            ranked.add(Triple("US_SPORTS1", usSports, "US"))
        }
        // Higher counts first, then country code, then file name, so equal counts come out in a
        // fixed order: two countries with 5 channels each sort alphabetically by code.
        ranked.sortWith(compareByDescending<Triple<String, Int, String>> { it.second }.thenBy { it.third }.thenBy { it.first })
        // At most six files are kept.
        val out = ranked.map { it.first }.take(6).toMutableList()
        val mine = device?.let { fileOf(it) }
        if (mine != null) {
            // The device's own country keeps a place once it has any channel.
            if ((n[device] ?: 0) >= 1 && mine !in out) {
                // To make room, the lowest-ranked file is dropped, so the result never exceeds
                // six. The device's file goes last, not in rank order.
                if (out.size >= 6) out.removeAt(out.size - 1)
                out.add(mine)
            }
        }
        return out
    }

    /** Plain words of a channel name: decoded, accents folded, lower-cased, with stream
     *  notes removed and quality words dropped unless [keepTags] keeps a name tag. */
    fun words(name: String, keepTags: Boolean = false): List<String> {
        // Order matters: stream notes are blanked before the text is lower-cased, and QUALITY_PLUS
        // runs before TIMESHIFT. Example: "Sky News +1 HD" keeps "+1" because it is followed by a
        // digit, TIMESHIFT then removes "+1 hd", and the words are [sky, news]. "Canal+ Sport"
        // becomes "pluscanal sport".
        val folded = Normalizer.normalize(decodeEntities(name), Normalizer.Form.NFKD)
            .replace(MARKS, "")
            .replace(STREAM_NOTES, " ").let { stripped ->
                // Small caps fold letter-for-letter.
                if (stripped.none { it in SMALL_CAPS }) stripped
                else stripped.map { SMALL_CAPS[it] ?: it }.joinToString("")
            }.lowercase()
            .replace(QUALITY_PLUS) { "plus${it.value.dropLast(1)}" }
            .replace("&", " and ").replace(TIMESHIFT) { " " }.replace("+", " plus ")
        // Splitting can leave empty pieces at the ends, which are dropped. Example: "BBC One HD"
        // gives [bbc, one], and "Sky Sports UHD" with keepTags gives [sky, sports, uhd].
        return folded.split(NON_ALNUM).filter { it.isNotEmpty() && (it !in QUALITY || (keepTags && it in NAME_TAGS)) }
    }

    /** Whether the name has a letter outside the Latin script. */
    fun otherScript(name: String): Boolean {
        val folded = Normalizer.normalize(decodeEntities(name), Normalizer.Form.NFKD)
        // NFKD splits "é" into "e" plus a mark that is not a letter, so accented Latin stays
        // Latin, while "Россия 1" returns true.
        return folded.any { it.isLetter() && Character.UnicodeScript.of(it.code) !in LATIN }
    }

    /** Remove a leading/trailing country marker (“EN| …”, “UK - …”) so names
     *  compare by channel, not flag. */
    fun stripCountry(name: String): String? {
        // The first pattern that matches wins: prefix, then bracketed suffix, then suffix words.
        // Only one marker is removed, and null means none matched. The prefix match includes its
        // separator, so "UK | BBC One" gives "BBC One".
        val n = decodeEntities(name); PREFIX.find(n)?.let { return n.substring(it.range.last + 1) }
        SUFFIX.find(n)?.let { return n.substring(0, it.range.first) }; SUFFIX_NAME.find(n)?.let { return n.removeRange(it.range).toString() }; return null
    }

    fun keys(name: String, keepTags: Boolean = false): Keys? {
        val w = words(name, keepTags)
        // A name made only of quality words or notes yields no keys.
        if (w.isEmpty()) return null
        // The three forms are the words spaced, the words joined, and the distinct words sorted,
        // so "News Sky HD" and "Sky News" share "news sky".
        return Keys(w.joinToString(" "), w.joinToString(""), w.distinct().sorted().joinToString(" "))
    }

    /** A picker value is a country code or "-". */
    fun validPick(v: String): Boolean = v == "-" || PICK.matches(v)

    /** The id without its quality parts (“hd”, “sd”, “fhd”). */
    internal fun twinId(id: String): String =
        id.split('.').filter { it.lowercase() !in setOf("hd", "sd", "fhd") }.joinToString(".")

    // A key claimed by two different ids is marked ambiguous with "\u0000".
    private fun MutableMap<String, String>.add(k: String, id: String) {
        val old = this[k]
        // The same id claiming the key again changes nothing. After a key is marked, it stays
        // marked, since later ids differ from the marker.
        if (old == null) this[k] = id
        else if (old != id) this[k] = "\u0000"
    }

    // Same, and also records every id that claimed an ambiguous key.
    private fun MutableMap<String, String>.add(
        k: String, id: String, kind: Char, all: HashMap<String, LinkedHashSet<String>>
    ) {
        // The old value is read first because add overwrites it.
        val old = this[k]
        add(k, id)
        if (old != null && old != id) {
            // The kind character keeps the same key text from different key forms apart. Example:
            // "a" then "b" give {a, b}, and a later "c" adds to the same set.
            all.getOrPut("$kind|$k") {
                // The set is seeded with the earlier id unless it is already the marker;
                // LinkedHashSet keeps claim order and drops repeats.
                LinkedHashSet<String>().also { if (old != "\u0000") it.add(old) }
            }.add(id)
        }
    }

    // Lower-case ASCII letters and digits of an id, accents folded.
    private fun idLetters(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFKD).replace(MARKS, "").lowercase()
            .filter { it in 'a'..'z' || it in '0'..'9' }
}
