/*
 * Turns VOD catalog JSON from an Xtream source into Movie, Show, MovieInfo and SeriesInfo values,
 * and builds playback URLs for movies and episodes. The list parsers stream an array through
 * eachObject, which flattens each object into a string map. A per-kind mapper then assigns a
 * running order and passes each result to the caller's callback. The detail parsers load the whole
 * text as a JSONObject and read fields through the null-tolerant s helper. Movies and series share
 * yearOf, dateOf, secs, firstImage and tmdbId; series episodes go through addEp with one shared
 * seen set and are then grouped into sorted seasons.
 */
package org.jallero.player.catalog

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.Reader
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Movie / series parsing. Parsers stream off a [Reader] with [JsonReader] and
 * hand each item to a callback, so a large VOD list never materializes in memory.
 */
object Vod {

    /**
     * Unparseable text and NaN both become 0.0, so "7.5" gives 7.5 while "" or "NaN" gives 0.0.
     */
    private fun num(s: String): Double = s.toDoubleOrNull()?.takeIf { !it.isNaN() } ?: 0.0

    /**
     * User and password are URL-encoded as path segments, and an empty extension falls back to
     * mp4, so id 42 with ext "" ends in /42.mp4.
     */
    fun movieUrl(src: Source.Xtream, id: String, ext: String) =
        "${src.base}/movie/${URLEncoder.encode(src.user, "UTF-8")}/${URLEncoder.encode(src.pass, "UTF-8")}/$id.${ext.ifEmpty { "mp4" }}"

    /**
     * Same shape as movieUrl but under the series path, taking an episode id.
     */
    fun episodeUrl(src: Source.Xtream, id: String, ext: String) =
        "${src.base}/series/${URLEncoder.encode(src.user, "UTF-8")}/${URLEncoder.encode(src.pass, "UTF-8")}/$id.${ext.ifEmpty { "mp4" }}"

    /**
     * Reads any scalar as a string so the flat map stays String-valued. Numbers keep their exact
     * text through nextString and null becomes "". Nested arrays or objects are skipped whole,
     * which leaves the reader at the next name.
     */
    private fun JsonReader.text(): String = when (peek()) {
        JsonToken.STRING -> nextString()
        JsonToken.NUMBER -> nextString()
        JsonToken.BOOLEAN -> nextBoolean().toString()
        JsonToken.NULL -> { nextNull(); "" }
        else -> { skipValue(); "" }
    }

    /**
     * Arguments are scanned in order, so their order sets priority; ("", "2014-05-01") gives
     * "2014".
     */
    private fun yearOf(vararg s: String): String =
        s.firstNotNullOfOrNull { Regex("(19|20)\\d\\d").find(it)?.value }.orEmpty()

    /** The first YYYY-MM-DD date found in the given strings, or "". */
    internal fun dateOf(vararg s: String): String =
        s.firstNotNullOfOrNull { Regex("(19|20)\\d\\d-[01]\\d-[0-3]\\d").find(it)?.value }.orEmpty()

    /**
     * Stream a JSON array, presenting each object as a flat string map (nested
     * values are skipped). Constant memory: the caller consumes/drops each item.
     */
    private fun eachObject(r: Reader, label: String, onItem: (Map<String, String>) -> Unit): Int {
        // Lenient mode lets the reader accept loosely formed JSON such as unquoted names or
        // strings.
        val reader = JsonReader(r); reader.isLenient = true
        // A top-level non-array, such as an error object, stops with SyncError before any item
        // reaches the callback.
        if (reader.peek() != JsonToken.BEGIN_ARRAY)
            throw SyncError("$label: the server didn't send a list. Your saved list was kept.")
        var n = 0
        reader.beginArray()
        while (reader.hasNext()) {
            // Elements that are not objects are skipped and are not counted.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue }
            val m = HashMap<String, String>(16)
            reader.beginObject()
            // If a key repeats inside one object, the later value replaces the earlier one.
            while (reader.hasNext()) m[reader.nextName()] = reader.text()
            reader.endObject()
            // n counts every object handed over, including ones the mapper then drops for lacking
            // an id. The returned count can therefore exceed the number of items emitted.
            onItem(m); n++
        }
        reader.endArray()
        return n
    }

