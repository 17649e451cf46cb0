/*
 * Reads the JSON replies of a Stalker portal into the app's own Group, Channel and Prog values and
 * turns portal codes into user-facing messages. Small replies are parsed whole with org.json and
 * unwrapped by js() to their "js" payload before going to the shape readers. Large channel lists
 * and guide replies are read token by token with Gson's JsonReader, so only the needed keys are
 * held. The streaming guide reader can hand over finished channels in batches while it reads.
 * Guide times arrive as seconds and leave as epoch milliseconds.
 */
package org.jallero.player.catalog

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.Reader
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Stalker portal reading: spellings, JSON shapes and small readers.
 */
object StalkerParse {

    const val DEVLOCK = "The portal knows this MAC but didn't accept this device. The MAC may be locked to another app or box, or the subscription may have expired. Check with your provider (or enter the box's serial and device ID under Advanced)."

    // Archive flag spellings; tv_archive_duration is carried too.
    val ARCHIVE_FLAGS = listOf("tv_archive", "enable_tv_archive", "archive", "allow_timeshift")
    /**
     * archiveDays() clamps its result to 1..MAX_ARCHIVE_DAYS once a channel is flagged.
     */
    const val MAX_ARCHIVE_DAYS = 30           // upper bound for archiveDays()
    /**
     * channelsStream copies only these keys into the object it passes to channel(), so a new key
     * read in channel() or archiveDays() must also be added here.
     */
    val CHANNEL_KEYS = setOf(
        "id", "name", "cmd", "tv_genre_id", "number", "logo", "xmltv_id", "tv_archive_duration"
    ) + ARCHIVE_FLAGS.toSet()
    /**
     * 86,400,000 ms is 24 hours; allProgram, clampShort and the streaming guide reader drop or
     * stop at rows longer than this.
     */
    const val MAX_SHOW_MS = 86_400_000L        // longest row still taken as a show
    /**
     * 10,800,000 ms is 3 hours.
     */
    const val SHORT_GAP_MS = 10_800_000L       // largest gap allowed inside the short guide
    /**
     * epgInfoStream enforces this through keep(), counting rows in both the main and the late
     * buckets.
     */
    const val EPG_PER_CH = 200                 // rows kept per channel

    const val REFUSED_AGAIN = "The portal refused the login."
    const val NOT_IN_ARCHIVE = "This show isn't in the portal's archive."
    const val BUSY = "The portal says the line is busy (too many at once)."
    const val NO_SERVER = "The portal's archive server didn't answer."
    const val COULDNT = "The portal couldn't open this show."
    const val NOT_IN_GUIDE = "This show isn't in the portal's guide any more."
    const val NO_LINK = "The portal didn't give a link for this show."
    const val NOT_PLAYABLE = "This provider's past shows use a format Flex can't play yet."
    // Every refusal reason above.
    val REFUSALS = setOf(
        NOT_IN_ARCHIVE, BUSY, NO_SERVER, COULDNT, NOT_IN_GUIDE, NO_LINK, NOT_PLAYABLE
    )

    /** The endpoint candidates for a base URL, in order. */
    fun candidates(base: String): List<String> {
        val b = base.trimEnd('/')
        return if (b.endsWith("/stalker_portal", true))
            listOf(b + "/server/load.php", b + "/portal.php",
                   b.removeSuffix("/stalker_portal") + "/portal.php")
        else
            listOf(b + "/portal.php", b + "/stalker_portal/server/load.php", b + "/server/load.php")
    }

    /** Unwrap the body to its js payload, however the portal pads it. */
    fun js(text: String): Any? {
        // Anything before the first '{' is dropped, so a padded or wrapped body still parses; text
        // after the first complete value is ignored by JSONTokener.
        val start = text.indexOf('{')
        if (start < 0) throw SyncError("The portal sent something the app can't read.")
        val root = JSONTokener(text.substring(start)).nextValue()
        val obj = root as? JSONObject
            ?: throw SyncError("The portal sent something the app can't read.")
        // The result may be an object, an array, a string or JSONObject.NULL, so every reader
        // below type-checks it before use.
        return if (obj.has("js")) obj.opt("js") else obj
    }

    /**
     * A plain case-insensitive substring test on the raw body, usable before or without JSON
     * parsing.
     */
    fun authFailed(text: String): Boolean = text.contains("Authorization failed", ignoreCase = true)

    /**
     * Gives "" when the payload is not an object or has no token.
     */
    fun token(js: Any?): String = (js as? JSONObject)?.optString("token") ?: ""

