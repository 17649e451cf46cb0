/*
 * Turns already-fetched Stalker portal JSON into catalog values: category lists become Group rows,
 * and VOD pages become PortalItem records that movie, show and movieInfo then map to Movie, Show
 * and MovieInfo. Every field read goes through optTrimmedString, so a missing key, JSON null and
 * the literal text "null" all become an empty string before any number, date or entity decoding is
 * tried. list decides whether a response is wrapped in data or is a bare array, and both
 * categories and page start from it. The object holds no state, so its functions can be called in
 * any order.
 */
package org.jallero.player.catalog

import android.util.Base64
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Разбор ответов MAC-портала (Stalker VOD) без сетевых запросов. Поля приходят то строками, то
 * числами, бывают null, с обёрткой `data` или без неё, с датами в секундах/мс или строкой, и с
 * HTML-сущностями (`&amp;`) в тексте.
 */
internal object PortalVodParse {

    // ── Примитивы ──

    /** Строковое значение ключа без пробелов; отсутствие, JSONObject.NULL и "null" дают "". */
    private fun JSONObject.optTrimmedString(k: String): String =
        if (!has(k) || isNull(k)) "" else optString(k, "").trim().let { if (it == "null") "" else it }

    /** Истина-проб (1/true/yes строкой, число не 0 или Boolean). */
    private fun yes(v: Any?): Boolean = when (v) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v.trim().let { it == "1" || it.equals("true", true) || it.equals("yes", true) }
        else -> false
    }

    /**
     * Разбор рейтинга из `"7.9"`/`"7,9"` в число, или 0.0, если он отсутствует, нечисловой
     * или не больше нуля.
     */
    private fun num(s: String): Double {
        // Comma decimals are normalised first, so "7,9" parses as 7.9; "0" or "-1" parses but
        // fails the positive check and yields 0.0, which item's rating chain treats as absent.
        val t = s.replace(',', '.')
        return t.toDoubleOrNull()?.takeIf { !it.isNaN() && it > 0 }
            ?: return 0.0
    }

    /** Массив элементов: `data` из объекта-обёртки или сам ответ, если он массив. */
    private fun list(js: Any?): JSONArray? {
        val o = js as? JSONObject
        if (o != null) {
            // A data key that is not an array falls through to the cast below, which yields null
            // for the wrapper object.
            o.optJSONArray("data")?.let { return it }
        }
        return js as? JSONArray // вернёт null, если это объект или что-то иное
    }

    // ── Категории ──

    /** Категории портала как [Group] с id = prefix+id категории. Title может прийти с
     *  &amp;/&#039; — декодим. */
    fun categories(js: Any?, prefix: String): List<Group> {
        // A missing or unrecognised response gives an empty list rather than an exception.
        val a = list(js) ?: return emptyList()
        val res = ArrayList<Group>()
        val seen = HashSet<String>()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val id = o.optTrimmedString("id")
            val title = decodeEntities(o.optTrimmedString("title").ifEmpty { o.optTrimmedString("name") })
            // Entries with an empty id, the id "*", or no usable title are dropped, and a repeated
            // id keeps only its first title because seen.add returns false the second time.
            if (id.isNotEmpty() && id != "*" && title.isNotEmpty() && seen.add(id))
                // The order is res.size at insertion, so orders run 0, 1, 2 with no gaps even
                // after skipped entries.
                res.add(Group(prefix + id, title, res.size))
        }
        return res
    }

    // ── Страница фильмов ──

    /**
     * Одна страница фильмов портала = [PortalItem]-ы + total_items/max_page_items:
     * `{"total_items":<n>,"max_page_items":<k>,"data":[...]}`. Неожиданная форма → пусто/0.
     *
     * [base]: адрес портала (для резолва относительных путей картинок).
     */
    fun page(js: Any?, base: String = ""): Triple<List<PortalItem>, Int, Int> {
        val a = list(js) ?: return Triple(emptyList(), 0, 0)
        val items = ArrayList<PortalItem>(a.length())
        // Null array slots and objects rejected by item are skipped inside the add call, so items
        // can be shorter than the array.
        for (i in 0 until a.length()) items.add(item(a.optJSONObject(i) ?: continue, base) ?: continue)
        val o = js as? JSONObject
        // Totals exist only on the wrapper object; a bare-array response yields 0 and 0 here even
        // when items is not empty.
        val total = o?.optTrimmedString("total_items")?.toIntOrNull() ?: 0
        val perPage = o?.optTrimmedString("max_page_items")?.toIntOrNull() ?: 0
        return Triple(items, total, perPage)
    }

    /**
     * Номера из Stalker `series`: JSONArray ([1,2,3]) или строка "1,2,3". Нечисловые и
     * вне 0..100000 отбрасываются, повторы убираются.
     */
    fun numbers(v: Any?): List<Int> {
        // Array elements go through toString, so the number 3 and the string "3" both become "3".
        val raw = when (v) {
            is JSONArray -> (0 until v.length()).map { v.opt(it)?.toString().orEmpty() }
            is String -> v.split(',')
            else -> emptyList()
        }
        // Example: "3, 1, 3,x" splits into four tokens, "x" fails toIntOrNull and the second 3 is
        // removed by distinct, giving [3, 1] in first-seen order.
        return raw.mapNotNull { it.trim().toIntOrNull()?.takeIf { n -> n in 0..100_000 } }.distinct()
    }

    /** Постер: первое непустое из `screenshot_uri`, `cover_big`, `cover`, `pic`, `logo`, `poster`,
     *  если это `http(s)://`. Относительный путь `/...` резолвим к [base], если он передан. */
    private fun picture(o: JSONObject, base: String): String {
        // Key order sets priority: an absolute URL in an earlier key wins even when a later key
        // also holds one.
        for (k in listOf("screenshot_uri", "cover_big", "cover", "pic", "logo", "poster")) {
            val v = o.optTrimmedString(k)
            if (v.isEmpty()) continue
            if (v.startsWith("http://", true) || v.startsWith("https://", true)) return v
            // A relative path with no base, or any other form, is not returned, and the loop moves
            // on to the next key.
            if (v.startsWith("/") && base.isNotEmpty()) {
                // protocol+authority сохраняют и порт, и userinfo из base.
                runCatching {
                    val u = URL(base)
                    return "${u.protocol}://${u.authority}$v"
                }
            }
        }
        return ""
    }

    /** added как unix-секунды/мс или дата ("yyyy-MM-dd HH:mm:ss" или "yyyy-MM-dd"). 0, если не разбираем. */
    private fun added(v: String): Long {
        v.toLongOrNull()?.let { n ->
            if (n <= 0) return 0L
            // Values below 100_000_000_000 are treated as seconds, so 1700000000 becomes
            // 1700000000000 ms, while a 13-digit value is already in milliseconds and passes
            // through.
            return if (n < 100_000_000_000L) n * 1000 else n // секунды → мс
        }
        // The longer pattern goes first because SimpleDateFormat can parse a leading prefix, so
        // the date-only pattern would also accept a full timestamp and drop its time part.
        for (pattern in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")) {
            // A mismatch throws ParseException, which runCatching turns into null so the next
            // pattern is tried; no time zone is set, so the device default applies.
            runCatching { SimpleDateFormat(pattern, Locale.US).parse(v)?.time }.getOrNull()?.let { return it }
        }
        return 0L
    }

    /** "2011-01-10" → "2011"; title-год "(2011)" → "2011". Первое найденное по порядку аргументов. */
    private fun yearOf(vararg s: String): String {
        // Only four-digit years starting with 19 or 20 match, anywhere in the text, so a title
        // ending "(1999)" gives "1999".
        val re = Regex("(19|20)\\d\\d")
        for (t in s) re.find(t)?.value?.let { return it }
        return ""
    }

    /** Первое число до 4 цифр в строке; 0, если его нет. */
    private fun firstNum(s: String): Int = Regex("\\d{1,4}").find(s)?.value?.toIntOrNull() ?: 0

    /**
     * [PortalItem] из сырого объекта. null, если нет id или названия.
     */
    fun item(o: JSONObject, base: String = ""): PortalItem? {
        val id = o.optTrimmedString("id")
        // Название приходит в `name` или `o_name` и бывает HTML-экранировано (&amp;/&#039;).
        val name = decodeEntities(o.optTrimmedString("name").ifEmpty { o.optTrimmedString("o_name") })
        // Returning null here is what lets page skip the entry.
        if (id.isEmpty() || name.isEmpty()) return null
        // Непустой `series` тоже означает сериал.
        val series = numbers(o.opt("series"))
        // Минуты: `time` в 1..999, иначе из `duration`.
        val t = o.optTrimmedString("time").toIntOrNull()?.takeIf { it in 1..999 }
            ?: o.optTrimmedString("duration").let { d ->
                // "HH:MM:SS" -> минуты; любая другая форма -> 0.
                val parts = d.split(':').mapNotNull { it.trim().toIntOrNull() }
                when {
                    // Only a three-part value counts: "01:35:10" gives 95 minutes with seconds
                    // dropped, and "95:00" gives 0; a time of "0" or "1200" is outside 1..999 and
                    // also falls back to this branch.
                    parts.size == 3 -> parts[0] * 60 + parts[1]
                    else -> 0
                }
            }
        // tmdb: первое из tmdb_id/tmdb, похожее на положительное число без ведущих нулей.
        val tmdb = listOf(o.optTrimmedString("tmdb_id"), o.optTrimmedString("tmdb"))
            .firstOrNull { it.matches(Regex("[1-9]\\d{0,9}")) } ?: ""
        // Text fields pass through decodeEntities while identifiers stay raw; a zero or unparsable
        // rating_imdb moves on to the next rating key, tmdb keeps "603" but rejects "0123", and
        // season and episode take the first key that parses as an integer, ending at 0.
        return PortalItem(
            id = id,
            name = name,
            cmd = o.optTrimmedString("cmd"),
            category = o.optTrimmedString("category_id"),
            series = series,
            isSeries = yes(o.opt("is_series")) || series.isNotEmpty(),
            isSeason = yes(o.opt("is_season")),
            isEpisode = yes(o.opt("is_episode")),
            icon = picture(o, base),
            // Первый положительный из rating_imdb, rating_im, rating_kinopoisk, иначе `rating`.
            rating = num(o.optTrimmedString("rating_imdb")).takeIf { it > 0 }
                ?: num(o.optTrimmedString("rating_im")).takeIf { it > 0 }
                ?: num(o.optTrimmedString("rating_kinopoisk")).takeIf { it > 0 }
                ?: num(o.optTrimmedString("rating")),
            year = yearOf(o.optTrimmedString("year"), o.optTrimmedString("release_date"), name),
            added = added(o.optTrimmedString("added")),
            plot = decodeEntities(o.optTrimmedString("description").ifEmpty { o.optTrimmedString("plot") }),
            genre = decodeEntities(o.optTrimmedString("genres_str").ifEmpty { o.optTrimmedString("genre") }),
            director = decodeEntities(o.optTrimmedString("director")),
            cast = decodeEntities(o.optTrimmedString("actors").ifEmpty { o.optTrimmedString("cast") }),
            minutes = t,
            tmdb = tmdb,
            seasonNum = o.optTrimmedString("season_number").toIntOrNull()
                ?: o.optTrimmedString("season_num").toIntOrNull() ?: 0,
            episodeNum = o.optTrimmedString("series_number").toIntOrNull()
                ?: o.optTrimmedString("episode_number").toIntOrNull()
                ?: o.optTrimmedString("episode_num").toIntOrNull() ?: 0,
        )
    }

    // ── cmd → контейнер, фасад фильма/шоу ──

    /**
     * cmd → контейнер: расширение файла из URL, если оно из известного списка (кроме "mpg").
     * Иначе cmd пробуем как Base64-токен с JSON внутри и берём из него `target_container` или
     * `container_extension` (что встретится первым), если оно известно. Во всех остальных
     * случаях — `mp4`.
     */
    fun extOf(cmd: String): String {
        // "mpg" stays in the set, so the Base64 branch below can still return it.
        val fileExts = setOf("mp4", "mkv", "avi", "m4v", "mov", "ts", "webm", "flv", "wmv", "mpg", "mpeg")
        // cmd вида "ffmpeg http://host/path/file.mkv" — URL идёт после последнего пробела.
        val lastTok = cmd.trim().split(' ').last()
        val path = lastTok.substringBefore('?').substringAfterLast('/')
        val ext = path.substringAfterLast('.', "").lowercase()
        if (ext in fileExts && ext != "mpg") return ext // "mpg" по расширению не берём
        // The whole trimmed cmd, not lastTok, is decoded; input that is not valid Base64 makes
        // decode throw, which becomes null and skips the JSON lookup.
        val tok = runCatching {
            String(Base64.decode(cmd.trim(), Base64.DEFAULT), Charsets.UTF_8)
        }.getOrNull()
        if (tok != null && tok.trimStart().startsWith("{")) {
            // The pattern also accepts a one-element array such as "container_extension":["mkv"],
            // takes whichever key appears first in the text, and needs a value of 2 to 4 letters
            // or digits.
            Regex("\"(?:target_container|container_extension)\"\\s*:\\s*\\[?\\s*\"([a-zA-Z0-9]{2,4})\"")
                .find(tok)?.let { m ->
                    val c = m.groupValues[1].lowercase()
                    // A decoded value outside fileExts is ignored, and the result falls through to
                    // the default.
                    if (c in fileExts) return c
                }
        }
        return "mp4"
    }

    /** [PortalItem] -> [Movie]. */
    fun movie(it: PortalItem, group: String, order: Int) = Movie(
        id = it.id, name = it.name, group = group, order = order, icon = it.icon, rating = it.rating,
        added = it.added, ext = extOf(it.cmd), year = it.year, url = it.cmd
    )

    /**
     * [PortalItem] -> [Show]. [kind] — символ-префикс к [Show.id], чтобы строки разных видов
     * с одинаковым id портала не совпадали.
     */
    fun show(it: PortalItem, group: String, order: Int, kind: Char) =
        Show(
            id = kind + it.id, name = it.name, group = group, order = order, cover = it.icon,
            rating = it.rating, year = it.year, plot = it.plot, genre = it.genre,
            url = PortalVod.showUrl(it.series, it.cmd)
        )

    /** [PortalItem]-сведения -> [MovieInfo]; два поля портал не отдаёт — они пустые. */
    fun movieInfo(it: PortalItem) = MovieInfo(
        plot = it.plot.take(600), cast = it.cast.take(300), director = it.director.take(120),
        genre = it.genre, year = it.year, durationSecs = it.minutes * 60, rating = it.rating,
        poster = it.icon, "", "", ext = extOf(it.cmd), tmdb = it.tmdb
    )
}
