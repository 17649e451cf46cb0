/*
 * Turns one profile's favorites, hidden and locked marks, preferences and recent watch history
 * into a JSON document, sends it to the backup server, fetches it back by code, and merges it into
 * the local store. A full round trip calls build then upload on one machine, and download then
 * apply on another. The upload goes with the device key from key(). apply only adds to local state
 * and never clears anything, so applying the same backup twice sets the same flags again.
 */
package org.jallero.desktop

import java.security.SecureRandom
import org.jallero.desktop.data.DesktopStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * PC-side backup codes: six digits, numeric only. A backup is built
 * from the local store and prefs, uploaded for a code, and restored
 * by merging it into what's local.
 */
object BackupPc {

    /**
     * Byte ceiling for a backup document; nothing in this object checks against it.
     */
    const val MAX_BYTES = 200_000
    /**
     * Caps history entries both when building and when restoring.
     */
    const val HIST_MAX = 200

    /** Builds the backup document for profile [pid]. */
    fun build(store: DesktopStore, prefs: Prefs, pid: Long, now: Long = System.currentTimeMillis()): JSONObject {
        // Each mark carries a kind: "g" for a group and "c" for a channel. The sections below
        // split hidden and locked marks on that kind.
        val hidden = store.marks("hidden", pid)
        val locked = store.marks("locked", pid)
        val doc = JSONObject()
        doc.put("app", "flexplayer")
        doc.put("v", 1)
        doc.put("at", now)
        doc.put("from", "pc")

        doc.put("fav", JSONArray(store.favIds(pid).toList()))
        val vfav = JSONArray()
        // Two VOD kinds, "m" and "s". apply accepts only these two in each entry's "k".
        for (kind in listOf("m", "s")) {
            for (id in store.vodFavIds(pid, kind))
                vfav.put(JSONObject().put("k", kind).put("id", id))
        }
        doc.put("vfav", vfav)

        val grp = JSONArray()
        // Every hidden group is written with h true and t false. apply reads only "h".
        hidden.filter { it.kind == "g" }.forEach {
            grp.put(JSONObject().put("g", it.id).put("h", true).put("t", false))
        }
        doc.put("grp", grp)
        doc.put("hidCh", JSONArray(hidden.filter { it.kind == "c" }.map { it.id }))

        // Locked group ids get an "l:" prefix; apply strips it again and skips any entry without
        // that prefix.
        doc.put("locked", JSONArray(locked.filter { it.kind == "g" }.map { "l:${it.id}" }))
        doc.put("lockedCh", JSONArray(locked.filter { it.kind == "c" }.map { it.id }))

        val p = JSONObject()
        p.put("clock24", prefs.clock24)
        p.put("hls", prefs.hls)
        p.put("bigBuffer", prefs.bigBuffer)
        p.put("cleanNames", prefs.cleanNames)
        p.put("skipSecs", prefs.skipSecs)
        p.put("nameRemove", prefs.nameRemove)
        p.put("ua", prefs.userAgent)
        p.put("audioLang", prefs.soundLang)
        p.put("subLang", prefs.subLang)
        p.put("chOrder", prefs.channelOrder)
        // guideShift is the only preference read per profile. The others come from the shared
        // prefs.
        p.put("guideShift", prefs.guideShift(pid))
        doc.put("prefs", p)

        // Last 7 days of history, at most HIST_MAX entries
        val hist = JSONArray()
        // The cutoff is 7 × 86,400,000 ms before now. Names and titles are cleaned and cut to 120
        // characters, the same limit apply uses.
        store.history(pid, now - 7 * 86_400_000L)
            .take(HIST_MAX)
            .forEach {
                hist.put(JSONObject()
                    .put("c", it.chid)
                    .put("ch", Scrub.clean(it.channel).take(120))
                    .put("s", it.start).put("e", it.end)
                    .put("t", Scrub.clean(it.title).take(120))
                    .put("at", it.at))
            }
        doc.put("prog", JSONObject().put("h", hist))

        return doc
    }

