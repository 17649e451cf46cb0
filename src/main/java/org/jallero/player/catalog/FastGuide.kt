/*
 * Matches playlist stations to free ad-supported guide files and keeps only the programmes those
 * stations need. A station gets candidates from the channel id in its Pluto stream URL, or from
 * its NAME.cc@FEED tvg-id looked up in the channel map that readMap builds. The call order is
 * readMap, then plan, then files to pick which guide files to fetch, then readFile for each
 * fetched file, then choose for each station's plan. The map can be cached as tab rows written by
 * filterMap, and readMap reads either that form or the raw JSON.
 */
package org.jallero.player.catalog

import android.util.JsonReader
import android.util.JsonToken
import java.io.InputStream
import java.io.Writer

/**
 * The FAST (free, ad-supported) EPG pool for [PublicGuide]: guide files published at i.mjh.nz for Pluto TV,
 * Samsung TV Plus, Plex and Roku channels.
 *
 * Channels reach a guide code through the map at [MAP_URL] (rows of channel, feed, site and site_id, kept only when
 * the site is i.mjh.nz), or, for Pluto streams, through the 24-hex channel id carried in the jmp2.uk stream URL.
 */
object FastGuide {
  const val MAP_URL = "https://iptv-org.github.io/api/guides.json"
  const val MAP_CODE = "IPTVORG"
  const val BASE = "https://i.mjh.nz/"
  /**
   * Upper bound on how many guide files files() returns per run.
   */
  const val MAX_FILES = 8

  // i.mjh.nz service folder -> guide-code prefix.
  val PLATFORMS: LinkedHashMap<String, String> = linkedMapOf(
    "PlutoTV" to "PLUTO", "Plex" to "PLEX", "SamsungTVPlus" to "SAMSUNG", "Roku" to "ROKU",
  )

  // i.mjh.nz region folder -> country code; null = multi-country catch-all.
  private val REGIONS: Map<String, String?> = mapOf(
    "ca" to "CA", "us" to "US", "gb" to "UK", "au" to "AU", "nz" to "NZ", "in" to "IN",
    "fr" to "FR", "de" to "DE", "es" to "ES", "it" to "IT", "all" to null,
  )

  // The region folders each i.mjh.nz service publishes.
  private val SERVICE_REGIONS: Map<String, Set<String>> = mapOf(
    "PlutoTV" to setOf("ca", "us", "gb", "fr", "de", "es", "it"),
    "Plex" to setOf("ca", "us", "gb", "au", "nz", "fr", "es"),
    "SamsungTVPlus" to setOf("ca", "us", "gb", "in", "fr", "de", "es", "it"),
    "Roku" to setOf("all"),
  )

  // Feed label (the tvg-id part after '@') -> country code.
  private val FEED_COUNTRY: Map<String, String> = mapOf(
    "ca" to "CA", "canada" to "CA", "us" to "US", "usa" to "US", "unitedstates" to "US",
    "uk" to "UK", "gb" to "UK", "unitedkingdom" to "UK", "au" to "AU", "australia" to "AU",
    "nz" to "NZ", "newzealand" to "NZ", "in" to "IN", "india" to "IN", "fr" to "FR", "france" to "FR",
    "de" to "DE", "germany" to "DE", "es" to "ES", "spain" to "ES", "it" to "IT", "italy" to "IT",
  )

  /**
   * Example: "Example.us@HD" gives ("Example.us", "HD"). The channel part starts with a letter or
   * digit, has up to 81 characters before the dot and ends in two lowercase letters; the feed is 1
   * to 24 letters or digits.
   */
  private val LIST_ID = Regex("^([A-Za-z0-9][A-Za-z0-9&+'_\\-]{0,80}\\.[a-z]{2})@([A-Za-z0-9]{1,24})$")

