/*
 * Builds Xtream provider URLs from a Source.Xtream's base, user and pass, and turns the provider's
 * JSON replies into Login, Group and Channel values. Login parsing checks auth first, then status
 * and exp_date, while refusedWords picks wording for a refused reply. asArray and both parseLive
 * overloads treat anything but a JSON array as a SyncError, and a non-accepted {user_info} object
 * gets its own refusal wording. The streaming parseLive reads rows with Gson's lenient JsonReader
 * and keeps only LIVE_FIELDS. The JSONArray overload fills the same fields with the same defaults.
 */
package org.jallero.player.catalog

import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.MalformedJsonException
import java.io.BufferedReader
import java.io.EOFException
import java.io.Reader
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Pure half of the Xtream API: these routines only build provider endpoint URLs from credentials
 * the user entered, and parse whatever JSON the provider returns. Nothing here touches the network.
 */
object Xtream {

    /**
     * Normalize what the user typed as a server into scheme://host[:port] (path and query stripped).
     * A bare host defaults to http; https is kept when given.
     */
    fun normalizeBase(input: String): String {
        var t = input.trim()
        if (!Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(t)) t = "http://$t"
        val u = URL(t)
        // host plus the port as written, with any user info dropped
        val authority = u.authority.substringAfterLast('@')
        return "${u.protocol}://$authority"
    }

    /**
     * Form encoding turns spaces into '+' and reserved characters into percent escapes, so "a b&c"
     * becomes "a+b%26c".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** player_api.php?action=X plus any extra params, with credentials. */
    fun apiUrl(src: Source.Xtream, action: String? = null,
               extra: Map<String, String> = emptyMap()): String = buildString {
        // src.base is used as given, so a trailing slash there would double up before
        // player_api.php.
        append("${src.base}/player_api.php?username=${enc(src.user)}&password=${enc(src.pass)}")
        // The action name and the extra keys go in as written; only the credentials and the extra
        // values are encoded.
        if (action != null) append("&action=$action")
        extra.forEach { (k, v) -> append("&$k=${enc(v)}") }
    }

    /** xmltv.php — the whole-server EPG feed, one call covering every channel. */
    fun guideUrl(src: Source.Xtream) =
        "${src.base}/xmltv.php?username=${enc(src.user)}&password=${enc(src.pass)}"

    /** Live stream URL; the container extension defaults to ts. */
    fun liveUrl(src: Source.Xtream, id: String, ext: String = "ts") =
        "${src.base}/live/${enc(src.user)}/${enc(src.pass)}/$id.$ext"

    /**
     * An M3U playlist link that is really a provider's get.php endpoint. That URL already holds
     * everything Xtream mode needs: the host, plus username and password in its query.
     * Returns null for any ordinary playlist or a link that can't be read.
     */
    fun fromM3uLink(link: String): Source.Xtream? = runCatching {
        // An unparseable link throws here, and runCatching turns that into null; the returns below
        // leave fromM3uLink directly because runCatching is inline.
        val u = URL(link.trim())
        if (!u.path.endsWith("/get.php", ignoreCase = true)) return null
        // Parts without '=' are dropped, keys are not decoded, and a repeated key keeps its last
        // value; "username=a%40b&password=x" gives username "a@b".
        val params = (u.query ?: "").split('&').mapNotNull { p ->
            val parts = p.split('=', limit = 2)
            if (parts.size == 2) parts[0] to URLDecoder.decode(parts[1], "UTF-8") else null
        }.toMap()
        val user = params["username"]; val pass = params["password"]
        // Unlike normalizeBase, the base built below keeps u.authority whole, including any user
        // info.
        if (user.isNullOrEmpty() || pass.isNullOrEmpty()) null
        else Source.Xtream("${u.protocol}://${u.authority}", user, pass)
    }.getOrNull()