    /** Uploads the backup. Returns its 6-digit code. */
    fun upload(j: JSONObject, key: String, code: String): String {
        // With an empty key no headers are sent and the server picks the code.
        val headers = HashMap<String, String>()
        if (key.isNotEmpty()) headers["X-Flex-Key"] = key
        // A code is passed on only when the key is present and the code is exactly six digits. For
        // example, "04a123" is dropped.
        if (key.isNotEmpty() && code.length == 6 && code.all { it.isDigit() })
            headers["X-Flex-Code"] = code
        val (rc, body) = ServerPc.post("/b.php", j.toString(), "application/json", headers)
        if (rc == 0) error("No connection to the backup server.")
        if (rc == 429) error("Too many tries. Wait an hour.")
        if (rc !in 200..299) error("The backup server answered $rc.")
        // Throws if the body has no "code"; a reply that is not six digits fails the check that
        // follows.
        val got = JSONObject(body).getString("code")
        check(got.length == 6 && got.all { it.isDigit() }) { "The backup server answered an odd code." }
        return got
    }

    /** Fetches the backup stored under [code] and checks that it is a Flex Player backup. */
    fun download(code: String): JSONObject {
        // Rejects a malformed code before any request is made.
        check(code.length == 6 && code.all { it.isDigit() }) { "A backup code is 6 digits." }
        val (rc, body) = ServerPc.get("/b.php?code=$code")
        if (rc == 404) error("No backup with that code (codes last 30 days).")
        if (rc == 0) error("No connection to the backup server.")
        if (rc !in 200..299) error("The backup server answered $rc.")
        val doc = JSONObject(body)
        // A missing "app" yields an empty string, so the check fails.
        check(doc.optString("app") == "flexplayer") { "That isn't a Flex Player backup." }
        return doc
    }

