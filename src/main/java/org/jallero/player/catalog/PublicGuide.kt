/*
 * Holds the fixed settings the guide matcher works from: a prefix for catalog file addresses, caps
 * on how many files to use, time windows in milliseconds, marker strings, and the word tables and
 * regexes used on channel names and ids, then the matching itself: countries, name keys, one
 * guide file matched to the channels, and the programmes it keeps.
 */
package org.jallero.player.catalog

import java.io.InputStream
import java.text.Normalizer
import java.util.EnumSet
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Matches playlist channels to programmes in the public XMLTV catalog by channel name.
 *
 * Guide data found this way is labelled with [SOURCE_LINE].
 *
 * Vals initialize top to bottom on first access, so TOKENS must stay above NAME_START and
 * NAME_START above the patterns built from it, or initialization reads null.
 */
object PublicGuide {


    /** Prefix of the public XMLTV file URLs. */
    const val BASE = "https://epgshare01.online/epgshare01/epg_ripper_"

    /**
     * Iterating a LinkedHashMap follows insertion order, so entries come back in the order they
     * were added; each key maps to a pair of strings.
     */

    const val MAX_FILES = 6
    /**
     * Two files more than MAX_FILES allows.
     */
    const val MAX_WITH_PICKS = 8

    /**
     * 3 × 86,400,000 ms; together with AHEAD_MS the window spans 432,000,000 ms, five days.
     */
    const val BACK_MS = 259200000L                                          // 3 days
    const val AHEAD_MS = 172800000L                                         // 2 days
    const val FRESH_MS = 86400000L                                          // 1 day
    /**
     * Four times FRESH_MS.
     */
    const val STALE_OK_MS = 345600000L                                      // 4 days

    /**
     * Two characters: U+2605, a black star, followed by a vertical bar.
     */
    const val STAR = "\u2605|"

    /** Source label shown with guide data. */
    const val SOURCE_LINE = "Guide by Flex"


    const val OTHER_COUNTRY_MIN = 10

    /**
     * Holds Java Character.UnicodeScript values rather than character ranges.
     */

    const val NONE = "-"


    const val TWIN_SAME = 0.9

    /** Sentinel marking an ambiguous match. */
    private const val AMBIGUOUS = "\u0000"


    // Guide files by key: (country code, display label)
    val FILES: LinkedHashMap<String, Pair<String, String>> = linkedMapOf(
        "US2" to ("US" to "USA"),
        "US_SPORTS1" to ("US" to "USA sports"),
        "CA2" to ("CA" to "Canada"),
        "UK1" to ("UK" to "United Kingdom"),
        "FR1" to ("FR" to "France"),
        "DE1" to ("DE" to "Germany"),
        "ES1" to ("ES" to "Spain"),
        "IT1" to ("IT" to "Italy"),
        "AU1" to ("AU" to "Australia"),
        "IN1" to ("IN" to "India"),
        "IE1" to ("IE" to "Ireland"),
        "NZ1" to ("NZ" to "New Zealand"),
        "NL1" to ("NL" to "Netherlands"),
        "PT1" to ("PT" to "Portugal"),
        "ZA1" to ("ZA" to "South Africa"),
        "NG1" to ("NG" to "Nigeria"),
        "AE1" to ("AE" to "United Arab Emirates"),
    )

    // Country word or abbreviation → country code
    private val TOKENS: Map<String, String> = buildMap {
        // Maps each word in w to code c; a word given twice keeps the code from the later call.
        fun put(c: String, vararg w: String) {
            for (word in w) this[word] = c
        }
        put("US", "USA", "US", "UNITED STATES", "AMERICA", "AMERICAN")
        put("UK", "UK", "GB", "UNITED KINGDOM", "BRITISH", "BRITAIN", "ENGLAND")
        put("CA", "CA", "CAN", "CANADA", "CANADIAN")
        put("FR", "FR", "FRA", "FRANCE", "FRENCH")
        put("DE", "DE", "GER", "GERMANY", "DEUTSCHLAND", "GERMAN")
        put("ES", "ES", "ESP", "SPAIN", "ESPANA")
        put("IT", "IT", "ITA", "ITALY", "ITALIA")
        put("AU", "AU", "AUS", "AUSTRALIA")
        put("IN", "IN", "IND", "INDIA", "INDIAN")
        put("IE", "IE", "IRL", "IRELAND")
        put("NZ", "NZ", "NEW ZEALAND")
        put("NL", "NL", "NED", "NETHERLANDS", "HOLLAND", "DUTCH")
        put("PT", "PT", "POR", "PORTUGAL")
        put("ZA", "ZA", "RSA", "SOUTH AFRICA")
        put("NG", "NG", "NIGERIA")
        put("AE", "AE", "UAE", "EMIRATES")
    }