    /**
     * A guide link pasted on its own: xmltv.php, which needs the line's credentials, or a bare
     * .xml/.xml.gz feed that will answer on its own.
     */
    fun isGuideLink(link: String): Boolean =
        link.trim().let {
            // "/xmltv.php" matches anywhere, and ".xml" or ".xml.gz" must be followed by '?' or
            // the end, so ".../epg.xml.gz" matches and ".../epg.xml.gz.bak" does not.
            Regex("""/xmltv\.php|\.xml(\.gz)?(\?|$)""", RegexOption.IGNORE_CASE).containsMatchIn(it)
        }

    /**
     * Convert a provider `exp_date` (seconds epoch string, possibly fractional) to ms.
     * 0/blank/unparseable = no value.
     */
    fun expDate(v: String): Long = v.trim().toBigDecimalOrNull()?.toLong()?.takeIf { it > 0 }?.times(1000) ?: 0L

    /**
     * Parse a Xtream `player_api.php` (action-less, i.e. login) response.
     *
     * The auth check comes first; an accepted line whose status reads expired, or whose exp_date
     * has already passed, is still reported as expired rather than connected.
     */
    fun parseLogin(text: String, now: Long = System.currentTimeMillis()): Login {
        // Any text that isn't a JSON object makes JSONObject throw, which is reported as a
        // non-Xtream server.
        val j = runCatching { JSONObject(text) }.getOrNull()
            ?: return Login(false, "The server answered, but not like an IPTV (Xtream) server. Check the address.")
        val ui = j.optJSONObject("user_info")
            ?: return Login(false, "That username or password isn't accepted by this server.")
        // Auth is accepted as the string "1" or the number 1; a missing key, 0 or "0" is refused.
        if (ui.optString("auth") != "1" && ui.optInt("auth", 0) != 1) {
            return Login(false, "That username or password isn't accepted by this server.")
        }
        // A missing or unparseable exp_date gives 0, which the date check below never treats as
        // expired.
        val exp = expDate(ui.optString("exp_date"))
        val status = ui.optString("status")
        // maxConnections falls back to 1 when max_connections is missing or not an integer.
        // maxKnown is true only for a positive value, so "0" gives maxConnections 0 and
        // explicit false.
        val info = Login(
            ok = true, message = "Connected",
            status = status,
            expires = exp,
            maxConnections = ui.optString("max_connections").trim().toIntOrNull() ?: 1,
            trial = ui.optString("is_trial") == "1",
            tz = j.optJSONObject("server_info")?.optString("timezone") ?: "",
            maxKnown = ui.optString("max_connections").trim().toIntOrNull()?.let { it > 0 } ?: false,
        )
        // Compared ignoring case so any capitalization of "expired" counts.
        val expiredByStatus = status.equals("expired", ignoreCase = true)
        // exp = 0 never matches. exp equal to now is also outside "1 until now", so it is not yet
        // expired.
        val expiredByDate = exp in 1 until now
        // The copy keeps status, expires and the other fields, so a caller can still show an
        // expired line's details.
        return if (expiredByStatus || expiredByDate) info.copy(ok = false, message = EXPIRED_WORDS) else info
    }

    /**
     * Derive a refusal message straight from the raw login response. Returns null whenever the
     * response was accepted or isn't parseable JSON at all.
     */
    fun refusedWords(text: String): String? = runCatching {
        // Text that isn't an object throws, and runCatching turns that into null, as does a reply
        // without user_info.
        val ui = JSONObject(text).optJSONObject("user_info") ?: return null
        if (ui.optString("auth") == "1" || ui.optInt("auth", 0) == 1) return null
        // Status is trimmed and lowercased, so " Banned " gets the switched-off wording.
        when (ui.optString("status").trim().lowercase()) {
            "expired" -> EXPIRED_WORDS
            "banned", "disabled" -> SWITCHED_OFF_WORDS
            else -> NOT_ACCEPTED_404
        }
    }.getOrNull()

    /** Wording shown when a line has expired. */
    const val EXPIRED_WORDS = "This line has expired. Renew it with the provider, then log in again."

