/*
 * Maps public guide codes to countries, download addresses and listing ids, and works out a
 * channel's country so the channel can be paired with that country's guide file. FILES is the one
 * table of codes: url, label, country and fileOf read it, while gid, isStar and codeOf build and
 * take apart the ★-prefixed ids that tie a listing back to its file. channelCountry tries four
 * sources in a fixed order: a token at either end of the name, the tvg-id ending, the feed, and
 * then the group title. PREFIX and SUFFIX are built from TOKENS when the object initializes, and
 * initializers run in declaration order, so TOKENS must stay declared above them.
 */
package org.jallero.player.catalog

import java.util.Locale

/**
 * Public XMLTV guide files (epgshare01), and the heuristics that match a channel to
 * the guide of its country.
 */
object PublicGuide {
    /** code → (country, label) */
    val FILES: LinkedHashMap<String, Pair<String, String>> = linkedMapOf(
        // ── Country guides ──
        "ar" to ("Argentina" to "Full TV Guide"),
        "at" to ("Austria" to "ORF"),
        "au" to ("Australia" to "Free-To-Air"),
        "be" to ("Belgium" to "Full TV Guide"),
        "ca" to ("Canada" to "English"),
        "ch" to ("Switzerland" to "Full TV Guide"),
        "cl" to ("Chile" to "Full TV Guide"),
        "co" to ("Colombia" to "Full TV Guide"),
        "de" to ("Germany" to "Full TV Guide"),
        "dk" to ("Denmark" to "Full TV Guide"),
        "do" to ("Dominican Republic" to "Vidanta TV"),
        "ec" to ("Ecuador" to "Full TV Guide"),
        "es" to ("Spain" to "Full TV Guide"),
        "fi" to ("Finland" to "Full TV Guide"),
        "fr" to ("France" to "Canal+"),
        "gb" to ("United Kingdom" to "Matchops Ltd"),
        "gr" to ("Greece" to "Full TV Guide"),
        "gt" to ("Guatemala" to "Full TV Guide"),
        "hu" to ("Hungary" to "Full TV Guide"),
        "id" to ("Indonesia" to "listings.example"),
        "it" to ("Italy" to "Full TV Guide"),
        "jp" to ("Japan" to "@listings_user"),
        "kr" to ("South Korea" to "Full TV Guide"),
        "mk" to ("North Macedonia" to "Full TV Guide"),
        "mx" to ("Mexico" to "Full TV Guide"),
        "nl" to ("Netherlands" to "Full TV Guide"),
        "no" to ("Norway" to "Full TV Guide"),
        "nz" to ("New Zealand" to "Freeview"),
        "pe" to ("Peru" to "Full TV Guide"),
        "pl" to ("Poland" to "Full TV Guide"),
        "pt" to ("Portugal" to "Full TV Guide"),
        "ru" to ("Russia" to "Full TV Guide"),
        "us" to ("United States" to "English + Spanish"),
        "zz" to ("Spanish-language" to ""),
        // ── Feed guides: a cross-country slice by programme category ──
        "movies" to ("Movies" to "film·series"),
        "kids" to ("Kids" to "children"),
        "sports" to ("Sports" to "live events"),
    )

    /**
     * The code is inserted as is, so a FILES key such as "de" yields the gzipped file whose name
     * ends in "_de.xml.gz".
     */
    fun url(code: String) = "https://epgshare01.online/epgshare01/epg_ripper_$code.xml.gz"

    /** Guide-listing id for a public channel, marked by a ★ prefix. */
    fun gid(code: String, id: String): String = "\u2605|$code|${id.lowercase()}"
    /**
     * Tests for the prefix that gid writes. For example, gid("us", "ABC.us") gives "★|us|abc.us",
     * which passes this test and for which codeOf returns "us".
     */
    fun isStar(gid: String) = gid.startsWith("\u2605|")
    /** Which guide file a public listing id came from. */
    fun codeOf(gid: String) = gid.removePrefix("\u2605|").substringBefore('|')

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

