/*
 * Holds a title's catalog metadata, built from a JSON body by parse and written back as JSON by
 * toJson. parse returns null for unusable bodies, and for usable ones it caps string lengths,
 * checks the year, image paths and trailer against patterns, and clamps the numbers into ranges.
 * toJson writes the same keys parse reads, including "found", so its output can be parsed again.
 */
package org.jallero.player.catalog

import org.json.JSONArray
import org.json.JSONObject

/**
 * What TMDB said about a title, as the catalog shows it.
 *
 * Everything past [id], [kind] and [title] is optional and defaults to an
 * empty value.
 *
 * [poster]/[backdrop] are TMDB's *relative* paths (`/abc.jpg`);
 * [posterUrl]/[backdropUrl] join them to the TMDB image host.
 */
data class TmdbInfo(
    val id: Long,
    val kind: String,
    val title: String,
    val otitle: String = "",
    val year: String = "",
    val overview: String = "",
    val poster: String = "",
    val backdrop: String = "",
    val genres: List<String> = emptyList(),
    val runtime: Int = 0,
    val seasons: Int = 0,
    val rating: Double = 0.0,
    val cast: List<String> = emptyList(),
    val trailer: String = "",
) {
    /**
     * An empty poster gives an empty URL rather than a bare host prefix; otherwise the relative
     * path is appended to a fixed base.
     */
    val posterUrl: String get() = if (poster.isEmpty()) "" else "https://image.tmdb.org/t/p/w342$poster"
    val backdropUrl: String get() = if (backdrop.isEmpty()) "" else "https://image.tmdb.org/t/p/w780$backdrop"

    /**
     * The contract uses the names TMDB itself uses (`poster_path`, `vote_average`).
     */
    fun toJson(): String =
        JSONObject()
            .put("found", true)
            .put("id", id).put("k", kind).put("title", title).put("otitle", otitle)
            .put("year", year).put("overview", overview)
            .put("poster_path", poster).put("backdrop_path", backdrop)
            .put("genres", JSONArray(genres)).put("runtime", runtime).put("seasons", seasons)
            .put("vote_average", rating).put("cast", JSONArray(cast)).put("trailer", trailer)
            .toString()

    /**
     * The helpers below treat a literal "null" string as empty.
     */
    companion object {
        /**
         * Reads the proxy's body. Null for anything that isn't a usable title,
         * including bodies that fail to parse.
         */
        fun parse(js: String): TmdbInfo? = try {
            // Malformed text makes the JSONObject constructor throw, and the catch below turns
            // that into null.
            val o = JSONObject(js)
            // A missing or false "found" gives null before any other field is read.
            if (!o.optBoolean("found", false)) null else {
                // An absent or non-numeric id defaults to 0, which the check below rejects.
                val id = o.optLong("id", 0)
                // Only the two kinds TMDB knows are accepted.
                val kind = o.optString("k", "")
                // With id 12, kind "movie" passes and kind "series" gives null; a year of "20234"
                // is first cut to "2023" and kept, while "1899" becomes "".
                if (id <= 0 || (kind != "movie" && kind != "tv")) null else TmdbInfo(
                    id = id,
                    kind = kind,
                    title = str(o, "title", 150),
                    otitle = str(o, "otitle", 150),
                    year = str(o, "year", 4).let { if (Regex("(19|20)\\d\\d").matches(it)) it else "" },
                    overview = str(o, "overview", 1200),
                    poster = str(o, "poster_path", 80).let { if (IMG_PATH.matches(it)) it else "" },
                    backdrop = str(o, "backdrop_path", 80).let { if (IMG_PATH.matches(it)) it else "" },
                    genres = strings(o.optJSONArray("genres"), 4),
                    runtime = o.optInt("runtime", 0).coerceIn(0, 1000),
                    seasons = o.optInt("seasons", 0).coerceIn(0, 200),
                    rating = o.optDouble("vote_average", 0.0).takeUnless { it.isNaN() }?.coerceIn(0.0, 10.0) ?: 0.0,
                    cast = strings(o.optJSONArray("cast"), 5),
                    trailer = str(o, "trailer", 20).let { if (YT.matches(it)) it else "" },
                )
            }
        } catch (_: Throwable) {
            // Any Throwable gives null, never a partly filled object.
            null
        }

        // These values land in text or in an image URL, so each one is held to
        // the shape it should have.
        private fun str(o: JSONObject, k: String, max: Int): String =
            o.optString(k, "").takeIf { it != "null" }.orEmpty().take(max)

        // ["Drama", " ", "Comedy"] gives ["Drama", "Comedy"]; blanks are dropped before max is
        // applied, and each entry is cut to 60 characters.
        private fun strings(a: JSONArray?, max: Int): List<String> =
            if (a == null) emptyList()
            else (0 until a.length()).mapNotNull { a.optString(it, "").takeIf(String::isNotBlank)?.take(60) }.take(max)

        // TMDB image paths: a slash, then letters, digits, '_' or '-', then an image extension.
        private val IMG_PATH = Regex("^/[A-Za-z0-9_\\-]{5,64}\\.(jpg|jpeg|png|webp)$")
        // The trailer is cut to 20 characters before this check, so a 25-character value still
        // passes as its first 20.
        private val YT = Regex("^[A-Za-z0-9_\\-]{6,20}$")
    }
}