    /** Wording for an explicitly switched-off line (`status` = banned/disabled in the panel). */
    const val SWITCHED_OFF_WORDS =
        "Your account is switched off. Contact your provider."

    /**
     * Confirm a response is an actual JSON array and hand it back. A refused line answers with the
     * login's {user_info} object instead of a list, so anything other than an array is a sync error.
     */
    fun asArray(text: String, label: String): JSONArray {
        // nextValue reads only the first JSON value, so trailing text is ignored; unparseable text
        // leaves v null and falls through to the generic error.
        val v = runCatching { JSONTokener(text).nextValue() }.getOrNull()
        if (v is JSONArray) return v
        val ui = (v as? JSONObject)?.optJSONObject("user_info")
        // An object whose user_info lacks auth "1" counts as a refusal. Any other object or value
        // gets the labelled "didn't send a list" error.
        if (ui != null && ui.optString("auth") != "1")
            throw SyncError("This line's login was refused or has expired. Your saved list was kept.")
        throw SyncError("$label: the server didn't send a list. Your saved list was kept.")
    }

    /** A string field, with a missing key or JSON `null` read as empty rather than the text "null". */
    private fun JSONObject.s(k: String): String = if (isNull(k)) "" else optString(k, "")

    /** Categories with an id, first occurrence of each id kept. */
    fun parseGroups(arr: JSONArray): List<Group> = (0 until arr.length()).mapNotNull { i ->
        val c = arr.optJSONObject(i) ?: return@mapNotNull null
        // Entries that are not objects, or whose id is missing, null or empty, are skipped.
        val id = c.s("category_id").ifEmpty { return@mapNotNull null }
        // The sort index is the position in the whole array, skipped entries included. distinctBy
        // then keeps the first group for each id.
        Group(id, decodeEntities(c.s("category_name")).ifEmpty { "Untitled" }, i)
    }.distinctBy { it.id }

    /**
     * Stream live channels from a reader. Each parsed channel is also handed to [onEach] as it
     * is read; the full list is returned.
     */
    fun parseLive(r: Reader, label: String = "Live channels",
                  onEach: ((Channel) -> Unit)? = null): List<Channel> {
        // A fresh exception is built for each throw.
        val notList = { SyncError("$label: the server didn't send a list. Your saved list was kept.") }
        // Skip a leading byte-order mark.
        val br = if (r is BufferedReader) r else BufferedReader(r)
        br.mark(1)
        // If the first character is not U+FEFF, reset puts it back; empty input reads -1 and is
        // reset too.
        if (br.read() != 0xFEFF) br.reset()

        val j = JsonReader(br).apply { isLenient = true }
        // A kept field's value as text; numbers are normalized by [orgNumber].
        fun jsonText(): String = when (j.peek()) {
            JsonToken.STRING -> j.nextString()
            JsonToken.NUMBER -> orgNumber(j.nextString())
            JsonToken.BOOLEAN -> j.nextBoolean().toString()
            JsonToken.NULL -> { j.nextNull(); "" }
            else -> JSONTokener(JsonParser.parseReader(j).toString()).nextValue().toString()
        }
        return try {
            when (j.peek()) {
                JsonToken.BEGIN_ARRAY -> {
                    val out = ArrayList<Channel>()
                    val f = HashMap<String, String>(16)
                    // at counts every element, including non-objects and id-less rows, so
                    // sortOrder is the element's array position.
                    var at = 0
                    j.beginArray()
                    while (j.hasNext()) {
                        val idx = at++
                        if (j.peek() != JsonToken.BEGIN_OBJECT) { j.skipValue(); continue }
                        // The map is reused across rows and cleared so that fields from the
                        // previous row don't carry over.
                        f.clear()
                        j.beginObject()
                        while (j.hasNext()) {
                            val k = j.nextName()
                            // If a key repeats within a row, the last value wins.
                            if (k in LIVE_FIELDS) f[k] = jsonText() else j.skipValue()
                        }
                        j.endObject()
                        val id = f["stream_id"] ?: ""
                        if (id.isEmpty()) continue
                        // tv_archive "1" with duration "7" gives 7 days, a missing duration gives
                        // 1, and any other tv_archive gives 0. A num like "abc" becomes 0.
                        val c = Channel(
                            id = id,
                            name = decodeEntities(f["name"] ?: "").ifEmpty { "Untitled" },
                            group = f["category_id"] ?: "", order = idx,
                            num = (f["num"] ?: "").toIntOrNull() ?: 0,
                            icon = f["stream_icon"] ?: "", epg = f["epg_channel_id"] ?: "",
                            archiveDays = if (f["tv_archive"] == "1")
                                (f["tv_archive_duration"] ?: "").toIntOrNull() ?: 1 else 0,
                        )
                        // onEach sees each channel before the next row is read, so earlier rows
                        // have already been delivered if a later row makes the parse throw.
                        out += c; onEach?.invoke(c)
                    }
                    j.endArray(); out
                }
                JsonToken.BEGIN_OBJECT -> {
                    // A single object instead of a list: a {user_info} refusal surfaces with its
                    // own words, anything else is "didn't send a list".
                    val o = runCatching { JSONObject(JsonParser.parseReader(j).toString()) }.getOrNull()
                    val ui = o?.optJSONObject("user_info")
                    if (ui != null && ui.optString("auth") != "1")
                        throw SyncError("This line's login was refused or has expired. Your saved list was kept.")
                    throw notList()
                }
                else -> throw notList()
            }
        } catch (e: MalformedJsonException) {
            throw notList()
        } catch (e: EOFException) {
            throw notList()
        } catch (e: IllegalStateException) {
            throw notList()
        } catch (e: NumberFormatException) {
            throw notList()
        } catch (e: JsonParseException) {
            throw notList()
        }
    }