    /** Apply a backup. Returns a summary line for the dialog. */
    fun apply(store: DesktopStore, prefs: Prefs, pid: Long, j: JSONObject): String {
        // Favorites, hidden and locked marks and history are restored only for ids found in these
        // maps, so entries for channels or groups the profile lacks are dropped. VOD favorites are
        // not checked against the maps.
        val local = store.channels(pid).associateBy { it.id }
        val groups = store.groups(pid).associateBy { it.id }
        // Counters for the summary: favorites, hidden (groups plus channels), locked (groups plus
        // channels) and history.
        var f = 0; var h = 0; var l = 0; var hist = 0

        // Only ids that exist locally are restored
        for (id in stringList(j, "fav")) if (local.containsKey(id)) {
            store.setFav(pid, id, true); f++
        }
        // "favAt" entries also set favorites by their "c" id, but they are not added to f.
        j.optJSONArray("favAt")?.let { a ->
            for (i in 0 until a.length()) {
                val d = a.optJSONObject(i) ?: continue
                if (local.containsKey(d.optString("c"))) store.setFav(pid, d.optString("c"), true)
            }
        }

        var vodFavs = 0
        j.optJSONArray("vfav")?.let { a ->
            for (i in 0 until a.length()) {
                val e = a.optJSONObject(i) ?: continue
                // Only kinds "m" and "s" with a non-empty id are stored.
                if (e.optString("k") == "m" || e.optString("k") == "s") {
                    if (e.optString("id").isNotEmpty()) {
                        store.setVodFav(pid, e.optString("k"), e.optString("id"), true)
                        vodFavs++
                    }
                }
            }
        }

        j.optJSONArray("grp")?.let { a ->
            for (i in 0 until a.length()) {
                val d = a.optJSONObject(i) ?: continue
                // Restores hidden groups that exist locally and have "h" true. The stored name is
                // the local one, not a name from the backup.
                val g = groups[d.optString("g")] ?: continue
                if (d.optBoolean("h")) { store.mark("hidden", pid, "g", g.id, g.name, true); h++ }
            }
        }
        for (id in stringList(j, "hidCh")) {
            val ch = local[id] ?: continue
            store.mark("hidden", pid, "c", ch.id, ch.name, true); h++
        }

        // Locked groups are stored as "l:<group id>"
        for (k in stringList(j, "locked")) {
            // For "l:news", lv is "l" and the group looked up is "news".
            val lv = k.substringBefore(':')
            val g = if (lv == "l") groups[k.substringAfter(':')] else null
            if (g != null) { store.mark("locked", pid, "g", g.id, g.name, true); l++ }
        }
        for (id in stringList(j, "lockedCh")) {
            val ch = local[id] ?: continue
            store.mark("locked", pid, "c", ch.id, ch.name, true); l++
        }

        // Only known option values are accepted
        j.optJSONObject("prefs")?.let { p ->
            if (p.has("clock24")) prefs.clock24 = p.optBoolean("clock24")
            if (p.has("hls")) prefs.hls = p.optBoolean("hls")
            if (p.has("bigBuffer")) prefs.bigBuffer = p.optBoolean("bigBuffer")
            if (p.has("cleanNames")) prefs.cleanNames = p.optBoolean("cleanNames")
            // A missing or unknown skip value gives -1 or a value outside Prefs.SKIPS, and the
            // current setting is kept.
            p.optInt("skipSecs", -1).let { if (it in Prefs.SKIPS) prefs.skipSecs = it }
            if (p.has("nameRemove")) prefs.nameRemove = p.optString("nameRemove")
            if (p.has("ua")) prefs.userAgent = p.optString("ua")
            // A missing key yields the default, which is not assigned unless it is one of the
            // language codes in Prefs.LANGS.
            p.optString("audioLang", "\u0000").takeIf { it in Prefs.LANGS.map { x -> x.first } }?.let { prefs.soundLang = it }
            p.optString("subLang", "\u0000").takeIf { it in Prefs.LANGS.map { x -> x.first } }?.let { prefs.subLang = it }
            p.optInt("chOrder", -1).let { if (it in Prefs.ORDERS) prefs.channelOrder = it }
            // guideShift is per-profile
            if (p.has("guideShift")) prefs.setGuideShift(pid, p.optInt("guideShift"))
        }

        // history: 7-day window, at<=now+1d, known channel, at most HIST_MAX entries
        val now = System.currentTimeMillis()
        j.optJSONObject("prog")?.optJSONArray("h")?.let { a ->
            for (i in 0 until minOf(a.length(), HIST_MAX)) {
                val d = a.optJSONObject(i) ?: continue
                val at = d.optLong("at")
                val ch = local[d.optString("c")] ?: continue
                // Accepts entries from seven days before now up to one day after now. Outside that
                // window they are skipped.
                if (at > now + 86_400_000L || at < now - 7 * 86_400_000L) continue
                store.addHist(pid, ch.id, d.optString("ch").take(120), d.optString("t").take(120),
                    d.optLong("s"), d.optLong("e"), at)
                hist++
            }
        }

        // Locks need a parental PIN; hint at it when none is set
        val pinNote = if (l > 0 && store.setting(0L, "pinHash", "").isEmpty())
            ". Set a parental PIN to lock those (the PIN isn't in backups)." else ""
        // The PIN hint appears only when at least one lock was restored and no "pinHash" is stored
        // in the settings under 0L.
        return "Restored: $f favorite channels, $vodFavs movie and series favorites, $h hidden, $l locked, $hist shows in History, settings$pinNote"
    }

    /** This device's backup key, minted once and kept in the settings. */
    fun key(store: DesktopStore): String {
        // Device-wide values such as the key and PIN hash are kept under profile 0L.
        var k = store.setting(0L, "backupKey", "")
        if (k.isEmpty()) {
            val bytes = ByteArray(16)
            SecureRandom().nextBytes(bytes)
            // 16 random bytes become 32 lowercase hex characters. The key is saved so later calls
            // return the same value.
            k = bytes.joinToString("") { "%02x".format(it) }
            store.setSetting(0L, "backupKey", k)
        }
        return k
    }

    // Strings of array k that are non-empty and at most 400 chars long
    private fun stringList(j: JSONObject, k: String): List<String> {
        // A missing or non-array key gives an empty list.
        val a = j.optJSONArray(k) ?: return emptyList()
        // Empty strings and strings longer than 400 characters are dropped.
        return (0 until a.length()).mapNotNull { i ->
            a.optString(i).let { if (it.isNotEmpty() && it.length <= 400) it else null }
        }
    }

}
