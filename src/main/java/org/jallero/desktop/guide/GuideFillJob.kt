package org.jallero.desktop.guide

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.jallero.desktop.data.AppDirs
import org.jallero.desktop.data.DesktopStore
import org.jallero.player.catalog.FastGuide
import org.jallero.player.catalog.Http
import org.jallero.player.catalog.Prog
import org.jallero.player.catalog.Provider
import org.jallero.player.catalog.PublicGuide

/**
 * Fills the guide for channels that have no guide of their own, from public guide files
 * downloaded per country (plus the free streaming guides). Channels that already have a real
 * guide are skipped. Files no playlist uses any more are removed by [cleanUp].
 */
class GuideFillJob(
    private val store: DesktopStore,
    dirOverride: File? = null,
    /** Download override; null = real HTTP. */
    private val net: ((String) -> InputStream?)? = null,
    /** Where the device is, as its country code. */
    private val device: () -> String? = { PublicGuide.deviceCountry() },
) {
    /** Guide files: AppDirs.data/pubguide unless overridden. */
    val dir: File = (dirOverride ?: File(AppDirs.data, "pubguide")).also { it.mkdirs() }
    // Counts download attempts of guide files and of the streaming list. It goes up before each
    // transfer starts, so failed downloads are counted too.
    @Volatile
    var downloads = 0
        private set
    private val lock = Any()  // only one pass at a time
    /** When the current pass must stop downloading; Long.MAX_VALUE outside a pass. */
    @Volatile
    private var runEnds = Long.MAX_VALUE

    // RETRY_MS is 7,200,000 ms (two hours). One file's download may take up to ten minutes. A
    // whole pass may spend up to twenty minutes on downloads.
    companion object {
        /** First wait before trying again after a failed download; it doubles up to a day. */
        const val RETRY_MS = 2 * 60 * 60_000L
        /** Read timeout for downloads. */
        const val READ_TIMEOUT_MS = 45_000
        /** The longest one file's download may take, even while data keeps arriving. */
        const val DEADLINE_MS = 10 * 60_000L
        /** The longest one pass spends on downloads in all. */
        const val RUN_DEADLINE_MS = 20 * 60_000L
        /** Shown when the pass ran out of time. */
        private const val TOO_LONG =
            "the update took too long (slow connection) · the guides kept on the computer are used"
        /** Stored as the error when every channel has its own guide (nothing to fill). */
        private const val ALL_HAVE = "all"
    }

    // A file's name starts with its code and then a dot. cleanUp relies on this when it takes the
    // text before the first dot as the code.
    private fun file(code: String) = File(dir, "$code.xml.gz")
    private fun listFile(code: String) = File(dir, "$code.ch.tsv")

    // The override is used unless it is absent or returns null. In either case the real HTTP
    // stream is opened, or an IOException is thrown when the test property is set.
    private fun open(url: String): InputStream = net?.invoke(url) ?: run {
        if (System.getProperty("flex.tests") == "1") throw IOException("no internet in tests")
        Http.stream(url, READ_TIMEOUT_MS)
    }

    // ─── settings (per playlist) ───

    fun on(pid: Long) = store.starOn(pid)
    // Turning the fill off also clears the stored filled data for the playlist. Turning it on only
    // flips the setting.
    fun setOn(pid: Long, v: Boolean) {
        store.setSetting(pid, "starOn", if (v) "1" else "0")
        if (!v) store.clearStar(pid)
    }

    /** The countries the user picks by hand (empty = pick automatically). */
    fun chosenCodes(pid: Long): List<String> =
        store.setting(pid, "starCodes").split(',').map { it.trim() }
            .filter { it in PublicGuide.FILES }

    // Unknown codes are dropped. An empty result is stored as null, which makes chosenCodes return
    // an empty list, so countries are picked automatically again.
    fun setChosenCodes(pid: Long, codes: List<String>) {
        val s = codes.filter { it in PublicGuide.FILES }.joinToString(",")
        store.setSetting(pid, "starCodes", s.ifEmpty { null })
    }

    /** Per-channel picks; invalid ones are dropped when read. */
    fun picks(pid: Long): Map<String, String> = runCatching {
        // Any parse or type error makes the whole map empty rather than failing the caller.
        val j = org.json.JSONObject(store.setting(pid, "starPicks", "{}"))
        j.keys().asSequence().associateWith { j.getString(it) }.filterValues { PublicGuide.validPick(it) }
    }.getOrDefault(emptyMap())

    // An empty value removes the channel's pick. A non-empty value that isn't valid leaves the map
    // unchanged, but the map is still rewritten and the next check still re-runs.
    fun setPick(pid: Long, chid: String, v: String) {
        val m = picks(pid).toMutableMap()
        when {
            v.isEmpty() -> m.remove(chid)
            PublicGuide.validPick(v) -> m[chid] = v
        }
        store.setSetting(pid, "starPicks", org.json.JSONObject(m as Map<*, *>).toString())
        store.setSetting(pid, "starAt", null)   // re-run on the next check
    }

    // ─── per-country failure (own backoff) ───

    private fun fail(code: String): Pair<Long, Int> {
        // Kept globally (playlist 0), not per playlist
        val f = store.setting(0L, "starFail_$code").split(',')
        // The stored value is "time,count". A missing or malformed part counts as 0, so a fresh
        // code has no failures.
        return (f.getOrNull(0)?.toLongOrNull() ?: 0L) to (f.getOrNull(1)?.toIntOrNull() ?: 0)
    }

    // A count of zero or less removes the setting, which is how a successful download resets the
    // backoff.
    private fun setFail(code: String, at: Long, n: Int) =
        store.setSetting(0L, "starFail_$code", if (n <= 0) null else "$at,$n")

    /** When this file may be tried again; 0 = now. Waits 2 hours after the first failure,
     *  then 4 hours, and so on up to one day. */
    fun nextTry(code: String): Long {
        // The shift is capped at 4, so the wait goes 2, 4, 8, 16 hours and then hits the one-day
        // cap. For example, n=5 gives 2h shl 4 = 32h, which becomes 24h.
        val (at, n) = fail(code)
        return if (n <= 0) 0 else at + minOf(RETRY_MS shl (n - 1).coerceAtMost(4), 24 * 3_600_000L)
    }

    // ─── status for the settings panel ───

    data class Info(val n: Int = 0, val codes: String = "", val at: Long = 0,
        val err: String = "", val auto: List<String> = emptyList(),
        val total: Int = 0, val none: Int = 0,
        val unclear: Int = 0, val fast: List<String> = emptyList())

    // Missing keys give zeros and empty strings. Splitting an empty string gives one empty item,
    // which the filter removes. Any parse failure gives a default Info.
    fun info(pid: Long): Info = runCatching {
        val j = org.json.JSONObject(store.setting(pid, "starInfo", "{}"))
        Info(j.optInt("n"), j.optString("codes"), j.optLong("at"), j.optString("err"),
            j.optString("auto").split(',').filter { it in PublicGuide.FILES },
            j.optInt("total"), j.optInt("none"), j.optInt("unclear"),
            j.optString("fast").split(',').filter { FastGuide.isFast(it) })
    }.getOrDefault(Info())

    private fun save(pid: Long, i: Info) =
        store.setSetting(pid, "starInfo", org.json.JSONObject()
            .put("n", i.n).put("codes", i.codes).put("at", i.at).put("err", i.err)
            .put("auto", i.auto.joinToString(",")).put("total", i.total).put("none", i.none)
            .put("unclear", i.unclear).put("fast", i.fast.joinToString(",")).toString())

    /** One line for the settings row. Says how many channels were filled, from which guides,
     *  and how it is going (download failed, off, not loaded yet). */
    fun statusLine(pid: Long): String {
        // The checks run in order. Off comes first, then never run with no error, then the "all"
        // marker. Then comes the case where the last run had no time, or filled nothing and has an
        // error: only the error is shown. Otherwise a summary is built.
        fun hm(t: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(t))
        if (!on(pid)) return "Flex guide: off · channels without a guide stay empty"
        val i = info(pid)
        return when {
            i.at == 0L && i.err.isEmpty() -> "Flex guide: not loaded yet · it loads after the TV guide"
            i.err == ALL_HAVE -> "Flex guide: not needed · every channel has its own guide"
            i.at == 0L || (i.n == 0 && i.err.isNotEmpty()) -> "Flex guide: ${i.err}"
            else -> "Flex guide: ${i.n} channel${if (i.n == 1) "" else "s"} filled from " +
                "${i.codes.ifEmpty { "—" }}" +
                (if (i.fast.isNotEmpty()) " + free streaming guides" else "") +
                " · updated ${hm(i.at)}" +
                (if (i.unclear > 0) " · ${i.unclear} unclear, choose by hand" else "") +
                (if (i.err.isNotEmpty()) " · ${i.err}" else "")
        }
    }

    // ─── the job ───

    /** Whether to fill now: once a day from the last run. After a failed download the run
     *  waits until one of its files may be tried again. */
    fun due(p: Provider, now: Long = System.currentTimeMillis()): Boolean {
        // A run newer than one day is skipped. The exception is when starAt reads empty, which
        // setPick causes by clearing it.
        if (!on(p.id)) return false
        val i = info(p.id)
        if (i.at > 0 && now - i.at < 86_400_000L && store.setting(p.id, "starAt") != "") return false
        // This state comes from a run that stored a zero time with an error and never filled
        // anything. The run is due as soon as any one of its codes has passed its backoff.
        if (i.at == 0L && i.err.isNotEmpty() && i.err != ALL_HAVE) {
            // The last run failed at the download step: wait out the files' retry delay
            val codes = codes(p.id, i.auto).ifEmpty { listOf("US2") }
            return codes.any { now >= nextTry(it) }
        }
        return true
    }

    /** The countries that fill the guide: the ones the user picks, else the ones found in the
     *  playlist, plus those of the per-channel picks. Capped. */
    fun codes(pid: Long, auto: List<String>): List<String> =
        (chosenCodes(pid).ifEmpty { auto }).take(6)
            .plus(picks(pid).values.filter { it != "-" }.map { it.substringBefore('|') }
                .filter { it in PublicGuide.FILES })
            .distinct().take(8)

    /** Channels worth filling: all but those in the playlist's own guide blocks; each carries
     *  its playlist group name. */
    fun targets(pid: Long): List<PublicGuide.Target> {
        // Channels listed in the playlist's own guide blocks are left out. Every other channel
        // becomes a target, carrying its group's name or an empty one.
        val own = store.starBlockIds(pid)
        val gname = store.groups(pid).associate { it.id to it.name }
        return store.channels(pid).filter { it.id !in own }.map { PublicGuide.Target.of(it, gname[it.group].orEmpty()) }
    }

    /** The guide files found in the playlist, judged from the targets (or the whole playlist
     *  if none of them is found), the device country and the whole playlist. */
    fun autoCodes(pid: Long, targets: List<PublicGuide.Target>): List<String> {
        val gname = store.groups(pid).associate { it.id to it.name }
        val ids = targets.map { it.id }.toHashSet()
        val all = store.channels(pid)
        // Only the target channels are used for detection unless none of them is in the playlist,
        // in which case every channel is used.
        val t = all.filter { it.id in ids }.ifEmpty { all }
            .map { Triple(it.name, gname[it.group].orEmpty(), it.epg) }
        // A failing country lookup counts as no device country instead of stopping detection.
        val dev = runCatching { device() }.getOrNull()
        val whole = all.map { Triple(it.name, gname[it.group].orEmpty(), it.epg) }
        return PublicGuide.autoCodes(t, dev, whole)
    }

    // The message completes the sentence "the guide site sent …" that ensure shows, so it reads as
    // a fragment.
    private class BadGuide(m: String) : IOException(m)

    /** Download one country's guide unless a fresh enough copy exists. Returns the file to use
     *  plus an error line. `again` = skip the wait after a failed download. */
    fun ensure(code: String, now: Long, again: Boolean = false): Pair<File?, String> {
        val f = file(code)
        /**
         * A missing file gets the largest age, so neither freshness check below can pass.
         */
        val age = if (f.exists()) now - f.lastModified() else Long.MAX_VALUE
        /**
         * A copy under one day old is used without any network use or backoff check.
         */
        if (age < 86_400_000L) return f to ""
        // An older copy is still used for up to four days
        val usable = if (age < 4 * 86_400_000L) f else null
        /**
         * The backoff check comes before the run deadline check. runEnds is Long.MAX_VALUE outside
         * run(), so the deadline only applies during a pass.
         */
        if (!again && now < nextTry(code)) return usable to "waiting to try again"
        if (System.currentTimeMillis() > runEnds) return usable to TOO_LONG
        val tmp = File(dir, "$code.part")
        return try {
            // Both the per-file ten-minute deadline and the pass deadline are checked after every
            // buffer read. A slow but steady stream is therefore still cut off.
            downloads++
            val t0 = System.currentTimeMillis()
            (if (FastGuide.isFast(code)) FastGuide.url(code) else PublicGuide.url(code)).let { u ->
                open(u).use { input ->
                    tmp.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        var total = 0L   // cap: a source serving an endless body can't fill the disk
                        while (true) {
                            val r = input.read(buf); if (r < 0) break
                            total += r
                            // 200 shl 20 is 209,715,200 bytes.
                            if (total > 200L shl 20) throw IOException("too big")
                            if (System.currentTimeMillis() - t0 > DEADLINE_MS ||
                                System.currentTimeMillis() > runEnds
                            ) throw IOException("too slow")
                            out.write(buf, 0, r)
                        }
                    }
                }
            }
            checkGuide(tmp)   // an error page or a cut-off file must not replace the old copy
            if (f.exists()) f.delete()
            if (!tmp.renameTo(f)) throw IOException("can't save")
            // The file time is set to the caller's now, so the age computed on the next call uses
            // the same clock that the caller passes in.
            f.setLastModified(now)
            setFail(code, 0, 0)
            f to ""
        } catch (e: Exception) {
            tmp.delete()
            // Each failure adds one to the count, which pushes nextTry further out. The partial
            // file is removed, and any older copy stays untouched.
            setFail(code, now, fail(code).second + 1)
            usable to (if (e is BadGuide) "the guide site sent ${e.message}" else "couldn't download it (no internet, or the guide site is down)")
        }
    }

    /** Throws [BadGuide] unless the file is XML (plain or gzipped) that can be read to the end
     *  and has at least one channel. */
    internal fun checkGuide(f: File) {
        // A single read may return fewer than 64 bytes. Only those bytes are kept, and an empty
        // file gives an empty head.
        val head = f.inputStream().use {
            val b = ByteArray(64)
            val n = it.read(b)
            if (n <= 0) ByteArray(0) else b.copyOf(n)
        }
        // gzip magic bytes 1f 8b
        val gz = head.size >= 2 && head[0] == 0x1f.toByte() && head[1] == 0x8b.toByte()
        if (!gz) {
            // A leading byte order mark and whitespace are removed before the check, so a plain
            // file passes only if it starts with an XML declaration or a tv element.
            val t = String(head, Charsets.UTF_8).removePrefix("\uFEFF").trimStart()
            if (!t.startsWith("<?xml") && !t.startsWith("<tv")) throw BadGuide("something that isn't a guide")
        }
        val pat = "<channel".toByteArray(Charsets.UTF_8)
        var hit = 0
        var channels = 0
        // A gzipped file is only checked by decompressing it. Its text start is never tested, only
        // the presence of "<channel" and that it decompresses to the end.
        try {
            (if (gz) GZIPInputStream(f.inputStream().buffered(64 * 1024), 64 * 1024)
            else f.inputStream().buffered(64 * 1024)).use { s ->
                val buf = ByteArray(64 * 1024)
                // Read to the end even after a channel was found, so a cut-off file fails
                while (true) {
                    val r = s.read(buf)
                    if (r < 0) break
                    // After the first match, scanning stops, but reading goes on. That way a
                    // truncated gzip stream still raises an IOException.
                    if (channels == 0) {
                        for (i in 0 until r) {
                            val b = buf[i]
                            // This is a streaming match whose state carries across buffers, so a
                            // tag split between two reads is still found. On a mismatch, it
                            // restarts at 1 if the byte is '<'. In "<<channel" the second '<'
                            // resets hit to 1, and the match then completes.
                            hit = if (b == pat[hit]) hit + 1 else if (b == pat[0]) 1 else 0
                            if (hit == pat.size) {
                                channels++
                                break
                            }
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // Any read or decompression error, including an early end of the gzip stream, is
            // reported as a cut-off file.
            throw BadGuide("a broken file (cut off)")
        }
        if (channels == 0) throw BadGuide("a guide without channels")
    }

    // ─── free streaming guides ───

    private fun mapFile() = File(dir, "${FastGuide.MAP_CODE}.tsv.gz")

    /** Download the free streaming guides' list (kept filtered and gzipped) unless a fresh
     *  enough copy exists. */
    private fun ensureMap(now: Long, again: Boolean): Pair<File?, String> {
        val f = mapFile()
        // This code names the failure setting, the temporary file, and the kept list file. cleanUp
        // always keeps it.
        val code = FastGuide.MAP_CODE
        val age = if (f.exists()) now - f.lastModified() else Long.MAX_VALUE
        if (age < 86_400_000L) return f to ""
        val stale = if (age < 4 * 86_400_000L) f else null
        // This shares the backoff rules of ensure but has no pass deadline check. The list is
        // stored already filtered and gzipped through FastGuide.filterMap.
        if (!again && now < nextTry(code)) return stale to "waiting to try again"
        val tmp = File(dir, "$code.part")
        return try {
            downloads++
            open(FastGuide.MAP_URL).use { input ->
                GZIPOutputStream(tmp.outputStream(), 64 * 1024).bufferedWriter(Charsets.UTF_8).use { out ->
                    FastGuide.filterMap(input, out)
                }
            }
            if (f.exists()) f.delete()
            if (!tmp.renameTo(f)) throw IOException("can't save")
            f.setLastModified(now)
            setFail(code, 0, 0)
            f to ""
        } catch (e: Exception) {
            tmp.delete()
            setFail(code, now, fail(code).second + 1)
            stale to "the free streaming guides' list couldn't be downloaded"
        }
    }

    private class Fast {
        /**
         * chosen maps channel id to guide id. progs holds the programmes to store. blocked holds
         * channel ids kept out of name matching. read holds files read fully. used holds every
         * file the plans asked for.
         */
        val chosen = LinkedHashMap<String, String>()
        val progs = ArrayList<Prog>()
        val blocked = HashSet<String>()
        val read = ArrayList<String>()
        val used = ArrayList<String>()
    }

    /** The free streaming guides for these targets: which guide each channel gets, the
     *  programmes for them, and which channels stay blocked. */
    private fun fastFill(
        targets: List<PublicGuide.Target>, countries: Set<String>, now: Long,
        again: Boolean,
    ): Fast {
        val out = Fast()
        // Only targets that one of the three FastGuide lookups recognises take part. With none,
        // the empty result skips the list download entirely.
        val cand = targets.filter {
            FastGuide.plutoId(it.url) != null || FastGuide.listId(it.tvgId) != null ||
                FastGuide.serviceOf(it.url) != null
        }
        if (cand.isEmpty()) return out
        val wanted = FastGuide.wanted(cand)
        // The list is only fetched when some candidate needs it.
        val map = if (wanted.isEmpty()) emptyMap() else {
            val mf = ensureMap(now, again).first
            if (mf == null) emptyMap() else {
                try {
                    GZIPInputStream(mf.inputStream(), 64 * 1024)
                        .use { FastGuide.readMap(it, wanted) }
                } catch (e: Exception) {
                    // An unreadable list is deleted, so its age is treated as missing next time
                    // and it is downloaded again.
                    mf.delete(); emptyMap()
                }
            }
        }
        val plans = FastGuide.plan(cand, map, countries)
        val shows = HashMap<FastGuide.Cand, ArrayList<Prog>>()
        val carried = HashSet<FastGuide.Cand>()
        for (c in FastGuide.files(plans)) {
            out.used.add(c)
            // A file that can't be had adds nothing to read. Every plan using it is therefore left
            // unchosen below.
            val f = ensure(c, now, again).first ?: continue
            try {
                f.inputStream().use { FastGuide.readFile(c, it, plans, now, shows, carried) }
                out.read.add(c)
            } catch (e: Exception) {
                // An unreadable file: drop it and everything read from it
                f.delete()
                // Results read from a failed file are removed by their code, so a half-read file
                // contributes nothing.
                shows.keys.removeAll { it.code == c }
                carried.removeAll { it.code == c }
            }
        }
        val sent = HashSet<FastGuide.Cand>()
        for ((chid, plan) in plans) {
            // Choose only once every file the plan uses was read
            val c = if (plan.use.isNotEmpty() && plan.use.all { it.code in out.read }) {
                FastGuide.choose(plan, shows)
            } else null
            if (c == null) {
                // A channel whose plan asks for blocking, but gets no guide, is still kept out of
                // name matching.
                if (plan.block) out.blocked.add(chid)
                continue
            }
            out.chosen[chid] = PublicGuide.gid(c.code, c.id)
            // When several channels share one guide, its programmes are added only once, each
            // tagged with that guide's id.
            if (sent.add(c)) {
                for (pg in shows[c].orEmpty()) out.progs.add(pg.copy(gid = PublicGuide.gid(c.code, c.id)))
            }
        }
        return out
    }

    /** The channels listed in these countries' files: (code, channel id, name). */
    fun channelList(codes: Collection<String>): List<Triple<String, String, String>> =
        codes.flatMap { code ->
            val f = listFile(code)
            // A missing or unreadable list gives no entries for that code. Lines with fewer than
            // two tab-separated fields are skipped.
            if (!f.exists()) emptyList()
            else runCatching {
                f.readLines().mapNotNull { l ->
                    l.split('\t').takeIf { it.size >= 2 }?.let { Triple(code, it[0], it[1]) }
                }
            }.getOrDefault(emptyList())
        }

    /** The countries whose channel list is on disk. */
    fun listed(): List<String> = PublicGuide.FILES.keys.filter { listFile(it).exists() }

    /** One fill pass for this playlist; returns a short result line. */
    fun run(p: Provider, now: Long = System.currentTimeMillis(), again: Boolean = false): String =
        synchronized(lock) {
            // runEnds is set inside the lock, so the twenty-minute budget is measured from when
            // this pass actually starts. It is reset afterwards even on failure.
            runEnds = System.currentTimeMillis() + RUN_DEADLINE_MS
            try {
                runInner(p, now, again)
            } finally {
                runEnds = Long.MAX_VALUE
            }
        }

    private fun runInner(p: Provider, now: Long, again: Boolean): String {
        val pid = p.id
        if (!on(pid)) {
            store.clearStar(pid)
            return "Flex guide off"
        }
        val targets = targets(pid)
        val auto = autoCodes(pid, targets)
        // The run time is recorded before any early return, so due() treats this pass as having
        // run.
        store.setSetting(pid, "starAt", now.toString())
        if (targets.isEmpty()) {
            store.clearStar(pid)
            save(pid, Info(0, "", now, ALL_HAVE, auto))
            return "Every channel has its own guide"
        }
        val codes = codes(pid, auto)
        if (codes.isEmpty()) {
            // A zero time with an error makes due() retry once a code's backoff ends.
            save(pid, Info(0, "", 0L, "no country found in your playlist · choose countries in Guide settings", auto))
            return "No country chosen"
        }
        val picks = picks(pid)
        val fast = try {
            // Channels with hand picks are excluded so the pick decides their guide. Any failure
            // in the streaming fill leaves an empty result instead of stopping the pass.
            fastFill(targets.filter { it.id !in picks }, codes.mapNotNull { PublicGuide.country(it) }.toSet(), now, again)
        } catch (e: Exception) {
            Fast()
        }
        val files = LinkedHashMap<String, File>()
        val errs = LinkedHashMap<String, String>()
        for (c in codes) {
            val (f, why) = ensure(c, now, again)
            if (f != null) files[c] = f
            if (why.isNotEmpty()) errs[c] = why
        }
        // With nothing to fill from, the previous status is kept with only the error replaced. The
        // next try time is the earliest backoff among the codes, shown only if it is still in the
        // future.
        if (files.isEmpty() && fast.chosen.isEmpty()) {
            val why = errs.values.firstOrNull() ?: "couldn't download it"
            val old = info(pid)
            val next = codes.minOf { nextTry(it) }.takeIf { it > now }
            val nextText = next?.let {
                " · next try at " + SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(it))
            } ?: ""
            save(pid, old.copy(err = why + nextText, auto = auto))
            return "Flex guide: $why"
        }
        // Channels that already got a streaming guide, or that are blocked, are not matched by
        // name.
        val nameTargets = targets.filter { it.id !in fast.chosen && it.id !in fast.blocked }
        val state = PublicGuide.FillState(PublicGuide.country(codes.first()))
        val sink = store.starSink(pid)
        sink.begin()
        val batch = ArrayList<Prog>(2000)
        val read = HashSet<String>()
        try {
            for ((code, f) in files) {
                // Snapshot, so a file that fails half way leaves no trace
                val chosen0 = LinkedHashMap(state.chosen)
                val unclear0 = LinkedHashSet(state.unclear)
                val loose0 = HashSet(state.loose)
                val votes0 = HashSet(state.votes)
                try {
                    f.inputStream().use { input ->
                        PublicGuide.readFile(code, input, nameTargets, picks, state, now,
                            { pg ->
                                batch.add(pg)
                                // The batch is copied before it is handed over, because it is
                                // cleared and reused right after.
                                if (batch.size >= 2000) {
                                    sink.add(ArrayList(batch))
                                    batch.clear()
                                }
                            },
                            { chans ->
                                // The file's channel list: id, first name
                                runCatching {
                                    listFile(code).bufferedWriter(Charsets.UTF_8).use { w ->
                                        for ((id, names) in chans) {
                                            val n = names.firstOrNull() ?: id
                                            // An id holding a tab or newline would break the
                                            // tab-separated line, so that channel is skipped. In
                                            // names, those characters become spaces.
                                            if ('\t' !in id && '\n' !in id) {
                                                w.append(id).append('\t')
                                                    .append(n.replace('\t', ' ').replace('\n', ' ')).append('\n')
                                            }
                                        }
                                    }
                                }
                            },
                            runCatching { device() }.getOrNull())
                    }
                    // A code counts as read only after its whole file went through without an
                    // exception.
                    read.add(code)
                } catch (e: Exception) {
                    errs[code] = "the ${PublicGuide.label(code)} file couldn't be read"
                    f.delete()
                    state.chosen.clear()
                    state.chosen.putAll(chosen0)
                    state.unclear.clear()
                    state.unclear.addAll(unclear0)
                    state.loose.clear()
                    state.loose.addAll(loose0)
                    state.votes.clear()
                    state.votes.addAll(votes0)
                    // Programmes from the failed file are removed in two places: those still in
                    // the batch here, and those already handed over through dropCode. The file is
                    // deleted so the next pass downloads it again.
                    batch.removeAll { PublicGuide.codeOf(it.gid) == code }
                    sink.dropCode(code)
                }
            }
            if (batch.isNotEmpty()) sink.add(batch)
            if (fast.progs.isNotEmpty()) sink.add(fast.progs)
            // Streaming choices are merged after name matching. Their channels were left out of
            // nameTargets.
            state.chosen.putAll(fast.chosen)
            // Files that weren't read this time keep their old programmes
            val keep = (codes + fast.used).filter { it !in read && it !in fast.read }.toSet()
            // Channels with votes that didn't end up chosen are reported as unclear alongside the
            // ones the state already marks unclear.
            val unclear = state.unclear + state.votes.filter { it !in state.chosen }
            val n = sink.finish(true, state.chosen, keep, unclear.toSet(), fast.blocked)
            // The setting is checked again after finish, because it may have been turned off while
            // the pass ran.
            if (!on(pid)) {
                store.clearStar(pid)
                save(pid, Info(auto = auto))
                return "Flex guide off"
            }
            val now2 = store.starMap(pid)
            // Codes from the stored channel map are included, so kept older programmes also count
            // toward the listed countries and streaming guides.
            val got = (read + now2.values.map { PublicGuide.codeOf(it) }).distinct()
            // Errors are shown only for codes that weren't read in the end.
            val errText = errs.entries.filter { it.key !in read }
                .joinToString("; ") { "${PublicGuide.label(it.key)}: ${it.value}" }
            val fastUsed = (fast.read + now2.values.map { PublicGuide.codeOf(it) }.filter { FastGuide.isFast(it) })
                .distinct()
            // none is the number of targets left unfilled, for example 120 targets with 95 filled
            // gives 25.
            save(pid, Info(n, PublicGuide.countries(got), now, errText, auto, targets.size, targets.size - n,
                unclear.count { it !in now2 }, fastUsed))
            cleanUp()
            return "Flex guide: $n channels filled"
        } catch (e: Exception) {
            // The sink is finished with false. Failures there, and in saving the error, are
            // ignored, so the result line is still returned.
            runCatching { sink.finish(false) }
            runCatching {
                save(pid, info(pid).copy(err = "couldn't be saved (${e.javaClass.simpleName})", auto = auto))
            }
            return "Flex guide couldn't be saved"
        }
    }

    /** Deletes the files no playlist uses any more, and leftover partial downloads. */
    fun cleanUp() {
        // The codes every playlist would use, plus the streaming guides it last used, are kept.
        // The streaming list is always kept.
        val used = store.providers().flatMap {
            val i = info(it.id)
            codes(it.id, i.auto) + i.fast
        }.toSet() + FastGuide.MAP_CODE
        dir.listFiles()?.forEach { f ->
            val code = f.name.substringBefore('.')
            if (code !in used || f.name.endsWith(".part")) f.delete()
        }
    }
}