    // Tokens allowed at the start of a name: short codes plus the plain country names
    private val NAME_START: List<String> = TOKENS.keys.filter {
        // Keeps TOKENS insertion order; AMERICA, BRITISH, NEW ZEALAND and EMIRATES are left out,
        // so they never start a PREFIX match.
        it.length <= 3 || it in setOf(
            "CANADA", "FRANCE", "GERMANY", "SPAIN", "ITALY", "ITALIA", "AUSTRALIA",
            "INDIA", "IRELAND", "PORTUGAL", "NIGERIA", "UNITED STATES", "UNITED KINGDOM"
        )
    }

    /**
     * Case-sensitive, so only uppercase tokens match, and the token needs a separator run or
     * whitespace after it plus more text: "[UK] BBC One" matches "[UK] " with group 1 = UK, while
     * "UK" alone does not.
     */
    private val PREFIX = Regex(
        "^\\s*[\\[(|]?\\s*(" + alt(NAME_START) +
            ")\\s*(?:[\\])|:\u258e\u2503\u2502\\-\u2013]+\\s*|\\s+)(?=\\S)"
    )

    /**
     * A short code at the end, in a bracket or bar group (group 1) or after whitespace (group 2):
     * "BBC One (UK)" gives UK in group 1, "CNN US" gives US in group 2.
     */
    private val SUFFIX = Regex(
        "(?<=\\S)\\s*(?:[\\[(|]\\s*(" + alt(TOKENS.keys.filter { it.length <= 3 }) +
            ")\\s*[\\])|]?|\\s(" + alt(TOKENS.keys.filter { it.length <= 3 }) + "))\\s*\$"
    )

    /**
     * "Rai1.it2" and "CNN.us@East" give group 1 = it and us; the digit and @ tag are optional.
     */
    private val ID_END = Regex("\\.([a-z]{2})\\d?(?:@[a-z0-9]{1,24})?\$", RegexOption.IGNORE_CASE)

    /**
     * Keys are lowercase, so a code from the case-insensitive ID_END finds an entry only once
     * lowered; gb and uk both give UK.
     */
    private val ID_CODES: Map<String, String> = mapOf(
        "us" to "US",
        "uk" to "UK",
        "gb" to "UK",
        "ca" to "CA",
        "fr" to "FR",
        "de" to "DE",
        "es" to "ES",
        "it" to "IT",
        "au" to "AU",
        "in" to "IN",
        "ie" to "IE",
        "nz" to "NZ",
        "nl" to "NL",
        "pt" to "PT",
        "za" to "ZA",
        "ng" to "NG",
        "ae" to "AE",
    )

    // A parenthesized long country name, followed only by further bracket groups
    private val SUFFIX_NAME = Regex(
        "(?<=\\S)\\s*\\(\\s*(" + alt(NAME_START.filter { it.length > 3 }) +
            ")\\s*\\)(?=\\s*(?:[\\[(][^\\])]*[\\])]\\s*)*\$)",
        RegexOption.IGNORE_CASE
    )

    private val QUALITY: Set<String> = setOf(
        "hd", "fhd", "uhd", "sd", "hq", "lq", "hevc", "h265", "h264", "x265", "x264",
        "4k", "8k", "2k", "1080p", "1080i", "720p", "576p", "480p", "raw", "backup", "vip",
        "50fps", "60fps", "fps", "hdr", "uhd4k", "fhd4k", "hdr10", "uhd8k", "1080", "720",
        "hd1080", "hd720"
    )

    private val NAME_TAGS: Set<String> = setOf(
        "4k", "8k", "2k", "uhd", "hq", "hdr", "uhd4k", "fhd4k", "hdr10", "uhd8k"
    )

    private val UHD_TAGS: Set<String> = setOf("4k", "8k", "uhd", "uhd4k", "fhd4k")

    /**
     * Lowercase only; matches "hd 2", while "hd 50 fps" is excluded by the lookahead and "hd
     * 1080p" fails because no word boundary follows two digits.
     */
    private val ALT_FEED = Regex("\\b(uhd|4k|8k|fhd|hd)\\s*\\d{1,2}\\b(?!\\s*(fps|hz|p\\b|i\\b))")

    private val SPORTS_BRAND = Regex(
        "\\b(espn\\w*|sportsnet\\w*|tsn\\w*|bein\\w*|dazn\\w*|eurosport\\w*|(fox|nbc|cbs|sky|tnt|bt) sports?)\\b"
    )

    private val NOT_ONE_CHANNEL: Set<String> = setOf("tsn")

    /**
     * Matches runs of combining marks, such as the accent left separate when é is decomposed.
     */
    private val MARKS = Regex("\\p{M}+")

    /**
     * "+1" and "+ 12" match; "+123" does not, since a word boundary must follow the digits.
     */
    private val TIMESHIFT = Regex("\\+\\s*(\\d{1,2})\\b")

    /**
     * Only lowercase letters count, so uppercase text must be lowercased first or its letters act
     * as separators.
     */
    private val NON_ALNUM = Regex("[^a-z0-9]+")

