/*
 * Holds the fixed settings the guide matcher works from: a prefix for catalog file addresses, caps
 * on how many files to use, time windows in milliseconds, marker strings, and the word tables and
 * regexes used on channel names and ids. Only the constants carry values here, while the tables
 * and patterns are typed, private fields.
 */
package org.jallero.player.catalog

/**
 * Matches playlist channels to programmes in the public XMLTV catalog by channel name.
 *
 * Guide data found this way is labelled with [SOURCE_LINE].
 */
object PublicGuide {

    /** Prefix of the public XMLTV file URLs. */
    const val BASE = "https://epgshare01.online/epgshare01/epg_ripper_"

    /**
     * Iterating a LinkedHashMap follows insertion order, so entries come back in the order they
     * were added; each key maps to a pair of strings.
     */
    private val FILES: LinkedHashMap<String, Pair<String, String>>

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

    private val TOKENS: Map<String, String>
    private val NAME_START: List<String>
    private val PREFIX: Regex
    private val SUFFIX: Regex
    private val ID_END: Regex
    private val ID_CODES: Map<String, String>
    private val SUFFIX_NAME: Regex

    const val OTHER_COUNTRY_MIN = 10

    private val QUALITY: Set<String>
    private val NAME_TAGS: Set<String>
    private val UHD_TAGS: Set<String>
    private val ALT_FEED: Regex
    private val SPORTS_BRAND: Regex
    private val NOT_ONE_CHANNEL: Set<String>
    private val MARKS: Regex
    private val TIMESHIFT: Regex
    private val NON_ALNUM: Regex
    private val QUALITY_PLUS: Regex
    private val SMALL_CAPS: Map<Char, Char>
    private val STREAM_NOTES: Regex
    /**
     * Holds Java Character.UnicodeScript values rather than character ranges.
     */
    private val LATIN: Set<Character.UnicodeScript>

    const val NONE = "-"

    private val PICK: Regex
    private val PLACEHOLDER: Regex

    const val TWIN_SAME = 0.9

    /** Sentinel marking an ambiguous match. */
    private const val AMBIGUOUS = "\u0000"

    private val FREE_ID: Regex
    private val FILE_ID: Regex
    private val ID_PLAIN_FEEDS: Set<String>
    private val ID_FEEDS: Map<String, String>
    private val FEED_WORDS: Map<String, String>
    private val FEED_WORDS_FED: Map<String, String>
    private val COUNTRY_WORDS: Map<String, Set<String>>
    private val GENERIC: Set<String>
    private val COMMON: Set<String>
    private val GUIDE_DROP: Set<String>
    private val NUMBER_WORDS: Map<String, String>
    private val BRACKETS: Regex
    private val NETWORKS: Set<String>
    private val CALL_US: Regex
    private val CALL_CA: Regex
    private val NOT_CALL: Set<String>
    private val REST_SKIP: Set<String>
    private val FEEDS: List<String>

}
