/*
 * Checks a JSON release feed for a newer Windows installer, downloads it and verifies it before
 * handing it back. A caller first runs check with its current version name, which fetches the feed
 * through ServerPc, validates it with parse and compares versions with newer. If a Release comes
 * back, download streams the installer into a fixed temp folder, reports percent progress and
 * compares the file's hash with the one from the feed. The temp folder is the only shared state,
 * and each download empties it first.
 */
package org.jallero.desktop

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import org.json.JSONObject

/** windows/latest.json feed + download + SHA-256 verify. */
object UpdatePc {
    /**
     * check appends the current time as a query parameter, so every request URL differs.
     */
    const val FEED = "/app/windows/latest.json"

    data class Release(val name: String, val url: String, val sha256: String, val notes: String)

    /** Parsed release, or null unless it has an https URL, a 64-char hex SHA-256
     *  and a dotted numeric version name. */
    fun parse(json: String): Release? = runCatching {
        val j = JSONObject(json)
        Release(j.getString("versionName"), j.getString("url"),
            j.getString("sha256").lowercase(), j.optString("notes"))
    }.getOrNull()?.takeIf {
        // All three checks must pass. The hash is lowercased before this test, so an uppercase hex
        // value from the feed still passes, while a name like "2.1-beta" fails the regex and
        // yields null.
        it.url.startsWith("https://") && it.sha256.length == 64 &&
            it.sha256.all { c -> c in "0123456789abcdef" } &&
            Regex("\\d+(\\.\\d+){1,3}").matches(it.name)
    }

    /**
     * Returns true only if a is strictly greater than b, comparing numeric segments left to right.
     * Missing or non-numeric segments count as 0, so "1.10" vs "1.9" is true (10-9=1), and "1.2"
     * vs "1.2.0" is false.
     */
    fun newer(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    /** Release if a version newer than [current] is published. */
    fun check(current: String): Release? {
        val (rc, body) = ServerPc.get(FEED + "?t=" + System.currentTimeMillis())
        // A non-2xx status yields null, the same result as "no update".
        if (rc !in 200..299) return null
        val r = parse(body) ?: return null
        return if (newer(r.name, current)) r else null
    }

    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = s.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        // Lowercase two-digit hex, which matches the lowercased hash that parse stores.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Download the installer to a temp dir (progress 0..100) and verify
     *  its SHA-256. Null on failure or hash mismatch. */
    fun download(r: Release, progress: (Int) -> Unit): File? = runCatching {
        val dir = File(System.getProperty("java.io.tmpdir"), "flexplayer-update")
        // Deletes every file left in the folder by earlier downloads before writing the new one.
        dir.mkdirs(); dir.listFiles()?.forEach { it.delete() }   // only ever keep the newest
        val f = File(dir, "FlexPlayer-Setup-${r.name}.exe")
        val c = (URL(r.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 30_000
            setRequestProperty("User-Agent", AppModel.USER_AGENT)
        }
        // This is -1 when the server sends no length; progress is then never reported. With 3 MB
        // done of 12 MB, it reports 25.
        val total = c.contentLengthLong
        c.inputStream.use { inp ->
            f.outputStream().use { out ->
                val buf = ByteArray(64 * 1024); var done = 0L
                while (true) {
                    val n = inp.read(buf); if (n < 0) break
                    out.write(buf, 0, n); done += n
                    if (total > 0) progress((done * 100 / total).toInt())
                }
            }
        }
        c.disconnect()
        // On a mismatch the file is removed, and any exception above also ends in null through
        // runCatching.
        if (sha256(f) != r.sha256) { f.delete(); null } else f
    }.getOrNull()
}