    /**
     * i advances only for kept movies, so order runs 0, 1, 2… over the emitted items in server
     * order.
     */
    fun parseMovies(r: Reader, onItem: (Movie) -> Unit): Int {
        var i = 0
        return eachObject(r, "Movies") { o ->
            val id = o["stream_id"].orEmpty()
            // An object without stream_id is dropped and uses no order slot.
            if (id.isEmpty()) return@eachObject
            // Rating is rating when positive, else rating_5based doubled, so rating "0" with
            // rating_5based "3.5" gives 7.0. added goes from seconds to milliseconds, and year
            // falls back to a year inside the name.
            onItem(Movie(
                id = id,
                name = decodeEntities(o["name"].orEmpty()).ifEmpty { "Untitled" },
                group = o["category_id"].orEmpty(),
                order = i++,
                icon = o["stream_icon"].orEmpty(),
                rating = num(o["rating"].orEmpty()).let { if (it > 0) it else num(o["rating_5based"].orEmpty()) * 2 },
                added = (o["added"].orEmpty().toLongOrNull() ?: 0L) * 1000,
                ext = o["container_extension"].orEmpty().ifEmpty { "mp4" },
                year = yearOf(o["year"].orEmpty(), o["releasedate"].orEmpty(),
                              o["release_date"].orEmpty(), o["releaseDate"].orEmpty(),
                              o["name"].orEmpty()),
                released = dateOf(o["releasedate"].orEmpty(), o["release_date"].orEmpty(),
                              o["releaseDate"].orEmpty()),
            ))
        }
    }

    /**
     * Mirrors parseMovies but keys on series_id and cover, also decodes plot and genre, and does
     * not look in the name for a year.
     */
    fun parseShows(r: Reader, onItem: (Show) -> Unit): Int {
        var i = 0
        return eachObject(r, "Series") { o ->
            val id = o["series_id"].orEmpty()
            if (id.isEmpty()) return@eachObject
            onItem(Show(
                id = id,
                name = decodeEntities(o["name"].orEmpty()).ifEmpty { "Untitled" },
                group = o["category_id"].orEmpty(),
                order = i++,
                cover = o["cover"].orEmpty(),
                rating = num(o["rating"].orEmpty()).let { if (it > 0) it else num(o["rating_5based"].orEmpty()) * 2 },
                year = yearOf(o["year"].orEmpty(), o["releaseDate"].orEmpty(),
                              o["release_date"].orEmpty()),
                plot = decodeEntities(o["plot"].orEmpty()),
                genre = decodeEntities(o["genre"].orEmpty()),
                released = dateOf(o["releaseDate"].orEmpty(), o["release_date"].orEmpty(),
                              o["releasedate"].orEmpty()),
            ))
        }
    }

    // ---- movie / series detail ----

    private fun JSONObject.s(k: String): String = if (isNull(k)) "" else optString(k).let { if (it == "null") "" else it }
    /**
     * backdrop_path may be an array of URLs or one string. For an array, the first entry starting
     * with http wins, else "".
     */
    private fun firstImage(v: Any?): String = when (v) {
        is JSONArray -> (0 until v.length()).map { v.optString(it) }.firstOrNull { it.startsWith("http") }.orEmpty()
        is String -> v
        else -> ""
    }

    /** Duration in seconds: duration_secs, else a colon-separated duration string. */
    private fun secs(info: JSONObject): Int = info.s("duration_secs").toIntOrNull()
        ?: info.s("duration").split(':').mapNotNull { it.trim().toIntOrNull() }.fold(0) { acc, v -> acc * 60 + v }

    /**
     * The movie/series' TMDB id: the first of info.tmdb_id, info.tmdb,
     * also.tmdb_id and also.tmdb that is a plain number of up to 10 digits,
     * else "".
     */
    internal fun tmdbId(info: JSONObject, also: JSONObject? = null): String {
        // List order sets priority and values are trimmed first, so " 123 " counts. A leading
        // zero, "0", or more than 10 digits yields nothing.
        val raws = listOf(
            info.s("tmdb_id"), info.s("tmdb"),
            also?.s("tmdb_id").orEmpty(), also?.s("tmdb").orEmpty()
        ).map { it.trim() }
        // Only a whole value of ≤10 digits counts as an ID; anything else is dropped.
        return raws.firstNotNullOfOrNull { raw ->
            Regex("[1-9]\\d{0,9}").matches(raw).takeIf { it }?.let { raw }
        }.orEmpty()
    }

    /**
     * Text that does not parse yields a default MovieInfo instead of throwing. A missing info or
     * movie_data object becomes empty, so its fields fall back to "" or 0.
     */
    fun parseMovieInfo(text: String): MovieInfo {
        val j = runCatching { JSONObject(text) }.getOrElse { return MovieInfo() }
        val info = j.optJSONObject("info") ?: JSONObject()
        val data = j.optJSONObject("movie_data") ?: JSONObject()
        // plot falls back to description, cast to actors, and poster to cover_big. Duration uses
        // duration_secs, else folds a colon string, so "01:30:15" gives 5415. tmdb also looks in
        // movie_data.
        return MovieInfo(
            plot = decodeEntities(info.s("plot").ifEmpty { info.s("description") }),
            cast = decodeEntities(info.s("cast").ifEmpty { info.s("actors") }),
            director = decodeEntities(info.s("director")),
            genre = decodeEntities(info.s("genre")),
            year = yearOf(info.s("releasedate"), info.s("release_date"), info.s("year")),
            durationSecs = secs(info),
            rating = num(info.s("rating")),
            poster = info.s("movie_image").ifEmpty { info.s("cover_big") },
            backdrop = firstImage(info.opt("backdrop_path")),
            trailer = info.s("youtube_trailer"),
            ext = data.s("container_extension"),
            tmdb = tmdbId(info, data)
        )
    }