  // Lowercase stream-URL substrings that identify a FAST provider; the first matching entry wins.
  private val FAST_MARKERS: List<Pair<Regex, String>> = listOf(
    Regex("jmp2\\.uk/plu-|pluto\\.tv|plutotv") to "PlutoTV",
    Regex("samsungtvplus|samsungheadend|samsungcloud|samsung(us|ca|gb|uk|au|in|de|fr|es|it|kr)\\b|samsung-tv-plus") to "SamsungTVPlus",
    Regex("plex\\.tv|plex\\.direct|provider-static\\.plex") to "Plex",
    Regex("roku\\.com|rokucdn") to "Roku",
    Regex("tubi(tv)?\\.|tubi\\.video") to "Tubi",
    Regex("rakuten") to "Rakuten",
    Regex("xumo") to "Xumo",
    Regex("stirr") to "Stirr",
    Regex("wurl\\.") to "Wurl",
    Regex("amagi\\.|\\bamg\\d{5}") to "Amagi",
    Regex("distro\\.tv|distrotv") to "DistroTV",
    Regex("lgchannels|lgtvplus") to "LG Channels",
    Regex("vizio") to "Vizio WatchFree",
    Regex("frequency\\.com|frequency\\.tv") to "Frequency",
    Regex("localnow") to "Local Now",
    Regex("freevee|imdbtv") to "Freevee",
  )

  // The 24-hex channel id in a jmp2.uk Pluto stream URL (jmp2.uk/plu-<id>).
  private val PLUTO_ID = Regex("jmp2\\.uk/plu-([0-9a-f]{24})", RegexOption.IGNORE_CASE)

  // Programme titles that are only a code (e.g. ABC_1A2B3C) are skipped.
  private val CODE_TITLE = Regex("^[A-Z]{1,5}_[A-Z0-9]{6,}$")

  /**
   * Example: "PlutoTV/gb" passes both region checks and gives "PLUTO_GB", while "PlutoTV/au" gives
   * null because that service has no au folder. Anything without exactly one '/' is rejected.
   */
  fun code(file: String): String? {
    val p = file.split('/')
    if (p.size != 2) return null
    val (plat, region) = p
    if (region !in REGIONS) return null
    if (region !in (SERVICE_REGIONS[plat] ?: return null)) return null
    return PLATFORMS[plat]?.let { "${it}_${region.uppercase()}" }
  }

  // Inverse of [code]: the i.mjh.nz "service/region" folder for a "SVC_REG" guide code, or null.
  fun file(code: String): String? {
    for ((plat, prefix) in PLATFORMS) {
      if (!code.startsWith("${prefix}_")) continue
      // Everything after the first '_' becomes the region, so "PLUTO_US_X" yields "PlutoTV/us_x",
      // which code() then rejects.
      val f = "$plat/${code.substringAfter('_').lowercase()}"
      // Round-tripping through code() rejects folders that do not exist, such as "PLUTO_AU". It
      // returns on the first matching prefix rather than trying other platforms.
      return if (FastGuide.code(f) == code) f else null
    }
    return null
  }

  fun isFast(code: String): Boolean = file(code) != null

  // Direct .xml.gz URL for an i.mjh.nz guide code.
  fun url(code: String): String = "$BASE${file(code)}.xml.gz"

  // Country code for an i.mjh.nz "SVC_REG" code, or null for "all"/unknown.
  fun countryOf(code: String): String? {
    val f = file(code) ?: return null
    // The code says GB but the country is UK: "PLUTO_GB" gives "UK", and "ROKU_ALL" gives null.
    return REGIONS[f.substringAfter('/')]
  }

  // Country code for a feed label, or null.
  fun feedCountry(feed: String): String? = FEED_COUNTRY[feed.lowercase()]

  // The (channel, feed) parts of a NAME.cc@FEED tvg-id, or null.
  fun listId(tvgId: String): Pair<String, String>? =
    LIST_ID.matchEntire(tvgId.trim())?.let { it.groupValues[1] to it.groupValues[2] }