    // The only fields of a live row that [parseLive] keeps; all others are skipped.
    private val LIVE_FIELDS =
        setOf("stream_id", "name", "category_id", "num", "stream_icon", "epg_channel_id",
              "tv_archive", "tv_archive_duration")

    /**
     * Text for a JSON number literal: integers (decimal, 0x hex or leading-0 octal) as plain
     * decimal, other numbers as a Double, and anything unparseable as written.
     */
    internal fun orgNumber(lit: String): String {
        // Only literals without '.' are tried as integers. "0x1A" gives 26, "017" is octal and
        // gives 15, and "0" alone stays base 10.
        if (lit.indexOf('.') == -1) {
            val (body, base) = when {
                lit.startsWith("0x") || lit.startsWith("0X") -> lit.substring(2) to 16
                lit.startsWith("0") && lit.length > 1 -> lit.substring(1) to 8
                else -> lit to 10
            }
            // When the integer parse fails, the literal falls through to the Double parse: "09" is
            // not valid octal and becomes "9.0", and "1e3" becomes "1000.0".
            body.toLongOrNull(base)?.let {
                // Values outside the Int range, such as 3000000000, are printed from the Long.
                return if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt().toString() else it.toString()
            }
        }
        // "2.50" becomes "2.5", and text that is not a number at all is returned unchanged.
        return lit.toDoubleOrNull()?.toString() ?: lit
    }

    /** Non-streaming path for a caller that already holds a parsed array. */
    fun parseLive(arr: JSONArray): List<Channel> = (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        // s() reads a JSON null as "", so a null stream_id skips the row just like a missing one.
        val id = o.s("stream_id")
        if (id.isEmpty()) return@mapNotNull null
        // The defaults match the streaming path, with sortOrder as the array index i and skipped
        // entries still taking up an index.
        Channel(
            id = id,
            name = decodeEntities(o.s("name")).ifEmpty { "Untitled" },
            group = o.s("category_id"), order = i,
            num = o.s("num").toIntOrNull() ?: 0,
            icon = o.s("stream_icon"),
            epg = o.s("epg_channel_id"),
            archiveDays = if (o.s("tv_archive") == "1")
                o.s("tv_archive_duration").toIntOrNull() ?: 1 else 0,
        )
    }
}