    /**
     * "HD+" matches but "HD+1" does not, leaving that to TIMESHIFT.
     */
    private val QUALITY_PLUS = Regex("\\b(f?hd|uhd|4k|8k|sd)\\s*\\+(?!\\s*\\d)", RegexOption.IGNORE_CASE)

    // Small-capital letters → plain lowercase
    private val SMALL_CAPS: Map<Char, Char> = mapOf(
        '\u1d00' to 'a',
        '\u0299' to 'b',
        '\u1d04' to 'c',
        '\u1d05' to 'd',
        '\u1d07' to 'e',
        '\u0493' to 'f',
        '\u0262' to 'g',
        '\u029c' to 'h',
        '\u026a' to 'i',
        '\u1d0a' to 'j',
        '\u1d0b' to 'k',
        '\u029f' to 'l',
        '\u1d0d' to 'm',
        '\u0274' to 'n',
        '\u1d0f' to 'o',
        '\u1d18' to 'p',
        '\u0280' to 'r',
        '\ua731' to 's',
        '\u1d1b' to 't',
        '\u1d1c' to 'u',
        '\u1d20' to 'v',
        '\u1d21' to 'w',
        '\u028f' to 'y',
        '\u1d22' to 'z',
    )

    /**
     * Only square-bracket notes match: "[Geo-Blocked]" does, "(offline)" does not.
     */
    private val STREAM_NOTES = Regex(
        "\\[\\s*(not\\s*24\\s*/\\s*7|geo[-\\s]?blocked|offline|backup|test)\\s*]",
        RegexOption.IGNORE_CASE
    )

    /**
     * COMMON and INHERITED let digits, punctuation and combining marks count alongside Latin
     * letters.
     */
    private val LATIN: Set<Character.UnicodeScript> = setOf(
        Character.UnicodeScript.LATIN,
        Character.UnicodeScript.COMMON,
        Character.UnicodeScript.INHERITED
    )

    /**
     * The part before the bar has the shape of a FILES key such as US_SPORTS1; "UK1|BBCOne.uk"
     * matches, while a slash or space after the bar fails.
     */
    private val PICK = Regex("^[A-Z0-9_]{2,16}\\|[^\\s/:?#@]{1,160}\$")

    private val PLACEHOLDER = Regex(
        "(?i)next live|next event|live event (on|at)|no (scheduled )?programm|to be announced|\\btba\\b|off air|coming soon|stay tuned|no information|programmation \u00e0 venir"
    )

    /**
     * The lazy name still reaches the last dot because the end is anchored: "ABC.News.us@East"
     * gives ABC.News, us and East; no digit may follow the code.
     */
    private val FREE_ID = Regex(
        "^([A-Za-z0-9][A-Za-z0-9.&+'\u2019_\\-]{0,80}?)\\.([A-Za-z]{2})(?:@([A-Za-z0-9]{1,24}))?\$"
    )

    /**
     * "Foo.ca2" gives Foo and ca; no @ tag is allowed here.
     */
    private val FILE_ID = Regex("^(.{1,120}?)\\.([a-z]{2})\\d?\$", RegexOption.IGNORE_CASE)

    private val ID_PLAIN_FEEDS: Set<String> = setOf("", "sd", "hd", "fhd")

    private val ID_FEEDS: Map<String, String> = mapOf(
        "east" to "east",
        "west" to "west",
        "pacific" to "pacific",
    )

    private val FEED_WORDS: Map<String, String> = mapOf(
        "east" to "east",
        "west" to "west",
        "pacific" to "pacific",
    )

    /**
     * The key sets don't overlap, so eastern → east and western → west are simply added.
     */
    private val FEED_WORDS_FED: Map<String, String> = FEED_WORDS + mapOf(
        "eastern" to "east",
        "western" to "west",
    )

    /**
     * DE, ES, IT, IN, NG and AE have no two-letter entry, so only their longer words count.
     */
    private val COUNTRY_WORDS: Map<String, Set<String>> = mapOf(
        "US" to setOf("us", "usa"),
        "CA" to setOf("ca", "canada"),
        "UK" to setOf("uk", "gb"),
        "FR" to setOf("fr", "france"),
        "DE" to setOf("germany", "deutschland"),
        "ES" to setOf("spain", "espana"),
        "IT" to setOf("italy", "italia"),
        "AU" to setOf("au", "australia"),
        "IN" to setOf("india"),
        "IE" to setOf("ie", "ireland"),
        "NZ" to setOf("nz"),
        "NL" to setOf("nl", "holland", "netherlands"),
        "PT" to setOf("pt", "portugal"),
        "ZA" to setOf("za", "rsa"),
        "NG" to setOf("nigeria"),
        "AE" to setOf("uae"),
    )

    private val GENERIC: Set<String> = setOf("channel", "network", "tv", "television", "the")