  // The FAST provider a channel's stream URL reveals (the first matching FAST_MARKERS entry), or null.
  fun serviceOf(url: String): String? {
    // All markers are written in lowercase, so the URL is lowercased before matching; the order of
    // FAST_MARKERS decides which service wins when a URL matches several.
    val u = url.lowercase()
    return FAST_MARKERS.firstOrNull { (re, _) -> re.containsMatchIn(u) }?.second
  }

  // A recognised service keeps its own lineup: a gap in the map is not evidence of a wrong stream.
  private fun ownLineup(svc: String?): Boolean = svc != null

  // Lowercased channel id from a jmp2.uk Pluto stream URL, or null.
  fun plutoId(url: String): String? = PLUTO_ID.find(url)?.groupValues?.get(1)?.lowercase()

  // The map match targets: the (channel, feed) pairs of playlist stations not already served by their jmp2 Pluto id.
  fun wanted(targets: List<PublicGuide.Target>): Set<Pair<String, String>> =
    targets.filter { plutoId(it.url) == null }.mapNotNull { listId(it.tvgId) }.toHashSet()

  // ── map ──

  data class Cand(val code: String, val id: String)

  // One tab line of the filtered map file: channel TAB feed TAB code TAB id. Rows whose channel, feed or id contain a
  // tab or newline are skipped.
  fun filterMap(input: InputStream, out: Writer) {
    // Counts this as a JSON parse, just as readMap's JSON branch does.
    jsonReads++
    readJson(input.buffered(65536)) { ch, feed, cd ->
      if (listOf(ch, feed, cd.id).none { '\t' in it || '\n' in it }) out.append(ch).append('\t').append(feed).append('\t').append(cd.code).append('\t').append(cd.id).append('\n')
    }
  }

  // Reads the map either as the tab rows written by [filterMap] or, when it starts with '[', as JSON.
  // One streaming pass, only wanted channels retained (deduped).
  fun readMap(input: InputStream, wanted: Set<Pair<String, String>>): Map<Pair<String, String>, List<Cand>> {
    val keep = HashMap<Pair<String, String>, MutableList<Cand>>()
    // Returns before reading anything, so the stream is left untouched when no station needs the
    // map.
    if (wanted.isEmpty()) return keep
    val buff = input.buffered(65536)
    // The mark lets the first non-whitespace byte be peeked and the stream rewound, so the chosen
    // branch reads from the very start.
    buff.mark(16)
    val first = generateSequence { buff.read().takeIf { it >= 0 } }
      .firstOrNull { !it.toChar().isWhitespace() }
    buff.reset()
    if (first != '['.code) {
      buff.reader().buffered(65536).useLines { lines ->
        lines.forEach { line ->
          val f = line.split('\t')
          // Only rows with exactly four tab-separated fields count; others are skipped quietly.
          if (f.size != 4) return@forEach
          val key = f[0] to f[1]
          // file() checks that the cached code is still a known folder, so rows naming a dropped
          // service or region are ignored.
          if (key !in wanted || file(f[2]) == null) return@forEach
          // Repeated rows add the same candidate only once, keeping first-seen order.
          keep.getOrPut(key) { mutableListOf() }.also { c -> val cd = Cand(f[2], f[3]); if (cd !in c) c.add(cd) }
        }
      }
      return keep
    }

    jsonReads++
    readJson(buff) { ch, feed, cd ->
      val key = ch to feed
      // Rows from readJson already passed code(), so only the wanted check is needed here.
      if (key in wanted) keep.getOrPut(key) { mutableListOf() }.also { c -> if (cd !in c) c.add(cd) }
    }
    return keep
  }

