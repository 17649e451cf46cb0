/*
 * Turns a VOD reply's status and body into a VodAns verdict. It checks the status first, then
 * parses JSON with any top-level js value unwrapped, then handles the literal empties and
 * auth-failure text. Replies it cannot use carry a VodShape, which records only the call name, the
 * size bucket, the first character class, a js-key flag and up to six top-level keys, with unknown
 * names masked as ?.
 */
package org.jallero.player.catalog

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Classifies a VOD reply and describes its shape without its content.
 */
object PortalVodRead {

    /** Call names reported as they are. Anything else is `?`. */
    val CALLS = setOf("vod_cat", "ser_cat", "vod_list", "ser_list", "seasons", "link")

    /** Top-level keys reported by name in a shape. Anything else is `?`. */
    val KNOWN_KEYS = setOf(
        "js", "text", "error", "status", "msg", "token", "data", "total_items", "max_page_items",
        "cur_page", "selected_item", "id", "title", "alias", "censored", "name", "o_name", "cmd",
        "category_id", "is_series", "is_movie", "is_season", "is_episode", "series", "genres_str",
        "description", "director", "actors", "year", "added", "hd", "has_files", "fname",
        "screenshot_uri", "cover", "rating_imdb", "rating_im", "rating_count_im", "pic", "tmdb_id",
        "rating_kinopoisk", "time", "length", "storage_id", "load", "download_cmd", "to_file",
        "number", "season_id", "episode_id", "info", "result",
    )

    /** Coarse length bucket. */
    fun lenBucket(n: Int): String = when {
        // For example, a 250-character body gives <1k, and an empty one gives 0.
        n <= 0 -> "0"; n < 100 -> "<100"; n < 1_000 -> "<1k"; n < 10_000 -> "<10k"; else -> "more"
    }

    /** Class of the first non-blank character after any BOM. */
    fun firstClass(t: String): String {
        // Leading BOMs are stripped before the whitespace, so a BOM followed by spaces and then {
        // still classes as {.
        val c = t.trimStart('\uFEFF').trimStart().firstOrNull() ?: return "empty"
        return when {
            c == '{' || c == '[' || c == '<' -> c.toString()
            c.isLetter() -> "letter"; c.isDigit() -> "digit"; else -> "other"
        }
    }

    /**
     * len and lead come from the raw text, while keys come from the trimmed copy. A parse failure
     * or a non-object value gives no keys.
     */
    fun shape(call: String, status: Int, text: String): VodShape {
        val t = text.trimStart('\uFEFF').trim()
        return VodShape(
            call = call.takeIf { it in CALLS } ?: "?",
            status = status,
            len = lenBucket(text.length),
            first = firstClass(text),
            js = text.contains("\"js\""),
            keys = if (t.startsWith("{")) runCatching {
                (JSONTokener(t).nextValue() as? JSONObject)?.keys()?.asSequence()?.take(6)
                    ?.map { if (it in KNOWN_KEYS) it else "?" }?.toList()
            }.getOrNull() ?: emptyList() else emptyList(),
        )
    }

    fun read(call: String, status: Int, text: String): VodAns {
        when (status) {
            // Auth statuses come back as Refused before the body is looked at.
            401, 403 -> return VodAns.Refused
            in 200..299 -> {}
            else -> return VodAns.Odd(shape(call, status, text))
        }
        val t = text.trimStart('\uFEFF').trim()
        // A blank 2xx body is None with a shape, whereas the empty-JSON cases below return None
        // without one.
        if (t.isEmpty()) return VodAns.None(shape(call, status, text))
        if (t[0] == '{' || t[0] == '[') {
            val v = runCatching { JSONTokener(t).nextValue() }
                .getOrElse { return VodAns.Odd(shape(call, status, text)) }
            return when (v) {
                is JSONArray -> if (v.length() == 0) VodAns.None() else VodAns.Ok(v)
                is JSONObject -> when {
                    // An object without js counts as the payload itself; for example, {"id":1} is
                    // Ok with that object.
                    !v.has("js") -> if (v.length() == 0) VodAns.None() else VodAns.Ok(v)
                    else -> when (val js = v.opt("js")) {
                        // A js of null, a boolean or a number means there is nothing to show, not
                        // a fault. A non-blank string, such as an error message, is Odd.
                        null, JSONObject.NULL, is Boolean -> VodAns.None()
                        is JSONArray -> if (js.length() == 0) VodAns.None() else VodAns.Ok(js)
                        is JSONObject -> VodAns.Ok(js)
                        is String -> if (js.isBlank()) VodAns.None() else VodAns.Odd(shape(call, status, text))
                        is Number -> VodAns.None()
                        else -> VodAns.Odd(shape(call, status, text))
                    }
                }
                else -> VodAns.Odd(shape(call, status, text))
            }
        }
        when (t) {
            "0", "null", "false" -> return VodAns.None()
        }
        // The body is checked for auth-failure text only after the JSON and empty-literal checks
        // have passed on it.
        if (StalkerParse.authFailed(t)) return VodAns.Refused
        // Text in front of a `{"js"` reply: read again from the reply itself.
        val at = t.indexOf("{\"js\"")
        // This recurses only when the marker sits past index 0, so the substring is shorter and
        // starts with {, which the JSON branch above then settles. For example, ok{"js":[1]} is
        // read again from index 2.
        return if (at > 0) read(call, status, t.substring(at))
        else VodAns.Odd(shape(call, status, text))
    }
}