    private val COMMON: Set<String> = setOf(
        "news", "today", "sports", "sport", "movies", "movie", "one", "two", "three", "tv",
        "music", "kids", "life", "live", "world", "first", "max", "gold", "prime", "plus",
        "drama", "comedy", "action", "cinema", "family", "local", "info", "business",
        "entertainment", "general", "channel", "network"
    )

    private val GUIDE_DROP: Set<String> = setOf("US", "CA", "UK")

    private val NUMBER_WORDS: Map<String, String> = mapOf(
        "one" to "1",
        "two" to "2",
        "three" to "3",
        "four" to "4",
        "five" to "5",
        "six" to "6",
        "seven" to "7",
        "eight" to "8",
        "nine" to "9",
        "ten" to "10",
    )

    /**
     * Captures the inside of one round or square group with its leading space: "BBC One [HD]
     * (Backup)" gives HD, then Backup.
     */
    private val BRACKETS = Regex("\\s*[\\(\\[]([^)\\]]*)[\\)\\]]")

    private val NETWORKS: Set<String> = setOf(
        "abc", "nbc", "cbs", "fox", "cw", "pbs", "ion", "mynetwork", "mytv", "mnt",
        "telemundo", "univision", "unimas", "ctv", "cbc", "global", "citytv", "tva", "tvo",
        "noovo", "omni"
    )

    // Broadcast call-sign shapes
    private val CALL_US = Regex("^[kw][a-z]{2,3}\$")

    /**
     * Lowercase c plus exactly three letters: cftv fits, cbc does not.
     */
    private val CALL_CA = Regex("^c[a-z]{3}\$")

    // Words that fit a call-sign shape but are not call signs
    private val NOT_CALL: Set<String> = setOf(
        "west", "wild", "kids", "king", "kino", "know", "kick", "wine", "word", "work",
        "wolf", "wwe", "war", "wars", "way", "web", "who", "why", "wow", "win", "wiz",
        "key", "keep", "kim", "cine", "club", "cool", "cozi", "cpac", "cnbc", "cnn", "cmt",
        "chill", "city", "comet", "crime", "court", "cook", "cars", "news", "weather",
        "east", "feed", "coast", "plus", "live", "kpop", "wnba"
    )

    private val REST_SKIP: Set<String> = setOf(
        "dt", "tv", "hd", "the", "channel", "network", "station", "local", "us", "usa",
        "ca", "canada", "east", "west", "pacific", "feed"
    )

    private val FEEDS: List<String> = listOf("", "east", "west", "pacific")

    /** Working state collected while matches are being filled in. */
    class FillState(val home: String? = null) {
        /**
         * Insertion order is kept, so iterating yields entries in the order they were first put;
         * putting an existing key again replaces its value without moving it.
         */
        val chosen = LinkedHashMap<String, String>()
        /**
         * Insertion-ordered and duplicate-free, so adding the same id twice leaves one entry in
         * its first position.
         */
        val unclear = LinkedHashSet<String>()
        /**
         * Internal and unordered, unlike the two collections above, so its iteration order is
         * unspecified.
         */
        internal val loose = HashSet<String>()
        internal val votes = HashSet<String>()
    }

    /** Resolved match for one channel: the guide's channel id and how it was found. */
    data class Hit(val xmlId: String, val how: How)

    enum class How {
        /**
         * Only these first three values make byName false; any value added to the enum counts as a
         * name match unless the getter below also excludes it.
         */
        PICK, TVG_ID, TVG_KEY,
        EXACT, COMPACT, WORDS, FEED, LOOSE, GENERIC, CALLSIGN;

        /** True when the match came from the channel name rather than a pick or tvg-id. */
        val byName: Boolean
            get() = this != PICK && this != TVG_ID && this != TVG_KEY
    }

    /** A name reduced to its exact, compact and word-set keys. */
    data class Keys(val exact: String, val compact: String, val set: String) {
        /** The words spaced, as [String.cleanWord] gives them. */
        val clean: String get() = exact
    }

    /** A guide channel reduced to its matching keys. */
    private class Station(val id: String, val nets: Set<String>, val rest: Set<String>)

    /** One playlist channel as the matcher sees it. */
    data class Target(
        val id: String,
        val name: String,
        val tvgId: String = "",
        /** Country, when known. */
        val country: String? = null,
        /** Stream URL; empty when unknown. */
        val url: String = "",
    ) {
        /**
         * The channel's epg value is used both as the tvg-id and as the third input for deriving
         * the country, which may come back null.
         */
        companion object {
            /** Builds the matcher's view of one channel, deriving its country
             *  from name, group and tvg-id. */
            fun of(c: Channel, groupName: String) = Target(
                c.id, c.name, c.epg,
                PublicGuide.channelCountry(c.name, groupName, c.epg), c.url,
            )
        }
    }