    /**
     * Text that does not parse yields a default SeriesInfo. In the array form, an inner array's
     * position i becomes season i+1, and bare episode objects count as season 1.
     */
    fun parseSeriesInfo(text: String): SeriesInfo {
        val j = runCatching { JSONObject(text) }.getOrElse { return SeriesInfo() }
        val info = j.optJSONObject("info") ?: JSONObject()
        val eps = arrayListOf<Episode>()
        val seen = HashSet<String>()
        // `episodes` is either {seasonKey: [eps]} or an array of seasons (or of episodes).
        when (val v = j.opt("episodes")) {
            is JSONObject -> v.keys().forEach { k ->
                val arr = v.optJSONArray(k) ?: return@forEach
                // A season key that is not numeric is treated as season 1.
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.addEp(seen, eps, k.toIntOrNull() ?: 1)
            }
            is JSONArray -> for (i in 0 until v.length()) when (val item = v.opt(i)) {
                is JSONArray -> for (k in 0 until item.length()) item.optJSONObject(k)?.addEp(seen, eps, i + 1)
                is JSONObject -> item.addEp(seen, eps, 1)
            }
        }
        // The `seasons` array carries each season's display name + cover, which
        // the episodes lack.
        val meta = HashMap<Int, Pair<String, String>>()
        // Season names and covers are keyed by season_number. Entries without a numeric number are
        // skipped, and a repeated number overwrites the earlier entry.
        val seasons = j.optJSONArray("seasons")
        if (seasons != null) for (i in 0 until seasons.length()) {
            val o = seasons.optJSONObject(i) ?: continue
            val n = o.s("season_number").toIntOrNull() ?: continue
            meta[n] = Pair(o.s("name"), o.s("cover").ifEmpty { o.s("cover_big") })
        }
        // toSortedMap puts seasons in ascending number order, and episodes within a season are
        // sorted by num.
        val grouped = eps.groupBy { it.season }.toSortedMap().map { (n, list) ->
            val m = meta[n]
            // A blank name, or one that only repeats "Season n", is dropped. So "Specials" for
            // season 0 gives "Season 0 · Specials", while "season 2" gives plain "Season 2".
            val label = m?.first?.takeIf { it.isNotBlank() && !it.equals("Season $n", ignoreCase = true) }
            Season(n, label?.let { "Season $n · $it" } ?: "Season $n", m?.second.orEmpty(), list.sortedBy { it.num })
        }
        return SeriesInfo(
            plot = decodeEntities(info.s("plot")),
            cast = decodeEntities(info.s("cast")),
            director = decodeEntities(info.s("director")),
            genre = decodeEntities(info.s("genre")),
            year = yearOf(info.s("releaseDate"), info.s("release_date"), info.s("year")),
            rating = num(info.s("rating")),
            cover = info.s("cover"),
            backdrop = firstImage(info.opt("backdrop_path")),
            trailer = info.s("youtube_trailer"),
            seasons = grouped,
            tmdb = tmdbId(info)
        )
    }

    /**
     * seen spans the whole parseSeriesInfo call, so an id that repeats across seasons is kept only
     * the first time.
     */
    private fun JSONObject.addEp(seen: HashSet<String>, into: ArrayList<Episode>, seasonKey: Int) {
        val ei = optJSONObject("info") ?: JSONObject()
        val id = s("id")
        if (id.isEmpty() || !seen.add(id)) return // skip entries without an id and repeats
        // The entry's own season field overrides the season taken from its container.
        val season = s("season").toIntOrNull() ?: seasonKey
        // Without episode_num, the number is one more than the episodes already added whose season
        // equals seasonKey. With two already in season 2, the next one gets 3.
        val num = s("episode_num").toIntOrNull() ?: (into.count { it.season == seasonKey } + 1)
        into.add(Episode(
            id = id, season = season, num = num,
            title = decodeEntities(s("title")).ifEmpty { "Episode" },
            ext = s("container_extension").ifEmpty { "mp4" },
            plot = decodeEntities(ei.s("plot")), durationSecs = secs(ei),
            image = ei.s("movie_image"), rating = num(ei.s("rating")),
        ))
    }
}