    // True when the profile carries an empty id and is neither blocked nor asking for a login.
    fun deviceLocked(js: Any?): Boolean {
        val o = js as? JSONObject ?: return false
        // Because && binds tighter than ||, this returns false when "id" is absent or holds a
        // non-blank value; only a present id that is null or blank goes on.
        if (!o.has("id") || !o.isNull("id") && o.optString("id").isNotBlank()) return false
        return o.optString("blocked") != "1" && o.optString("status") != "2"
    }

    // The user-facing reason a login was refused ({blocked "1"}, status "1" or status "2"), or null
    // when no known code is set.
    fun blocked(js: Any?): String? {
        // Checks run in order, so blocked "1" wins over any status code.
        val o = js as? JSONObject ?: return null
        val code = o.optString("status")
        // block_msg is preferred; msg is the fallback, and an empty result just drops the suffix.
        val msg = o.optString("block_msg").ifEmpty { o.optString("msg") }
        return when {
            o.optString("blocked") == "1" ->
                "This portal has blocked this MAC address." + if (msg.isNotEmpty()) " ($msg)" else ""
            code == "2" ->
                "This portal also asks for a username and password, which the app doesn't support yet."
            code == "1" ->
                "The portal refused this MAC address" + if (msg.isNotEmpty()) ": $msg" else ". Check it with your provider."
            else -> null
        }
    }

    /**
     * The subscription end as epoch ms, or 0 when none can be read ("unlimited", unknown shapes).
     * Numbers are taken as seconds or ms within a plausible range; other values are tried as dates.
     */
    fun expires(js: Any?, now: Long): Long {
        // Keys are tried in this order and the first usable one wins; empty, "0" and "unlimited"
        // are skipped.
        val o = js as? JSONObject ?: return 0L
        for (k in listOf("end_date", "expire_billing_date", "expire_date", "phone",
                         "tariff_expired_date")) {
            val v = o.optString(k).trim()
            if (v.isEmpty() || v == "0" || v.equals("unlimited", ignoreCase = true)) continue
            // The phone field is never read as a number, only as a date text.
            if (k != "phone") v.toLongOrNull()?.let { raw ->
                val ms = if (raw < 100_000_000_000L) raw * 1000 else raw
                // A number outside the fixed lower bound up to fifty years past now is not
                // returned here and falls through to dateOf.
                if (ms in 946_684_800_000L..now + 50L * 365 * 86_400_000) return ms
            }
            dateOf(v)?.let { return it }
        }
        return 0L
    }

    /**
     * Runs of whitespace collapse to one space first, so "May  3,  2025" matches "MMMM d, yyyy".
     */
    private fun dateOf(v: String): Long? {
        val clean = v.replace(Regex("\\s+"), " ").trim()
        // Patterns are tried in order with strict parsing and US month names; parse uses the JVM
        // default time zone.
        for (f in listOf("MMMM d, yyyy, h:mm a", "MMMM d, yyyy, hh:mm a", "MMMM d, yyyy",
                         "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd.MM.yyyy", "dd/MM/yyyy")) {
            runCatching {
                SimpleDateFormat(f, Locale.US).apply { isLenient = false }.parse(clean)?.time
            }.getOrNull()?.let { return it }
        }
        return null
    }