    /** Channel name / group tokens → country name. */
    private val TOKENS: Map<String, String> = linkedMapOf(
        "US" to "United States", "USA" to "United States", "US EAST" to "United States",
        "US WEST" to "United States", "UK" to "United Kingdom", "UNITED KINGDOM" to
            "United Kingdom", "ENGLAND" to "United Kingdom", "BRITAIN" to "United Kingdom",
        "CA" to "Canada", "CAN" to "Canada", "CANADA" to "Canada", "CANADA EN" to "Canada",
        "CANADA FR" to "Canada",
        "AU" to "Australia", "AUS" to "Australia", "AUSTRALIA" to "Australia",
        "NZ" to "New Zealand", "NEW ZEALAND" to "New Zealand",
        "FR" to "France", "FRANCE" to "France", "DE" to "Germany", "DEUTSCH" to "Germany",
        "GERMANY" to "Germany", "IT" to "Italy", "ITALY" to "Italy",
        "ES" to "Spain", "SPAIN" to "Spain", "ESP" to "Spain", "NL" to "Netherlands",
        "NETHERLANDS" to "Netherlands", "IE" to "Ireland", "IRELAND" to "Ireland",
        "CH" to "Switzerland", "SWITZERLAND" to "Switzerland", "AT" to "Austria",
        "AUSTRIA" to "Austria", "GR" to "Greece", "GREECE" to "Greece", "PL" to "Poland",
        "POLAND" to "Poland", "PT" to "Portugal", "PORTUGAL" to "Portugal",
        "BEL" to "Belgium", "BELGIUM" to "Belgium",
        "ZA" to "South Africa", "SAFRICA" to "South Africa", "SOUTH AFRICA" to "South Africa",
        "AE" to "United Arab Emirates", "UAE" to "United Arab Emirates",
        "ARE" to "United Arab Emirates", "KE" to "Kenya", "KENYA" to "Kenya",
        "NG" to "Nigeria", "NIGERIA" to "Nigeria",
        "IL" to "Israel", "ISRAEL" to "Israel",
        "IN" to "India", "INDIA" to "India", "PK" to "Pakistan", "PAKISTAN" to "Pakistan",
    )

    /** A country token at the start of a channel name, longest tokens first. */
    private val PREFIX = Regex(
        "^\\s*(" +
            alt(TOKENS.keys) +
            "|pt)\\s*(?:[:|/\\-.]|$|\\s)",
        RegexOption.IGNORE_CASE,
    )

    /** A country token or call-sign brand at the end of a channel name, longest tokens first. */
    private val SUFFIX = Regex(
        "[-.\\s](${alt(TOKENS.keys)}" +
            "|B7|SE|PT|TNT7|TMC|TBS|TLC|T5|TF1|TNH|TNN|RTL|VTC|PLUS)\\s*$",
        RegexOption.IGNORE_CASE,
    )

    /** The two-letter ending of a tvg-id. */
    private val ID_END = Regex("\\.([a-z]{2})\\s*$")

    /** tvg-id ending / locale country → guide code. */
    private val ID_CODES: Map<String, String> = linkedMapOf(
        "be" to "be", "br" to "br", "es" to "es", "fr" to "fr", "mk" to "mk",
        "uk" to "gb", "de" to "de", "gb" to "gb", "us" to "us", "au" to "au",
        "it" to "it", "nl" to "nl", "pt" to "pt", "mx" to "mx", "ca" to "ca",
        "nz" to "nz", "co" to "co", "za" to "za",
    )

    /** A country suffix of a channel name, looked up uppercased in [TOKENS]. */
    private val SUFFIX_NAME =
        Regex("(?i)[-.\\s](uk|gb|us|usa|au|aus|ca|nz|ie|fr|de|es|it|nl|za|ae|ca1)\\s*$")
}