  // Streaming parse of the map: only rows carrying an i.mjh.nz guide reference reach [onRow], so the file is never
  // fully materialized. Rows with another site, an unknown code or an empty/oversized id drop.
  @Volatile
  var jsonReads = 0 // counts JSON-format map parses
  /**
   * Streams one array of objects. Unknown keys are skipped and missing fields stay empty, so an
   * object without a site is dropped at the site check.
   */
  private fun readJson(input: InputStream, onRow: (String, String, Cand) -> Unit) {
    JsonReader(input.reader().buffered(65536)).use { r ->
      r.beginArray()
      while (r.hasNext()) {
        var ch = ""; var feed = ""; var site = ""; var sid = ""
        r.beginObject()
        while (r.hasNext()) when (r.nextName()) {
          "feed" -> feed = r.str()
          "site" -> site = r.str()
          "channel" -> ch = r.str()
          "site_id" -> sid = r.str()
          else -> r.skipValue()
        }
        r.endObject()
        if (site != "i.mjh.nz") continue
        // Example: site_id "PlutoTV/us#abc" gives folder "PlutoTV/us" and id "abc", so
        // Cand("PLUTO_US", "abc"). Without a '#', the id is empty and the row drops.
        val f = sid.substringBefore('#')
        val id = sid.substringAfter('#', "")
        val code = code(f) ?: continue
        if (id.isEmpty() || id.length > 120) continue
        onRow(ch, feed, Cand(code, id))
      }
      r.endArray()
    }
  }

  /**
   * A JSON null reads as "", so null fields behave like missing ones.
   */
  private fun JsonReader.str(): String = if (peek() == JsonToken.NULL) { nextNull(); "" } else nextString()

  // ── planning + scoped fetch ──

  data class Plan(val use: List<Cand> = emptyList(), val block: Boolean = false)

  // Per-station FAST plan (keyed by station id); stations absent from the result get no FAST guide.
  //   • jmp2 Pluto (plutoId) → the Pluto folders of the feed country, or else of the tvg-id country followed by all
  //     subscribed countries, each with the URL's channel id; only subscribed countries are kept.
  //   • listId (tvg-id NAME.cc@FEED) → map candidates for that channel and feed. A known feed country admits only
  //     codes of that country; otherwise only codes of subscribed countries or of no country.
  //   • a recognised service keeps only candidates from that service's files, and its own lineup keeps the plan
  //     even when it has no candidates (also when there is no listId).
  // plutoId is evaluated before listId.
  fun plan(targets: List<PublicGuide.Target>, map: Map<Pair<String, String>, List<Cand>>, countries: Set<String>): Map<String, Plan> {
    val out = HashMap<String, Plan>()
    for (t in targets) {
      val lid = listId(t.tvgId)
      val svc = serviceOf(t.url)
      val feed = lid?.let { feedCountry(it.second) }
      val pid = plutoId(t.url)
      if (pid != null) {
        // If the feed country is known it is the only region tried. Otherwise the tvg-id country
        // comes first and then every subscribed country in sorted order; unsubscribed ones are
        // filtered out.
        val regs = (if (feed != null) listOf(feed) else listOfNotNull(PublicGuide.idCountry(t.tvgId)) + countries.sorted())
          .distinct().filter { it in countries }
        // Example: "UK" maps to folder gb and code PLUTO_GB, while "AU" maps to au, which code()
        // rejects for PlutoTV, so it is dropped. Each candidate reuses the URL's channel id.
        val use = regs.mapNotNull { r -> planFolder(r)?.let { code("PlutoTV/$it") } }.map { Cand(it, pid) }
        out[t.id] = Plan(use = use, block = true)
        continue
      }

      // Without a tvg-id match, only a recognised service gets an entry, and that entry has no
      // candidates.
      if (lid == null) { if (ownLineup(svc)) out[t.id] = Plan(block = true); continue }
      val listed = map[lid].orEmpty()
      // A known feed needs an exact, subscribed country. An unknown feed also admits codes with no
      // country, such as ROKU_ALL.
      var c = listed.filter { cd -> val a = countryOf(cd.code); if (feed != null) a == feed && a in countries else (a == null || a in countries) }
      // Services without a folder in PLATFORMS, such as Tubi, match no candidate here, so c
      // becomes empty.
      if (svc != null) c = c.filter { cd -> file(cd.code)!!.substringBefore('/') == svc }
      // This only decides whether the station gets an entry; every stored Plan carries block =
      // true.
      val block = ownLineup(svc) || (listed.isNotEmpty() && feed != null)
      if (c.isEmpty() && !block) continue // map said nothing for this channel+country+provider: no FAST guide
      out[t.id] = Plan(use = c, block = true)
    }
    return out
  }

