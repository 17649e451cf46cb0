/*
 * Turns storage failures during a save into plain messages. isStorageError decides whether an
 * exception is an SQLite storage failure. isDiskFull adds a free-space check through lowSpace and
 * the replaceable diskSpace probe, and storageMessage picks the whole-list or part-save text from
 * those answers. stableId is a separate helper that gives a fixed hex hash of text. Sync downloads
 * a provider's live groups and channels (and an Xtream line's movies and series) into the sinks.
 */
package org.jallero.player.catalog

import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteFullException
import android.os.Environment
import android.os.StatFs
import java.io.BufferedReader
import org.jallero.player.LoginTry

// Shown when the server refuses the login.
const val NOT_ACCEPTED_404 = "The server didn't accept this username and password, or the line isn't active. Check them with your provider."
private const val OTHER = "x:other"
const val DEVICE_FULL = "This device is almost full, so the new list couldn't be saved. Free up some space, then try again. Your saved list was kept."
const val STORAGE_ERROR = "This device's storage couldn't be written to. Your saved list was kept."

// Free/total bytes of the data partition, or (-1, -1) when unknown. Replaceable.
@Volatile
var diskSpace: () -> Pair<Long, Long> = {
    runCatching {
        // Queries the data partition on every call, and any exception returns (-1, -1).
        val stat = StatFs(Environment.getDataDirectory().path)
        stat.availableBytes to stat.totalBytes
    }.getOrDefault(-1L to -1L)
}

/** Part-save message: names what was updated and which list couldn't be saved. */
fun savedPartMessage(saved: String, failed: String, full: Boolean): String {
    val head = if (full)
        "This device is almost full, so the $failed list couldn't be saved (the $saved were updated). Free up some space, then try again."
    else
        "This device's storage couldn't be written to, so the $failed list couldn't be saved (the $saved were updated)."
    return "$head Your saved $failed list was kept."
}

fun deviceFullAfter(saved: String, failed: String) = savedPartMessage(saved, failed, true)

// True when there's meaningfully little room left: under ~50 MB or under 2 % of the partition.
fun lowSpace(): Boolean {
    val (free, total) = diskSpace()
    if (free < 0L) return false // unknown, don't guess
    // 50 shl 20 is 52,428,800 bytes, and free * 50 < total means under 2 %, so a 64 GB partition
    // counts as low below about 1.28 GB free.
    return free < (50 shl 20) || (total > 0 && free * 50 < total)
}

// SQLiteFullException always counts as disk-full; any other storage error only
// when there's actually little room left.
fun isDiskFull(e: Throwable) =
    e is SQLiteFullException || (isStorageError(e) && lowSpace())

// SQLite storage failures: disk full, an I/O error, or an SQLite error whose message names a full disk.
fun isStorageError(e: Throwable): Boolean {
    // SQLiteFullException and SQLiteDiskIOException match at once; the message checks run only for
    // other SQLiteExceptions, and non-SQLite errors never match.
    if (e is SQLiteFullException || e is SQLiteDiskIOException) return true
    if (e is SQLiteException) {
        if (e.message?.contains("full", ignoreCase = true) == true) return true
        if (e.message?.contains("ENOSPC") == true) return true
        if (e.message?.contains("No space left") == true) return true
    }
    return false
}

/** A storage write failure explained plainly, or null for an ordinary error.
 *  [saved]/[failed] name the part-save pair for the part-save variant. */
fun storageMessage(e: Throwable, saved: String? = null, failed: String? = null): String? =
    if (!isStorageError(e)) null
    else if (saved != null && failed != null) savedPartMessage(saved, failed, isDiskFull(e))
    else if (isDiskFull(e)) DEVICE_FULL
    else STORAGE_ERROR

/** 64-bit FNV-1a hash of the text, as unsigned hex. */
fun stableId(text: String): String {
    var h = -0x340d631b7bdddcdbL
    // Each UTF-16 char is mixed in whole, so non-ASCII text is hashed per char, not per UTF-8
    // byte; Long multiplication wraps on overflow.
    for (ch in text) { h = h xor ch.code.toLong(); h *= 0x100000001b3L }
    // toHexString prints the bits as unsigned with no leading zeros, so an id can be shorter than
    // 16 digits.
    return java.lang.Long.toHexString(h)
}