    /**
     * Groups get "g" plus the portal id, the same form channel() builds from tv_genre_id, so
     * channels can point at them.
     */
    fun genres(js: Any?): List<Group> {
        val a = js as? JSONArray ?: return emptyList()
        val out = ArrayList<Group>()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val id = o.optString("id"); val t = o.optString("title").ifEmpty { o.optString("name") }.trim()
            // Entries without an id or title, and the "*" entry, are skipped; the order value
            // counts only kept groups.
            if (id.isEmpty() || id == "*" || t.isEmpty()) continue
            out.add(Group("g$id", t, out.size))
        }
        return out
    }

    /**
     * Channels without an id, name or cmd are dropped; the id is prefixed with "p".
     */
    private fun channel(o: JSONObject, order: Int): Channel? {
        val id = o.optString("id"); val name = o.optString("name").trim(); val cmd = o.optString("cmd").trim()
        if (id.isEmpty() || name.isEmpty() || cmd.isEmpty()) return null
        // Only logos starting with "http" are kept; relative paths become empty.
        val logo = o.optString("logo").let { if (it.startsWith("http")) it else "" }
        val xmltv = o.optString("xmltv_id").trim()
        // A non-numeric number field becomes 0, and cmd is stored as the portal sent it.
        val archiveDays = archiveDays(o)
        return Channel("p$id", name, "g${o.optString("tv_genre_id")}", order,
            o.optString("number").toIntOrNull() ?: 0,
            logo, xmltv, archiveDays, cmd)
    }

    // Accepts booleans, numbers and strings such as "1", "true", "yes" or "1.0"; any non-zero
    // number means "enabled".
    private fun yes(v: Any?): Boolean = when (v) {
        is Boolean -> v
        is Number  -> v.toInt() != 0
        is String  -> { val s = v.trim()
            // "1.0" parses as 1.0 and counts as yes, while "0", "0.0", "no" and empty text give
            // false.
            if (s == "1" || s.equals("true", true) || s.equals("yes", true)) true
            else s.toDoubleOrNull()?.let { it != 0.0 && !it.isNaN() } ?: false }
        else       -> false
    }

    /** Whole days of catch-up a channel claims, 0 if not flagged for any spelling. */
    fun archiveDays(o: JSONObject): Int {
        // The channel is on when any flag spelling holds a yes value; a tv_archive_duration alone
        // never switches it on.
        val on = ARCHIVE_FLAGS.any { o.has(it) && !o.isNull(it) }.let { seen ->
            seen && ARCHIVE_FLAGS.any { k -> o.has(k) && !o.isNull(k) && yes(o.opt(k)) }
        }
        // The duration is read as hours: 72 gives 3 days, 30 gives ceil(1.25) = 2, 1000 gives 42
        // and is clamped to 30, and a missing or non-positive duration gives 1 day.
        val altDays = o.optString("tv_archive_duration").trim().toDoubleOrNull()?.takeIf { it > 0 } ?: 0.0
        if (!on) return 0
        return (if (altDays > 0) ceil(altDays / 24.0).toInt() else 1).coerceIn(1, MAX_ARCHIVE_DAYS)
    }

    fun channels(js: Any?): List<Channel> {
        // Accepts either {data:[...]} or a bare array; anything else yields an empty list.
        val list = if (js is JSONObject) js.optJSONArray("data") else (js as? JSONArray)
        if (list == null) return emptyList()
        return ArrayList<Channel>(list.length()).also { out ->
            for (i in 0 until list.length()) {
                val o = list.optJSONObject(i) ?: continue
                // The order passed is the count of channels kept so far, so skipped entries leave
                // no gaps.
                channel(o, out.size)?.let { out.add(it) }
            }
        }
    }

    /** Stream channels from a reader, reporting a positive total_items through [onTotal]. */
    fun channelsStream(r: Reader, onTotal: (Int) -> Unit = {}, onEach: ((Channel) -> Unit)? = null): List<Channel> {
        // Lenient mode lets the reader accept the loose JSON some portals send.
        val j = JsonReader(r).apply { isLenient = true }
        val out = ArrayList<Channel>()

        // Numbers come back as strings, as JSONObject.optString would give, so channel() reads
        // streamed and parsed objects alike; nested arrays or objects are skipped and stored as
        // null.
        fun readValue(): Any = when (j.peek()) {
            JsonToken.STRING, JsonToken.NUMBER -> j.nextString()
            JsonToken.BOOLEAN -> j.nextBoolean()
            JsonToken.NULL -> { j.nextNull(); JSONObject.NULL }
            else -> { j.skipValue(); JSONObject.NULL }
        }

        fun readChannelList() {
            j.beginArray()
            while (j.hasNext()) {
                // Non-object entries in the list are skipped without stopping the read.
                if (j.peek() != JsonToken.BEGIN_OBJECT) { j.skipValue(); continue }
                val o = JSONObject()
                j.beginObject()
                while (j.hasNext()) {
                    val k = j.nextName()
                    if (k in CHANNEL_KEYS) o.put(k, readValue()) else j.skipValue()
                }
                j.endObject()
                // onEach sees each accepted channel at once, in list order, while the full list is
                // still built and returned.
                channel(o, out.size)?.let { out.add(it); onEach?.invoke(it) }
            }
            j.endArray()
        }

        fun readChannelHolder(depth: Int) {
            j.beginObject()
            while (j.hasNext()) {
                val k = j.nextName()
                when {
                    // A "data" array is read at either depth; "js" is only unwrapped at the top,
                    // as an array or an object.
                    k == "data" && j.peek() == JsonToken.BEGIN_ARRAY -> readChannelList()
                    k == "js" && depth == 0 && j.peek() == JsonToken.BEGIN_ARRAY -> readChannelList()
                    k == "js" && depth == 0 && j.peek() == JsonToken.BEGIN_OBJECT -> readChannelHolder(depth + 1)
                    // total_items may arrive as a number or a string; only positive values reach
                    // onTotal, and it can fire once per level that carries the key.
                    k == "total_items" && (j.peek() == JsonToken.NUMBER || j.peek() == JsonToken.STRING) ->
                        j.nextString().toIntOrNull()?.takeIf { it > 0 }?.let(onTotal)
                    else -> j.skipValue()
                }
            }
            j.endObject()
        }

        // A root that is neither array nor object gives an empty list.
        when (j.peek()) {
            JsonToken.BEGIN_ARRAY -> readChannelList()
            JsonToken.BEGIN_OBJECT -> readChannelHolder(0)
            else -> Unit
        }
        return out
    }

    /** One page: channels, total_items and max_page_items (0 if absent). */
    fun page(js: Any?): Triple<List<Channel>, Int, Int> {
        // Totals fall back to 0 when absent or not integers.
        val o = js as? JSONObject ?: return Triple(emptyList(), 0, 0)
        return Triple(channels(o),
                      o.optString("total_items").toIntOrNull() ?: 0, o.optString("max_page_items").toIntOrNull() ?: 0)
    }

    fun shortEpg(js: Any?, gid: String): List<Prog> {
        // Rows missing a timestamp or name, or with start <= 0 or stop <= start, are dropped;
        // seconds become ms and the result is sorted by start.
        val a = (if (js is JSONObject) js.optJSONArray("data") else js as? JSONArray) ?: return emptyList()
        val out = ArrayList<Prog>(a.length())
        for (i in 0 until a.length()) {
            val r = a.optJSONObject(i) ?: continue
            val s = r.optString("start_timestamp").toLongOrNull() ?: continue
            val e = r.optString("stop_timestamp").toLongOrNull() ?: continue
            val t = r.optString("name").trim(); if (t.isEmpty() || e <= s || s <= 0) continue
            out.add(Prog(gid, s * 1000, e * 1000, t, r.optString("descr").trim()))
        }
        return out.sortedBy { it.start }
    }

    fun allProgram(js: Any?, gid: String): List<Prog>? {
        // Returns null when no row array exists, but an empty list when the array has no usable
        // rows; shows over 24 hours are removed.
        val a = (if (js is JSONObject) js.optJSONArray("data") else js as? JSONArray) ?: return null
        return shortEpg(a, gid).filter { it.end - it.start <= MAX_SHOW_MS }
    }

    /**
     * Keeps the unbroken run of current and coming shows: ended shows go first, then reading stops
     * at the first show over 24 hours or the first gap over 3 hours, and everything after it is
     * dropped.
     */
    fun clampShort(l: List<Prog>, now: Long = System.currentTimeMillis()): List<Prog> {
        val out = ArrayList<Prog>(l.size)
        for (p in l.filter { it.end > now }.sortedBy { it.start }) {
            if (p.end - p.start > MAX_SHOW_MS) break
            val last = out.lastOrNull()
            // Example: with now at 10:00 and shows 9–11, 11–12 and 16–17, the first two are kept;
            // 16:00 starts four hours after 12:00, so the loop stops.
            if (last != null && p.start - last.end > SHORT_GAP_MS) break
            out.add(p)
        }
        return out
    }

    /**
     * Stream guide rows from one response. Without [onChunk] returns the guide by channel, or null
     * when no data was found. With it, finished channels are handed over once [chunk] of them are
     * held (the open channel withheld), rows for channels already handed over are sent marked late,
     * and an empty map is returned. Shapes read: {data:{chId:[...]}}, {data:[...]}, and the same
     * under a "js" wrapper.
     */
    fun epgInfoStream(r: Reader, gidOf: (String) -> String, want: (String) -> Boolean,
                      chunk: Int = Int.MAX_VALUE,
                      onChunk: ((Map<String, List<Prog>>, late: Boolean) -> Unit)? = null)
            : Map<String, List<Prog>>? {
        val j = JsonReader(r).apply { isLenient = true }
        // out holds rows of channels not yet handed over, handed remembers flushed channels, and
        // late collects rows that reach a channel after its flush.
        val out = HashMap<String, ArrayList<Prog>>()
        var seen = false
        val handed = HashSet<String>() // channels already flushed, to catch strays
        var lastCh: String? = null
        val late = HashMap<String, ArrayList<Prog>>()
        val kept = HashMap<String, Int>() // cap rows per channel across both buckets

        fun keep(ch: String): Boolean {
            // merge returns the new count, so a channel's 201st row is refused whichever bucket it
            // would go to.
            val n = kept.merge(ch, 1) { a, b -> a + b } ?: 1
            return n <= EPG_PER_CH
        }

        // Hand off all but [open], only once at least chunk channels are held.
        fun flushChunk(open: String?) {
            // Nothing is handed over until out holds at least chunk channels; with the default
            // chunk and no onChunk, out only grows.
            if (onChunk == null || out.size < chunk) return
            // The open channel is withheld because more of its rows may still follow.
            val done = out.filterKeys { it != open }
            if (done.isEmpty()) return
            onChunk(done.sortedEpg(), false)
            handed += done.keys
            done.keys.forEach(out::remove)
        }

        fun flushLate(all: Boolean) {
            if (onChunk == null || late.isEmpty()) return
            // Late rows go out as one batch marked late once chunk channels are waiting, or all at
            // the end.
            if (all || late.size >= chunk) { onChunk(late.sortedEpg(), true); late.clear() }
        }

        fun readRow(chFallback: String?) {
            // A keyed list supplies the channel; a row's own ch_id overrides it.
            var s = 0L; var e = 0L; var t = ""; var d = ""; var ch: String? = chFallback
            j.beginObject()
            while (j.hasNext()) {
                val k = j.nextName()
                // Null values are skipped, leaving the defaults, so a null time later fails the s
                // > 0 check.
                if (j.peek() == JsonToken.NULL) { j.nextNull(); continue }
                when (k) {
                    "start_timestamp" -> s = j.nextString().toLongOrNull() ?: 0L
                    "stop_timestamp"  -> e = j.nextString().toLongOrNull() ?: 0L
                    "name"            -> t = j.nextString().trim()
                    "ch_id"           -> ch = j.nextString()
                    "descr"           -> d = j.nextString().trim()
                    else              -> j.skipValue()
                }
            }
            j.endObject()
            // Times are still in seconds here, hence the *1000 before comparing with MAX_SHOW_MS;
            // rows for channels want rejects are dropped.
            if (ch != null && t.isNotEmpty() && s > 0 && e > s && (e - s) * 1000 <= MAX_SHOW_MS && want(ch)) {
                if (ch in handed) { // a stray for a closed channel
                    if (keep(ch)) late.getOrPut(ch) { ArrayList() }.add(Prog(gidOf(ch), s * 1000, e * 1000, t, d))
                    flushLate(false)
                } else {
                    // In a flat list a change of ch_id ends the previous channel. With chunk 2 and
                    // rows A, A, B, C, nothing is flushed at B (one channel held); at C, A and B
                    // are handed over and C opens.
                    if (chFallback == null && ch != lastCh) { flushChunk(ch); lastCh = ch }
                    if (keep(ch)) out.getOrPut(ch) { ArrayList() }.add(Prog(gidOf(ch), s * 1000, e * 1000, t, d))
                }
            }
        }
        fun readRows(ch: String?) {
            j.beginArray()
            while (j.hasNext()) { if (j.peek() == JsonToken.BEGIN_OBJECT) readRow(ch) else j.skipValue() }
            j.endArray()
            // The end of a keyed list closes every held channel, so all may go out once chunk is
            // reached.
            if (ch != null) flushChunk(null) // a keyed list closes its channel
        }
        fun readData() {
            // seen turns true on any "data" key, so even an unusable data value makes the result
            // an empty map rather than null.
            seen = true
            when (j.peek()) {
                JsonToken.BEGIN_ARRAY  -> readRows(null)
                JsonToken.BEGIN_OBJECT -> { j.beginObject()
                    // Under a keyed object, each name is a channel id and values that are not
                    // arrays are skipped.
                    while (j.hasNext()) { val ch = j.nextName(); if (j.peek() == JsonToken.BEGIN_ARRAY) readRows(ch) else j.skipValue() }
                    j.endObject() }
                else -> j.skipValue()
            }
        }
        fun readEpgHolder(depth: Int) {
            j.beginObject()
            while (j.hasNext()) {
                val k = j.nextName()
                when {
                    k == "data" -> readData()
                    k == "js" && depth == 0 && j.peek() == JsonToken.BEGIN_OBJECT -> readEpgHolder(depth + 1)
                    else -> j.skipValue()
                }
            }
            j.endObject()
        }
        // A root that is not an object yields null; with onChunk, held rows go out as a last
        // batch, then late rows, and an empty map is returned.
        return if (j.peek() == JsonToken.BEGIN_OBJECT) {
            readEpgHolder(0)
            if (!seen) null
            else if (onChunk == null) out.sortedEpg()
            else {
                if (out.isNotEmpty()) onChunk(out.sortedEpg(), false)
                flushLate(true)
                emptyMap()
            }
        } else null
    }

    /** One listing page entry; [mark] is 1 or 0 from mark_archive, -1 when absent. */
    data class DayShow(val id: String, val start: Long, val end: Long, val title: String, val desc: String, val mark: Int)

    /** One guide page: shows, total_items and max_page_items (0 if absent). */
    fun dayPage(js: Any?): Triple<List<DayShow>, Int, Int> {
        val o = js as? JSONObject
        /**
         * A bare array is accepted too; totals are then 0 because only an object carries them.
         */
        val a = o?.optJSONArray("data") ?: (js as? JSONArray) ?: return Triple(emptyList(), 0, 0)
        val out = ArrayList<DayShow>(a.length())
        for (i in 0 until a.length()) {
            val r = a.optJSONObject(i) ?: continue
            val s = r.optString("start_timestamp").toLongOrNull() ?: continue
            val e = r.optString("stop_timestamp").toLongOrNull() ?: continue
            val t = r.optString("name").trim(); if (t.isEmpty() || e <= s || s <= 0) continue
            // mark is -1 when mark_archive is absent or null, 1 when yes() accepts it, and 0
            // otherwise.
            val mark = if (r.has("mark_archive") && !r.isNull("mark_archive")) {
                if (yes(r.opt("mark_archive"))) 1 else 0
            } else -1
            out.add(DayShow(r.optString("id").trim(), s * 1000, e * 1000, t, r.optString("descr").trim(), mark))
        }
        return Triple(out,
                      o?.optString("total_items")?.toIntOrNull() ?: 0,
                      o?.optString("max_page_items")?.toIntOrNull() ?: 0)
    }

    /**
     * The entry starting within two minutes of [start], else the one covering at least half of
     * [start, end), or null.
     */
    fun matchShow(list: List<DayShow>, start: Long, end: Long): DayShow? =
        list.filter { abs(it.start - start) <= 120_000 }.minByOrNull { abs(it.start - start) }
            ?: list.maxByOrNull { min(it.end, end) - max(it.start, start) }
                ?.takeIf { min(it.end, end) - max(it.start, start) >= (end - start).coerceAtLeast(1) / 2 }

    /**
     * A substring test, so ".m3u8" anywhere in the URL, including its query, counts.
     */
    fun isHls(url: String): Boolean = url.contains(".m3u8", ignoreCase = true)

    /** An archive reply's link plus the user-facing reason when the portal reports an error. */
    fun archiveAnswer(js: Any?): Pair<String?, String?> {
        val o = js as? JSONObject ?: return Pair(null, null)
        // Known error codes map to their reasons; any other non-empty code becomes COULDNT.
        val why = when (o.optString("error").trim()) {
            "" -> null
            "nothing_to_play" -> NOT_IN_ARCHIVE
            "limit" -> BUSY
            "link_fault" -> NO_SERVER
            else -> COULDNT
        }
        // The link is returned even when an error is reported.
        return Pair(link(o), why)
    }

    /** The last http(s) URL in the reply's cmd. */
    fun link(js: Any?): String? {
        val o = js as? JSONObject ?: return null
        return o.optString("cmd").trim().split(' ')
            .lastOrNull { it.startsWith("http://", true) || it.startsWith("https://", true) }
    }

    /** The playable URL inside a raw Stalker cmd: pipeline prefixes dropped, localhost refused. */
    fun directOf(cmd: String): String? {
        val u = cmd.trim().split(' ')
            .lastOrNull { it.startsWith("http://", true) || it.startsWith("https://", true) } ?: return null
        // A token that does not parse as a URL gives null.
        val host = runCatching { URL(u).host }.getOrNull() ?: return null
        return if (host.isEmpty() || host == "localhost" || host == "127.0.0.1") null else u
    }

    /**
     * Builds a new map whose lists are each sorted by start time.
     */
    private fun Map<String, List<Prog>>.sortedEpg(): Map<String, List<Prog>> =
        mapValues { it.value.sortedBy { p -> p.start } }
}