    /** Outcome of one resolution pass. */
    data class Matches(
        /** Matched channels by channel id. */
        val hits: Map<String, Hit>,
        /** Channels the resolver declined. */
        val unclear: Set<String>,
        /** Accepted match votes. */
        val votes: Set<String> = emptySet(),
        /** Suspected id collisions. */
        val twins: Map<String, Twin> = emptyMap(),
    ) {
        /**
         * Enables matches[chid] indexing; yields null for any channel without a hit, including
         * those listed in unclear.
         */
        operator fun get(chid: String): Hit? = hits[chid]
    }

    /** A suspected wrong guide. */
    data class Twin(val ids: List<String>, val how: How)


    /**
     * The code is inserted as is, so a FILES key such as "de" yields the gzipped file whose name
     * ends in "_de.xml.gz".
     */
    fun url(code: String) = "https://epgshare01.online/epgshare01/epg_ripper_$code.xml.gz"

    /** Guide-listing id for a public channel, marked by a ★ prefix. */
    fun gid(code: String, id: String): String = "$STAR$code|${id.lowercase()}"
    /**
     * Tests for the prefix that gid writes. For example, gid("us", "ABC.us") gives "★|us|abc.us",
     * which passes this test and for which codeOf returns "us".
     */
    fun isStar(gid: String) = gid.startsWith(STAR)
    /** Which guide file a public listing id came from. */
    fun codeOf(gid: String) = gid.removePrefix(STAR).substringBefore('|')

    /**
     * Returns null for a code that is not a FILES key.
     */
    fun country(code: String): String? = FILES[code]?.first
    /**
     * An unknown code is shown as itself rather than as null.
     */
    fun label(code: String): String = FILES[code]?.second ?: code
    /** Distinct country names of the given guide codes, sorted and comma-separated. */
    fun countries(codes: Collection<String>): String =
        codes.mapNotNull { country(it) }.distinct().sorted().joinToString(", ")

    /** The guide file code for a country name. */
    fun fileOf(country: String): String? =
        FILES.entries.firstOrNull { it.value.first == country }?.key

    /** Device locale country → guide code (ISO 3166-1 alpha-2, lowercased). */
    fun deviceCountry(locale: Locale = Locale.getDefault()): String? =
        ID_CODES[locale.country.lowercase()]

    /** Tokens as a regex alternation, longest first. */
    private fun alt(l: Collection<String>): String =
        l.sortedByDescending { it.length }.joinToString("|") { altLabel(it) }

    /** Country named by a token at the start or end of a channel name. */
    fun nameCountry(name: String): String? {
        // The patterns run on the result of decodeEntities, not on the raw name.
        val n = decodeEntities(name)
        // Any prefix match ends the search here, so the later patterns are tried only when no
        // prefix matches. For example, "UK: BBC One" captures "UK", which gives "United Kingdom".
        PREFIX.find(n)?.let { return TOKENS[it.groupValues[1]] }
        // The token must follow a '-', a '.' or whitespace and end the name, so "CNN US" captures
        // "US". The call-sign alternatives also match here.
        SUFFIX.find(n)?.let { m -> return TOKENS[m.groupValues[1].ifEmpty { m.groupValues[2] }] }
        // This match is uppercased before the lookup, because the TOKENS keys are all uppercase.
        SUFFIX_NAME.find(n)?.let { return TOKENS[it.groupValues[1].uppercase()] }
        return null
    }

    /** Country named by a group title: its first word or two, else a longer token anywhere in it. */
    fun groupCountry(group: String): String? {
        // Uppercasing first lets the `[^A-Z]` split below treat digits, punctuation and
        // lowercase-free text alike.
        val g = decodeEntities(group).uppercase()
        // For example, "UK| Sports 4K" splits into UK, SPORTS and K, with the empty pieces
        // dropped.
        val words = g.split(Regex("[^A-Z]+")).filter { it.isNotEmpty() }
        // A one-word token at the start wins, for example "UK" gives "United Kingdom".
        words.firstOrNull()?.let { w -> TOKENS[w]?.let { return it } }
        // This catches two-word keys such as "SOUTH AFRICA" or "US EAST" when they open the title.
        if (words.size >= 2) TOKENS[words[0] + " " + words[1]]?.let { return it }
        // The spaces padding the joined words make the contains test below match whole words only.
        // For example, " VIP CANADA HD " contains " CANADA ", but "CANADIAN" would not match.
        val joined = " " + words.joinToString(" ") + " "
        // Short keys are dropped here except USA and UAE, so codes such as "IT" or "IN" are not
        // found mid-title. Keys are tried in TOKENS insertion order, so the first listed key
        // present in the title wins.
        return TOKENS.entries
            .filter { !(it.key.length < 4 && it.key != "USA" && it.key != "UAE") }
            .firstOrNull { joined.contains(" ${it.key} ") }?.value
    }

    /** Country from the two-letter ending of a tvg-id. */
    fun idCountry(tvgId: String): String? =
        ID_END.find(tvgId.trim())?.let { ID_CODES[it.groupValues[1].lowercase()] }

