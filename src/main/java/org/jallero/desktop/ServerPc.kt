/*
 * Wraps HTTP calls to base with fixed timeouts and a fixed user agent, folding every failure into
 * status 0 with an empty body so callers only need to test the code. deviceId persists one random
 * id in the store. events builds the JSON envelope that post sends, as ProblemLog.send does with
 * the /e.php path.
 */
package org.jallero.desktop

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.UUID
import org.jallero.desktop.data.DesktopStore
import org.jallero.player.OurHost
import org.json.JSONArray
import org.json.JSONObject

object ServerPc {
    @Volatile var base = "https://server.example"
    // When set, requests return (0, "") without connecting.
    @Volatile var offline = false

    fun post(path: String, body: String, type: String = "text/plain",
             headers: Map<String, String> = emptyMap()): Pair<Int, String> {
        if (offline) return 0 to ""
        return runCatching {
            OurHost.call(base + path) { c ->
                c.requestMethod = "POST"; c.doOutput = true
                c.connectTimeout = 10_000; c.readTimeout = 15_000
                c.setRequestProperty("Content-Type", type)
                c.setRequestProperty("User-Agent", AppModel.USER_AGENT)
                for ((k, v) in headers) c.setRequestProperty(k, v)
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val rc = c.responseCode
                // Non-2xx responses read errorStream, which may be null and then leaves an empty
                // body; any thrown exception becomes (0, "") through getOrElse.
                val stream = if (rc in 200..299) c.inputStream else c.errorStream
                val s = stream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() } } ?: ""
                rc to s
            }
        }.getOrElse { 0 to "" }
    }

    // Plain GET; returns the status code and body, or (0, "") on failure.
    fun get(path: String): Pair<Int, String> {
        if (offline) return 0 to ""
        return runCatching {
            OurHost.call(base + path) { c ->
                c.connectTimeout = 10_000; c.readTimeout = 15_000
                c.setRequestProperty("User-Agent", AppModel.USER_AGENT)
                val rc = c.responseCode
                val stream = if (rc in 200..299) c.inputStream else c.errorStream
                val s = stream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() } } ?: ""
                rc to s
            }
        }.getOrElse { 0 to "" }
    }

    // A 12-char device id, made once and kept in the store's settings.
    fun deviceId(store: DesktopStore): String {
        // An empty value means no id has been stored yet.
        val s = store.setting(0, "devId", "")
        if (s.isNotEmpty()) return s
        // A UUID with its dashes removed is 32 hex chars, and the first 12 are kept.
        val n = UUID.randomUUID().toString().replace("-", "").take(12)
        store.setSetting(0, "devId", n)
        return n
    }

    /**
     * d is the id prefixed with pc- and e holds the events as an array; the result is serialized
     * text for post's body.
     */
    fun events(dev: String, version: String, evs: List<JSONObject>): String =
        JSONObject().put("d", "pc-$dev").put("s", "app").put("dv", "pc")
            .put("v", "app-desktop-$version").put("e", JSONArray(evs)).toString()
}