/**
 * Downloads one provider's channel list into a [Sink]: an Xtream line (login facts, live groups
 * and channels, then movies and series through [VodSync]), an M3U playlist, or a MAG portal.
 * [onStatus] gets each progress line. A failure raises [SyncError] with words for the viewer.
 */
class Sync(
    private val onStatus: (String) -> Unit = {},
    private val net: Net = Http,
) {
    /** What a run saved, and what the caller keeps with the provider. */
    data class Result(val live: Int, val groups: Int, val tz: String = "", val epgUrl: String? = null)

    /** One Xtream login check through [fetch], read into what LoginTry classifies. */
    fun loginAnswer(base: Source.Xtream, fetch: (String) -> String): LoginTry.Answer = try {
        val text = fetch(Xtream.apiUrl(base))
        LoginTry.Answer(Xtream.parseLogin(text), refusedWords = Xtream.refusedWords(text))
    } catch (e: Exception) {
        LoginTry.Answer(Login(false, e.message ?: NOT_ACCEPTED_404), cause = e)
    }

    fun run(src: Source, sink: Sink, vodSink: VodSink): Result = when (src) {
        is Source.Xtream -> xtream(src, sink, vodSink)
        is Source.M3u -> m3u(src, sink)
        is Source.Portal -> portal(src, sink)
    }

    /** Reads one download; an answer of 401 to 404 is a refused line. */
    private fun <T> read(url: String, f: (BufferedReader) -> T): T = try {
        net.open(url, TIMEOUT).use(f)
    } catch (e: HttpStatus) {
        if (e.code in 401..404) throw SyncError(NOT_ACCEPTED_404)
        throw e
    }

    private fun text(url: String): String = read(url) { it.readText() }

    private fun xtream(src: Source.Xtream, sink: Sink, vodSink: VodSink): Result {
        onStatus("Checking your login…")
        val answer = text(Xtream.apiUrl(src))
        val login = Xtream.parseLogin(answer)
        if (!login.ok) throw SyncError(Xtream.refusedWords(answer) ?: login.message)
        sink.line(LineFacts.of(login))
        onStatus("Downloading channels…")
        val groups = Xtream.parseGroups(Xtream.asArray(text(Xtream.apiUrl(src, "get_live_categories")), "Live groups"))
        val live = read(Xtream.apiUrl(src, "get_live_streams")) { Xtream.parseLive(it) }
        save(sink, groups, live)
        VodSync(net, onStatus).run(src, vodSink)
        return Result(live.size, groups.size, login.tz)
    }

    private fun m3u(src: Source.M3u, sink: Sink): Result {
        onStatus("Downloading the playlist…")
        val groups = LinkedHashMap<String, Group>()
        val live = ArrayList<Channel>()
        val seen = HashSet<String>()
        val epg = read(src.url) { r ->
            M3u.parse(r) { e ->
                if (e.kind != "live") return@parse
                val g = groups.getOrPut(e.group) { Group(stableId(e.group), e.group, groups.size) }
                val id = stableId(e.url)
                if (seen.add(id)) live += Channel(id, e.name, g.id, live.size, icon = e.logo, epg = e.tvgId,
                    archiveDays = e.catchupDays, url = e.url, catchup = e.catchup)
            }
        }
        if (live.isEmpty()) throw SyncError("This playlist has no live channels. Check the link with your provider.")
        save(sink, groups.values.toList(), live)
        return Result(live.size, groups.size, epgUrl = epg?.takeIf { it.isNotBlank() })
    }

    private fun portal(src: Source.Portal, sink: Sink): Result {
        onStatus("Checking the portal…")
        val st = Stalker(src)
        val login = st.login()
        if (!login.ok) throw SyncError(login.message)
        sink.line(LineFacts.of(login))
        onStatus("Downloading channels…")
        val groups = st.groups()
        val live = st.channels(progress = onStatus)
        save(sink, groups, live)
        return Result(live.size, groups.size)
    }

    /** Replaces the stored live list; a storage failure is told plainly. */
    private fun save(sink: Sink, groups: List<Group>, live: List<Channel>) {
        if (!sink.stillThere()) throw PlaylistGone()
        try {
            sink.replaceLive(groups, live)
        } catch (e: Exception) {
            throw storageMessage(e)?.let { SyncError(it) } ?: e
        }
    }

    private companion object {
        const val TIMEOUT = 60_000
    }
}