  // The i.mjh.nz files the plan needs; deterministic order so the cap (MAX_FILES) drops the same files every run
  // (ties broken by code).
  fun files(plans: Map<String, Plan>): List<String> =
    plans.values.flatMap { p -> p.use.map { it.code }.distinct() }
      .groupingBy { it }.eachCount().entries
      .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
      .map { it.key }.take(MAX_FILES)

  // Stream one i.mjh.nz guide.xml.gz; keep only wanted-channel programmes inside the horizon and record every wanted
  // id seen.
  fun readFile(code: String, input: InputStream, plans: Map<String, Plan>, now: Long, shows: HashMap<Cand, ArrayList<Prog>>, present: HashSet<Cand>) {
    // Only ids planned for this file's code are looked for.
    val wantedIds = plans.values.flatMap { it.use }.filter { it.code == code }.map { it.id }.toHashSet()
    // A programme is kept when it overlaps the window from three days before now to two days after
    // now, comparing end > lo and start < hi.
    val lo = now - 259_200_000L // 3 days back
    val hi = now + 172_800_000L // 2 days ahead
    val realIds = HashMap<String, String?>() // observed id -> canonical wanted id (null = unmapped)
    val wantedLower = wantedIds.associateBy { it.lowercase() }
    // Feeds serve ids in any case; a candidate is its channel under any casing. The canonical wanted id is what keys
    // the output.
    fun r(id: String): String? = realIds.getOrPut(id) { val c = if (id in wantedIds) id else wantedLower[id.lowercase()]; if (c != null) present.add(Cand(code, c)); c }
    // Every id passed to these three callbacks goes through r(), so present records wanted ids
    // even when none of their programmes are kept.
    Xmltv.parse(Xmltv.unpack(input), { r(it) != null }, { listed -> for (i in listed.keys) r(i) },
      { p -> if (p.end > lo && p.start < hi) r(p.gid)?.let { gid -> if (!CODE_TITLE.matches(p.title.trim())) shows.getOrPut(Cand(code, gid)) { ArrayList() }.add(p) } })
  }

  // Choose the candidate with the most distinct (start, title) programme entries. Every other candidate with
  // programmes must share at least 90% of the smaller set with it; otherwise the candidates disagree and none is
  // chosen. Ties keep plan order.
  fun choose(plan: Plan, shows: Map<Cand, List<Prog>>): Cand? {
    val cands = plan.use.distinct()
    // Entries are keyed by start time and normalised title words, so small differences in spelling
    // or case still count as the same programme.
    fun titles(c: Cand) = (shows[c] ?: emptyList()).map { it.start to PublicGuide.words(it.title, true).joinToString(" ") }
    // Candidates with no programmes drop out. The sort is stable, so ties keep plan order.
    val sets = cands.map { it to titles(it).toSet() }.filter { it.second.isNotEmpty() }.sortedByDescending { it.second.size }
    // Example: if the best set has 100 entries and another has 40, at least 36 of those 40 must be
    // in the best set. Finding 35 returns null; a single candidate is always chosen.
    return sets.firstOrNull()
      ?.takeIf { best -> sets.drop(1).all { (_, s) -> s.count { it in best.second } >= 0.9 * minOf(s.size, best.second.size) } }
      ?.first
  }

  // ── helpers ──

  private fun planFolder(country: String): String? = REGIONS.entries.firstOrNull { it.value == country }?.key
}
