/*
 * Finds and downloads subtitles for the playing title from OpenSubtitles and SubDL, with the keys
 * BuildConfig gives. search asks both services and lists what they offer; fetch downloads one
 * offer (SubDL packs its files in a zip) into the data folder's subs/ and returns the file, or
 * the words to show when it can't.
 */
package org.jallero.desktop.vod

import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.zip.ZipInputStream
import org.jallero.desktop.data.AppDirs
import org.jallero.player.BuildConfig
import org.jallero.player.catalog.Subs
import org.json.JSONObject

/**
 * `search` queries the two services one after the other into one list. `fetch` gets the chosen
 * file, unpacks a zip, and writes it under `subs/`. Both go through `ask`, which returns the
 * status and body rather than throwing on an error status.
 */
object SubsFinder {
    @Volatile var openSubtitles = "https://api.opensubtitles.com/api/v1"
    @Volatile var subdl = "https://api.subdl.com/api/v1"
    @Volatile var subdlFiles = "https://dl.subdl.com"
    private const val UA = "FlexPlayer v1.0"

    /**
     * Form-encodes a query value: "Dr Who" becomes "Dr+Who".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** (status, body) of one request; the body of an error answer too. */
    private fun ask(url: String, post: String? = null, osKey: Boolean = false): Pair<Int, ByteArray> {
        val c = URL(url).openConnection() as HttpURLConnection
        // A slow connect or read throws a timeout exception, which the callers' `runCatching` or
        // `catch` turns into no hits or the fallback message.
        c.connectTimeout = 10_000
        c.readTimeout = 20_000
        c.setRequestProperty("User-Agent", UA)
        c.setRequestProperty("Accept", "application/json")
        // The API-key header is sent only to the first service. The second takes its key in the
        // query.
        if (osKey) c.setRequestProperty("Api-Key", BuildConfig.OPENSUBTITLES_KEY)
        try {
            // A non-null `post` makes this a JSON POST; otherwise the request is a GET.
            if (post != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(post.toByteArray()) }
            }
            val code = c.responseCode
            // A missing error stream gives an empty body rather than null.
            val s = if (code in 200..299) c.inputStream else c.errorStream
            return code to (s?.use { it.readBytes() } ?: ByteArray(0))
        } finally { c.disconnect() }
    }

    /** What the two services offer for [want] in [lang]; the more downloaded first when
     *  [Subs.Want.preferPopular]. A service that fails adds nothing. */
    fun search(want: Subs.Want, lang: Subs.Lang): List<Subs.Hit> {
        // Kind "e" means an episode. It switches to the parent id with season and episode numbers,
        // and to the "tv" type.
        val ep = want.kind == "e"
        val out = ArrayList<Subs.Hit>()
        // Each service sits in its own `runCatching`. A failure part-way through keeps the hits
        // added before it and still lets the other service run.
        runCatching {
            val q = StringBuilder("$openSubtitles/subtitles?languages=${lang.code}&query=${enc(want.name)}")
            // The year is sent to the first service only for movies. The second service gets it
            // for episodes too.
            if (want.year.isNotEmpty() && !ep) q.append("&year=${want.year}")
            if (want.id.isNotEmpty()) q.append(if (ep) "&parent_tmdb_id=${want.id}" else "&tmdb_id=${want.id}")
            if (ep) q.append("&season_number=${want.season}&episode_number=${want.num}")
            val (code, body) = ask(q.toString(), osKey = true)
            if (code in 200..299) {
                val data = JSONObject(String(body)).optJSONArray("data")
                for (i in 0 until (data?.length() ?: 0)) {
                    // Entries without attributes or without a first file are skipped.
                    val a = data!!.getJSONObject(i).optJSONObject("attributes") ?: continue
                    val f = a.optJSONArray("files")?.optJSONObject(0) ?: continue
                    // The release name falls back to the file name, and a missing download count
                    // reads as 0.
                    out += Subs.Hit("os", f.optString("file_id"), a.optString("release").ifEmpty { f.optString("file_name") },
                        a.optString("language", lang.code), a.optInt("download_count"))
                }
            }
        }
        runCatching {
            // The language code is upper-cased for this service: "en" becomes "EN".
            val q = StringBuilder("$subdl/subtitles?api_key=${enc(BuildConfig.SUBDL_KEY)}&film_name=${enc(want.name)}" +
                "&languages=${lang.code.uppercase()}&type=${if (ep) "tv" else "movie"}")
            if (want.year.isNotEmpty()) q.append("&year=${want.year}")
            if (want.id.isNotEmpty()) q.append("&tmdb_id=${want.id}")
            if (ep) q.append("&season_number=${want.season}&episode_number=${want.num}")
            val (code, body) = ask(q.toString())
            if (code in 200..299) {
                val subs = JSONObject(String(body)).optJSONArray("subtitles")
                for (i in 0 until (subs?.length() ?: 0)) {
                    val o = subs!!.getJSONObject(i)
                    out += Subs.Hit("subdl", o.optString("url"), o.optString("release_name"), o.optString("lang", lang.code))
                }
            }
        }
        // The sort is stable, so hits with equal counts keep their order, first service first.
        return if (want.preferPopular) out.sortedByDescending { it.downloads } else out
    }

    /** Downloads [hit] into subs/: the file, or why it couldn't be had. */
    fun fetch(hit: Subs.Hit, want: Subs.Want, lang: Subs.Lang): Pair<File?, String?> = try {
        // The first service needs two steps: a POST for a download link, then a GET of that link.
        // A non-numeric `file` makes `toLong` throw, which ends in the general message.
        val bytes = when (hit.service) {
            "os" -> {
                val (code, body) = ask("$openSubtitles/download", JSONObject().put("file_id", hit.file.toLong()).toString(), osKey = true)
                if (code !in 200..299) return null to "The subtitle service didn't give this file (answer $code)."
                val link = JSONObject(String(body)).optString("link")
                if (link.isEmpty()) return null to "The subtitle service didn't give this file."
                ask(link).second
            }
            else -> ask(if (hit.file.startsWith("http")) hit.file else subdlFiles + hit.file).second
        }
        // Bytes starting with "PK" are treated as a zip archive and unpacked. Anything else is
        // kept as is.
        val text = if (bytes.size > 1 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()) unzip(bytes) else bytes
        // An archive holding no .srt or .vtt entry gives null and is reported the same way as an
        // empty file.
        if (text == null || text.isEmpty()) null to "That subtitle file was empty."
        else {
            val dir = File(AppDirs.data, "subs").also { it.mkdirs() }
            // Runs of characters other than letters and digits become "_", cut to 60 characters.
            // Season 2, episode 5 of "Dr. Who" in "en" gives "Dr_Who_S2E5.en.srt". A later fetch
            // with the same name overwrites the file.
            val name = want.name.replace(Regex("[^A-Za-z0-9]+"), "_").take(60) +
                (if (want.kind == "e") "_S${want.season}E${want.num}" else "") + ".${lang.code}.srt"
            File(dir, name).also { it.writeBytes(text) } to null
        }
    } catch (e: Exception) {
        // Any exception from the steps above gives this one message and no file.
        null to "The subtitles couldn't be downloaded. Check your internet and try again."
    }

    /** The first subtitle file in a zip. */
    private fun unzip(b: ByteArray): ByteArray? = ZipInputStream(ByteArrayInputStream(b)).use { z ->
        generateSequence { z.nextEntry }.firstOrNull { it.name.endsWith(".srt", true) || it.name.endsWith(".vtt", true) }
            ?.let { z.readBytes() }
    }
}