    /** A channel's country, tried from its name, then its tvg-id, then its feed, then
     *  its group; null when none of them tells. */
    fun channelCountry(name: String, group: String, tvgId: String = ""): String? =
        nameCountry(name) ?: idCountry(tvgId) ?: feedCountry(tvgId) ?: groupCountry(group)

    /** Country of a FastGuide feed, for tvg-ids whose list id carries no known country code. */
    fun feedCountry(tvgId: String): String? =
        FastGuide.listId(tvgId)?.let {
            // The first part of the list id ends in a segment after its last dot. When that
            // segment is an ID_CODES key, this returns null. Otherwise the country comes from
            // FastGuide.feedCountry applied to the second part.
            if (ID_CODES[it.first.substringAfterLast('.')] == null) FastGuide.feedCountry(it.second) else null
        }

    /** Whether a group name looks like a sports category. */
    private fun isSports(group: String) = Regex(
        "(?i)sport|nfl|nba|nhl|mlb|ncaa|espn|ppv|football|hockey|soccer"
    ).containsMatchIn(group)

    /** Alternation text for a token: its braced part if it has one, else the token
     *  without braces and digits. */
    private fun altLabel(it: String): CharSequence {
        // The pattern captures the text after the first '{' up to a '}' or a digit.
        val res = Regex("\\{([^}0-9]*)").find(it)
        // None of the current TOKENS keys contains braces or digits, so for them this branch is
        // skipped and the key passes through unchanged.
        if (res != null) {
            // When the braced part is empty, for example because a digit follows '{' directly, the
            // whole token is returned untouched.
            return res.groupValues[1].ifEmpty { it }
        }
        // This strips braces and digits, so "A{1}B" becomes "AB". The labels are then sorted
        // longest first, so in the alternation "US EAST" is tried before "US".
        return Regex("[{}0-9]").replace(it, "")
    }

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
        else if (old != id) this[k] = AMBIGUOUS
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
                LinkedHashSet<String>().also { if (old != AMBIGUOUS) it.add(old) }
            }.add(id)
        }
    }

    // Lower-case ASCII letters and digits of an id, accents folded.
    private fun idLetters(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFKD).replace(MARKS, "").lowercase()
            .filter { it in 'a'..'z' || it in '0'..'9' }

    /**
     * The id dialect: "channel feed code" → (code, channel) (+ the feed's suffix).
     * Returns null unless the code is known and the feed is a plain feed or a mapped one.
     */
    internal fun freeIdKey(tvgId: String): Pair<String, String>? {
        val m = FREE_ID.matchEntire(tvgId.trim()) ?: return null
        val code = ID_CODES[m.groupValues[2].lowercase()] ?: return null
        val feed = m.groupValues[3].lowercase()
        // The channel part is reduced with idLetters, and anything under two characters is
        // rejected.
        val c = idLetters(m.groupValues[1]).takeIf { it.length >= 2 } ?: return null
        if (c in NOT_ONE_CHANNEL) return null
        return when (feed) {
            in ID_PLAIN_FEEDS -> code to c                               // feed is part of the channel
            in ID_FEEDS -> code to (c + ID_FEEDS[feed])                  // a mapped qualifier token
            else -> null
        }
    }

    /** Peel a trailing feed word off a name's channel part → (rest, canonical feedName-or-null).
     *  A word only counts as a feed when something precedes it. */
    internal fun feedOf(w: List<String>, country: String?): Pair<List<String>, String?> {
        if (w.size < 2) return w to null
        var list = w
        var deference = false
        // The trailing word is dropped only when at least three words are present, so
        // ["fox","west","feed"] looks up "west", with "feed" switching to FEED_WORDS_FED; on a
        // lookup miss the untouched input, feed word included, is returned.
        if (list.size >= 3 && list.last() in setOf("feed", "coast")) {
            deference = list.last() == "feed"
            list = list.dropLast(1)
        }
        val table = if (deference) FEED_WORDS_FED else FEED_WORDS
        val d = table[list.last()] ?: return w to null
        // "pacific" becomes "west" only for US names; other countries keep "pacific".
        val canon = if (d == "pacific" && country == "US") "west" else d
        return list.dropLast(1) to canon
    }

    /** Too few/meaningless channel words to guarantee two services mean one channel. */
    internal fun tooThin(w: List<String>, brack: Boolean = true): Boolean {
        // [] and ["5"] are thin; passing brack=false skips the short-lone-word test, so ["abc"]
        // passes unless it is in COMMON.
        if (w.isEmpty() || w.all { it.all { c -> c.isDigit() } }) return true // channel-number names
        if (w.size == 1 && w[0] in COMMON) return true
        if (brack && w.size == 1 && w[0].length <= 3) return true // a short lone word
        return false
    }

    /** Drop trailing country/demonym words, unless only generic or numeric words would remain. */
    internal fun dropCountryWords(w: List<String>, country: String?): List<String> {
        val cw = COUNTRY_WORDS[country] ?: return w
        val out = w.dropLastWhile { it in cw }
        // The input is returned unchanged when no word was dropped or when every word would be
        // dropped.
        if (out.size == w.size || out.isEmpty()) return w
        if (out.all { it in GENERIC || it.all { c -> c.isDigit() } }) return w
        return out
    }

    /**
     * Falls back to the first word when every word is "the"; an empty list throws
     * NoSuchElementException.
     */
    private fun lead(w: List<String>) = w.firstOrNull { it != "the" } ?: w.first()

    /**
     * The key ignores word order and repeats, so ["news","sky"] and ["sky","news","sky"] both give
     * "news sky".
     */
    private fun setKey(w: List<String>): String =
        w.map { NUMBER_WORDS[it] ?: it }.distinct().sorted().joinToString(" ")

    private fun initials(w: List<String>, all: Boolean): String {
        // With all=false, ["bank","of","america"] gives "ba"; with all=true it gives "boa".
        val kept = if (all) w else w.filter { it !in setOf("and", "the", "of") }
        return kept.joinToString("") { it.take(1) }
    }

    internal fun withoutBrackets(n: String, others: List<String> = emptyList()): String? {
        val o = others.filter { it != n }.mapNotNull { keys(it)?.exact }.toSet()
        var changed = false
        // Each bracketed part is removed if it matches another name's exact key or is already
        // implied by n's clean form; otherwise it is unwrapped and counted as a change. Null means
        // nothing was unwrapped.
        val r = BRACKETS.replace(n) { m ->
            val t = m.groupValues[1].cleanWord()
            if (t in o) return@replace " "
            val cw = keys("$n $t")
            if (cw != null && (" ${cw.clean} ") in n) return@replace " "
            changed = true
            " $t "
        }
        return if (changed) r else null
    }

    /** Words of a name that look like US/CA callsigns and are not networks or excluded words. */
    internal fun callsigns(w: List<String>, country: String?): List<String> =
        w.filter { it !in NOT_CALL && it !in NETWORKS &&
            ((country == "US" || country == "CA") && CALL_US.matches(it) || (country == "CA" && CALL_CA.matches(it))) }

    /** The part of a callsign-led name that carries the station's meaning. */
    private fun rest(w: List<String>, call: String): Set<String> =
        w.filter { it != call && it !in NETWORKS && it !in REST_SKIP && !it.all { c -> c.isDigit() } }.toSet()

    /** Register one candidate — first station wins, and two DIFFERENT stations contend to null. */
    private fun MutableMap<String, Station?>.addStation(k: String, s: Station) {
        // Re-adding the same id changes nothing, while a different id sets null, and a null entry
        // stays null because no id equals it.
        if (k !in this) this[k] = s
        else if (this[k]?.id != s.id) this[k] = null
    }

    /** Resolve an id by key and feed ("" = no feed); for US, a lone unqualified feed stands in for
     *  "east" and an "east" feed stands in for no feed. */
    private fun byFeed(m: Map<String, String>, key: String, f: String?, us: Boolean): String? {
        val f2 = f ?: ""
        m["$key|$f2"]?.let { return it }
        if (!us) return null
        // have == listOf("") means the only FEEDS entry present for this key is the no-feed one;
        // for example, with only "abc|" stored, f="east" returns that entry.
        val have = FEEDS.filter { "$key|$it" in m }
        if (f == "east" && have == listOf("")) return m["$key|"]
        if (f == null && "east" in have) return m["$key|east"]
        return null
    }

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
                    if (networks.isNotEmpty() || sign == words.first()) native.addStation(sign, Station(id, networks, rest(words, sign)))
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
                if (keyed != null && keyed != AMBIGUOUS) {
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
                        if (h == AMBIGUOUS) {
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
                        if (raised == AMBIGUOUS) { contested = true; break }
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
                        if (raised == AMBIGUOUS) { contested = true; break }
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
        return Matches(hits, unclear, votes = foreign, twins = twins)
    }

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
    private fun autoCodesNeed(device: String?, biggest: Set<String>, c: String): Int =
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
    private fun matchFileById(chans: Map<String, List<String>>, byLower: HashMap<String, String>, v: String): String? {
        // A trimmed exact id is tried first, then a case-insensitive lookup through byLower.
        val id = v.trim()
        return if (chans.containsKey(id)) {
            id
        } else {
            byLower[id.lowercase()]?.takeIf { it != AMBIGUOUS }
        }
    }

    /**
     * Duplicates collapse into the set. The length check also means the all-digit test never sees
     * an empty string.
     */
    private fun matchFileMeaningful(w: Collection<String>): Set<String> =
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

    /** What one guide file gave: its channels, the channels matched to it and the programmes kept. */
    data class FileResult(
        val code: String, val channels: Int, val matched: Int, val progs: Int, val hows: Map<String, String>,
    )

    /** The words of a bracket's text, spaced. */
    private fun String.cleanWord(): String = words(this).joinToString(" ")

    /** True when any word of a name is another country's word. */
    private fun matchFileOneChannelOnly(foreignWords: Set<String>, w: List<String>): Boolean =
        w.any { it in foreignWords }

    /** True when another channel of the same lead word also holds all of these words, so the
     *  loose key can't tell [raised] apart from it. */
    private fun matchFileCrowded(
        family: HashMap<String, HashMap<String, HashSet<String>>>, w: List<String>, raised: String
    ): Boolean {
        if (w.isEmpty()) return false
        val mine = setKey(w).split(' ')
        return family[lead(w)].orEmpty().any { (id, ks) ->
            id != raised && ks.any { k -> k.split(' ').containsAll(mine) }
        }
    }

    private fun isWanted(want: HashSet<String>, twinIds: HashSet<String>, it: String): Boolean =
        it in want || it in twinIds

    /** A channel's shows as (start, title) pairs. */
    private fun showsFor(twinProgs: HashMap<String, ArrayList<Prog>>, id: String): Set<Pair<Long, String>> =
        twinProgs[id].orEmpty().mapTo(HashSet()) { it.start to it.title }

    /** A channel no file could place; one that an earlier file placed stays placed. */
    private fun unclear(state: FillState, chid: String) {
        if (chid !in state.chosen) state.unclear += chid
    }

    /**
     * Takes one match of this file for a channel. A channel placed by an earlier file keeps that
     * choice unless it was only a loose one from a file of another country than the channel's and
     * this file is of the channel's country. True when the choice was taken.
     */
    private fun accept(
        country: Ref.ObjectRef<Map<String, String>>, state: FillState, code: String,
        wantGid: HashMap<String, String>, want: HashSet<String>, matched: Ref.IntRef,
        hows: HashMap<String, String>, chid: String, hit: Hit
    ): Boolean {
        val old = state.chosen[chid]
        if (old != null) {
            val home = country.element[chid]
            val mine = country(code)
            if (chid !in state.loose || home == null || mine != home || country(codeOf(old)) == home) return false
        }
        val g = gid(code, hit.xmlId)
        state.chosen[chid] = g
        if (hit.how == How.LOOSE || hit.how == How.GENERIC || hit.how == How.FEED) state.loose += chid
        else state.loose -= chid
        state.unclear -= chid
        state.votes -= chid
        want += hit.xmlId
        wantGid[hit.xmlId] = g
        hows[chid] = hit.how.name
        matched.element++
        return true
    }

    /** The file's channel section is read: match the targets against it. */
    private fun channelsLoaded(
        gch: Ref.IntRef, onChannels: (Map<String, List<String>>) -> Unit, targets: List<Target>,
        code: String, picks: Map<String, String>, state: FillState, device: String?,
        country: Ref.ObjectRef<Map<String, String>>, twins: Ref.ObjectRef<Map<String, Twin>>,
        twinIds: HashSet<String>, want: HashSet<String>, guideNames: HashMap<String, String>,
        wantGid: HashMap<String, String>, matched: Ref.IntRef, hows: HashMap<String, String>,
        it: Map<String, List<String>>
    ) {
        gch.element = it.size
        onChannels(it)
        for ((id, names) in it) guideNames[id] = names.firstOrNull() ?: id
        country.element = targets.mapNotNull { t -> t.country?.let { t.id to it } }.toMap()
        val m = matchFile(code, it, targets, picks, state.home, device)
        for ((chid, hit) in m.hits) accept(country, state, code, wantGid, want, matched, hows, chid, hit)
        for (chid in m.unclear) unclear(state, chid)
        for (chid in m.votes) if (chid !in state.chosen) state.votes += chid
        twins.element = m.twins
        for (tw in m.twins.values) twinIds += tw.ids
    }

    /** One programme of the file: tallied for the filler check and handed on when wanted. */
    private fun programLoaded(
        from: Long, to: Long, want: HashSet<String>, twinIds: HashSet<String>, now: Long,
        soonEnd: Long, firstTitle: HashMap<String, String>, varied: HashSet<String>,
        soonCount: HashMap<String, Int>, notPh: HashSet<String>, guideNames: HashMap<String, String>,
        notName: HashSet<String>, twinProgs: HashMap<String, ArrayList<Prog>>, onProg: (Prog) -> Unit,
        code: String, progs: Ref.IntRef, it: Prog
    ) {
        if (it.end <= from || it.start >= to) return
        val id = it.gid
        if (firstTitle.getOrPut(id) { it.title } != it.title) varied += id
        if (!PLACEHOLDER.containsMatchIn(it.title)) notPh += id
        if (it.start in now until soonEnd) soonCount[id] = (soonCount[id] ?: 0) + 1
        if (keys(it.title)?.exact != keys(guideNames[id] ?: id)?.exact) notName += id
        if (id in twinIds) twinProgs.getOrPut(id) { ArrayList() } += it
        if (id !in want) return
        onProg(it.copy(gid = gid(code, id)))
        progs.element++
    }
}
