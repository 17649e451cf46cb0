/*
 * Holds fixed tables and patterns that recognize the country, picture quality, feed and filler
 * text in channel names and guide identifiers. TOKENS feeds NAME_START, which builds PREFIX and
 * SUFFIX_NAME, so editing TOKENS reshapes those patterns. ID_END, FREE_ID and FILE_ID split
 * identifiers like CNN.us@East into a name, a two-letter code and an optional tag, and ID_CODES
 * maps that code to the country codes of FILES.
 */
package org.jallero.player.catalog

/**
 * Vals initialize top to bottom on first access, so TOKENS must stay above NAME_START and
 * NAME_START above the patterns built from it, or initialization reads null.
 */
object PublicGuide {

    // Guide files by key: (country code, display label)
    private val FILES: LinkedHashMap<String, Pair<String, String>> = linkedMapOf(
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
}
