/*
 * Talks to a set-top-box portal over HTTP. Each request joins the session endpoint with type,
 * action and URL-encoded extras, goes out through PortalNet with fixed device headers, and has its
 * reply parsed by StalkerParse. The session (endpoint, token, login flags, archive day cache)
 * lives in the PortalAuth got from src: open fills it, call, callStream0 and vodCall read it, and
 * relogin clears and refills it after a refused token. Requests on one instance are serialized by
 * @Synchronized, while logins also lock on the PortalAuth object. Channel, guide, link and archive
 * methods add paging, caching and fallbacks, and the companion builds addresses, MACs and the
 * app's internal play URIs. archiveFromLive builds an archive URL for a time window by rewriting a live stream URL whose final path segment
 * is in LIVE_MARKERS.
 */
package org.jallero.player.catalog

import androidx.annotation.VisibleForTesting
import java.io.IOException
import java.io.PushbackReader
import java.io.Reader
import java.io.StringReader
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

private val LIVE_MARKERS = setOf("mpegts", "index.m3u8", "video.m3u8", "mono.m3u8", "index.ts")

/**
 * Derives an archive URL from a live channel URL whose last path segment is a known
 * live marker, replacing that segment with `archive-<start>-<secs>.ts` and keeping the
 * query string. Returns null for anything else.
 *
 * @param start/[end] epoch milliseconds.
 */
fun StalkerParse.archiveFromLive(live: String, start: Long, end: Long): String? {
    val u = runCatching { URL(live) }.getOrNull() ?: return null
    val startSec = start / 1000
    // Whole seconds, at least 60: for example, 1000000 to 1030000 ms gives 30, raised to 60.
    val durSec = ((end - start) / 1000).coerceAtLeast(60)
    val path = u.path ?: ""
    val query = u.query?.let { "?$it" } ?: ""
    val base = "${u.protocol}://${u.authority}"
    val lastSeg = path.substringAfterLast('/')
    return when {
        // Two slashes are required, so "/live/index.m3u8" qualifies but "/index.m3u8" does not.
        lastSeg in LIVE_MARKERS && path.count { it == '/' } >= 2 ->
            "$base${path.substringBeforeLast('/')}/archive-$startSec-$durSec.ts$query"
        else -> null
    }
}



/**
 * A MAG (Stalker) portal: login, channel list, guide, links and archive, all over the
 * portal's web API.
 *
 * Calls that need a session log in first when there is none, and a refused token gets one
 * re-login and retry.
 */
class Stalker(
    val src: Source.Portal,
    private val net: PortalNet = PortalHttp,
    private val tz: String = TimeZone.getDefault().id,
) {
    /** Holds the session; the properties below read and write it. */
    private val auth: PortalAuth = PortalAuth.of(src)

    /**
     * Delegated to PortalAuth, so a write here changes the held session. Null means no endpoint is
     * known, and when it is set, open0 tries it as the only candidate.
     */
    private var endpoint: String? by auth::endpoint
    /**
     * An empty token means no session. relogin compares it with the token a failed request used to
     * tell whether someone else has already logged in again.
     */
    private var token: String by auth::token

    /** True once a login has completed. */
    var everOpened: Boolean by auth::everOpened
        /**
         * Set to true only by a successful open0; guide requests read it to decide whether they
         * may log in.
         */
        private set

    /** Whether the profile reported the device as locked; see [PortalAuth.suspect]. */
    val deviceSuspect: Boolean get() = auth.suspect

    /**
     * Volatile because the background thread of warm writes it while callers read it. While it is
     * true, warm starts nothing and awaitLogin stops waiting; a successful open0 clears it.
     */
    @Volatile
    var warmFailed: Boolean = false
        private set

    /**
     * Start time of the last background login, used for the WARM_EVERY_MS spacing; the initial
     * zero lets the first warm start at once.
     */
    @Volatile
    private var warmAt: Long = 0

    /**
     * Keeps background logins to one at a time: warm claims it with compareAndSet, the thread
     * releases it in finally, and awaitLogin keeps waiting while it is set.
     */
    private val warming = AtomicBoolean(false)

    /** Cached day listings of the archive, keyed by channel and day. */
    private val days: ConcurrentHashMap<String, Pair<Long, List<StalkerParse.DayShow>>>
        get() = auth.days

    /** Logs in again, unless another caller already replaced the token [used] was sent with. */
    private fun relogin(used: String) {
        // Locking auth makes the check and the login one step. Of several callers refused with the
        // same token, the first clears it and logs in, and the rest then see a new token and
        // return.
        synchronized(auth) {
            // An empty token also forces a login, such as after a failed open0 left the session
            // cleared.
            if (token == used || token.isEmpty()) {
                token = ""
                open()
            }
        }
    }

    @VisibleForTesting
    fun dropTokenForTest() {
        // Only the token is cleared, so isOpen turns false while the endpoint stays, and the next
        // open0 tries just that endpoint.
        token = ""
    }

    /** Runs a guide request; a 401 or 403 is reported as [PortalRefused]. */
    private inline fun <T> guideMode(f: () -> T): T {
        try {
            return f()
        } catch (e: HttpStatus) {
            // Only HttpStatus is remapped; a PortalRefused from the inner request and any other
            // exception pass through unchanged.
            if (e.code == 401 || e.code == 403) {
                throw PortalRefused()
            }
            throw e
        }
    }

    /**
     * tok defaults to the token at the moment of the call. The handshake passes auth = false
     * because it has no token yet, and get_profile passes the fresh token before it is stored.
     */
    private fun headers(auth: Boolean, tok: String = token): Map<String, String> = buildMap {
        put("User-Agent", UA)
        put("X-User-Agent", "Model: MAG250; Link: WiFi")
        put("Referer", "${src.base}/c/")
        put("Cookie", "mac=${enc(src.mac)}; stb_lang=en; timezone=${enc(tz)}")
        // With an empty token no Authorization header is sent, even when auth is asked for.
        if (auth && tok.isNotEmpty()) put("Authorization", "Bearer $tok")
    }

    /** The session's endpoint, logging in first if there is none. */
    private fun endpointOrOpen(): String {
        var e = endpoint
        // Only a missing endpoint triggers a login here. A kept endpoint with an empty token is
        // used as it is, and if the portal then refuses, the retry path in call logs in.
        if (e == null) {
            open()
            e = endpoint
            if (e == null) throw SyncError("The portal can't be reached. Check the address and the internet.")
        }
        return e
    }

    /**
     * One portal request. [timeoutMs] is the wait for the reply, [connectMs] the wait to
     * reach the portal. With [again], a refused token gets one re-login and retry. [noLogin]
     * only uses a session that is already held. [guide] makes a single attempt without
     * re-login and reports a 401 or 403 as [PortalRefused].
     */
    @Synchronized
    fun call(
        type: String,
        action: String,
        extra: Map<String, String> = emptyMap(),
        timeoutMs: Int = 30000,
        again: Boolean = true,
        connectMs: Int = 15000,
        noLogin: Boolean = false,
        guide: Boolean = false,
    ): Any? {
        if (guide) {
            // The inner call runs with again = false, so a refused token is never retried. Once
            // any login has happened, noLogin becomes true, so a guide request never logs in after
            // the first login and throws SyncError when the session is gone.
            return guideMode { call(type, action, extra, timeoutMs, again = false, connectMs = connectMs, noLogin = noLogin || everOpened) }
        }
        val ep = if (noLogin) {
            // Only an existing session may be used here; no login is made.
            val e = endpoint
            if (e == null || token.isEmpty()) throw SyncError("The portal refused the login.")
            e
        } else {
            endpointOrOpen()
        }
        // Values are URL-encoded and keys are added raw, in map order. For example, type itv and
        // action get_genres give ep?type=itv&action=get_genres&JsHttpRequest=1-xml.
        val sb = StringBuilder("$ep?type=$type&action=$action")
        for ((k, v) in extra) sb.append('&').append(k).append('=').append(enc(v))
        sb.append("&JsHttpRequest=1-xml")
        val url = sb.toString()
        // Captured before sending, so relogin can tell whether the refused token is still the
        // current one.
        val used = token
        if (noLogin && used.isEmpty()) throw SyncError("The portal refused the login.")
        // A 401 or 403 counts as a refused token when [again] is set.
        val text = try {
            net.get(url, headers(true), timeoutMs, connectMs)
        } catch (e: HttpStatus) {
            // Rethrown unchanged: any status other than 401 or 403, and every status when retry is
            // off or only an existing session may be used.
            if (!again || noLogin || (e.code != 401 && e.code != 403)) throw e
            // The retry passes again = false, so one call makes at most one re-login. noLogin is
            // false at this point, since a noLogin request rethrows on the line above.
            relogin(used); return call(type, action, extra, timeoutMs, again = false, connectMs = connectMs)
        }
        // A successful reply can still carry an auth failure in its body. It is handled like a
        // 401, but without a retry it surfaces as PortalRefused rather than HttpStatus.
        if (StalkerParse.authFailed(text)) {
            if (!again || noLogin) throw PortalRefused()
            relogin(used)
            return call(type, action, extra, timeoutMs, again = false, connectMs = connectMs)
        }
        return StalkerParse.js(text)
    }

    /** A session is held: an endpoint and a token. */
    val isOpen: Boolean get() = endpoint != null && token.isNotEmpty()

    /**
     * A VOD request over the session already held; it never logs in. Without a session the
     * answer is [VodAns.NoSession]; an HTTP error is handed to [PortalVodRead] by its code.
     */
    @Synchronized
    fun vodCall(
        call: String,
        type: String,
        action: String,
        extra: Map<String, String> = emptyMap(),
        timeoutMs: Int = 25000,
        connectMs: Int = 3000,
    ): VodAns {
        // endpoint is read again with a null fallback because a delegated property can't be
        // smart-cast after the isOpen check.
        if (!isOpen) return VodAns.NoSession
        val ep = endpoint ?: return VodAns.NoSession
        val sb = StringBuilder("$ep?type=$type&action=$action")
        for ((k, v) in extra) sb.append('&').append(k).append('=').append(enc(v))
        sb.append("&JsHttpRequest=1-xml")
        val text = try {
            net.get(sb.toString(), headers(true), timeoutMs, connectMs)
        } catch (e: HttpStatus) {
            // Errors become answers, not exceptions: a failure passes its status with an empty
            // body, a success passes 200 with the text, and no auth retry happens here.
            return PortalVodRead.read(call, e.code, "")
        }
        return PortalVodRead.read(call, 200, text)
    }

    /**
     * Logs in on a background thread ahead of use: only when no login has happened yet,
     * no earlier attempt failed, and at most once per [WARM_EVERY_MS].
     */
    fun warm() {
        // A held session, any past login or a failed background attempt stops warm, so only an
        // instance that has never logged in gets a background login.
        if (isOpen || everOpened || warmFailed) return
        // The time check runs before compareAndSet claims the flag, so two callers in the same
        // window start one thread. For example, a warm five minutes after the last start is
        // skipped, since 300000 is below 600000.
        if (System.currentTimeMillis() - warmAt >= WARM_EVERY_MS && warming.compareAndSet(false, true)) {
            warmAt = System.currentTimeMillis()
            Thread({
                // The thread is a daemon, so it never keeps the process alive. Any exception sets
                // warmFailed, and finally always releases the flag.
                try { ensureOpen() } catch (_: Exception) { warmFailed = true } finally { warming.set(false) }
            }, "portal-login").apply { isDaemon = true }.start()
        }
    }

    /** Opens a session unless one is held. */
    @Synchronized
    fun ensureOpen() {
        // Being synchronized like call, this waits for a running request; open itself does nothing
        // when a session is held.
        if (!isOpen) open()
    }

    /**
     * Waits up to [ms] for the login [warm] started. True if a session is held at the end.
     */
    fun awaitLogin(ms: Long): Boolean {
        if (isOpen) return true
        warm()
        val end = System.currentTimeMillis() + ms
        // Waiting ends when a session is held, the background login failed, the time is up, or
        // nothing is logging in after a login has already succeeded. In that last case warm starts
        // nothing new, so waiting can't help. With ms 2000 the loop polls every 50 ms, about 40
        // times.
        while (!isOpen && !warmFailed && System.currentTimeMillis() < end &&
            (warming.get() || !everOpened)
        ) Thread.sleep(50)
        return isOpen
    }

    /**
     * Same request as [call], but the reply is handed to [read] as a stream rather than
     * read into a string first. Auth handling matches [call].
     */
    @Synchronized
    fun <T> callStream(
        type: String,
        action: String,
        extra: Map<String, String> = emptyMap(),
        timeoutMs: Int = 30000,
        again: Boolean = true,
        guide: Boolean = false,
        read: (Reader) -> T,
    ): T? {
        if (guide) {
            return guideMode {
                // As in call, a guide stream is one attempt, limited to the existing session once
                // any login has happened.
                callStream0(type, action, extra, timeoutMs, again = false, noLogin = everOpened, read)
            }
        }
        return callStream0(type, action, extra, timeoutMs, again, noLogin = false, read)
    }

    private fun <T> callStream0(
        type: String,
        action: String,
        extra: Map<String, String>,
        timeoutMs: Int,
        again: Boolean,
        noLogin: Boolean,
        read: (Reader) -> T,
    ): T? {
        val ep = if (noLogin) {
            val e = endpoint
            if (e == null || token.isEmpty()) throw SyncError("The portal refused the login.")
            e
        } else {
            endpointOrOpen()
        }
        val sb = StringBuilder("$ep?type=$type&action=$action")
        for ((k, v) in extra) sb.append('&').append(k).append('=').append(enc(v))
        sb.append("&JsHttpRequest=1-xml")
        val url = sb.toString()
        // refused is set inside the reader or in the catch, so the re-login runs only after
        // net.read has finished with the stream.
        val used = token
        var refused = false
        val out = try {
            // The connect wait here is fixed at 15 s.
            net.read(url, headers(true), timeoutMs, 15000) { r ->
                // Skip leading whitespace and a BOM. A reply starting with JSON is parsed
                // straight off the stream; anything else is checked for an auth failure in
                // its first few KB and then read from its first '{'.
                val pr = PushbackReader(r, 1)
                // One character of pushback is enough, since only the first non-blank character is
                // ever put back.
                var c = pr.read()
                while (true) {
                    // End of stream (-1) is neither the BOM nor whitespace, so it falls to the
                    // else branch with an empty head.
                    if (c == 0xFEFF || (c >= 0 && Character.isWhitespace(c))) { c = pr.read(); continue }
                    when (c) {
                        '['.code, '{'.code -> { pr.unread(c); return@read read(pr) }
                        else -> {
                            val head = StringBuilder()
                            if (c >= 0) head.append(c.toChar())
                            val b = CharArray(1024)
                            var n = 0
                            // Reads 1024 chars at a time until head reaches 4096 chars or the
                            // stream ends. One leading char plus four full reads gives 4097 and
                            // stops.
                            while (head.length < 4096 && pr.read(b).also { n = it } > 0) head.append(b, 0, n)
                            val s = head.toString()
                            // Returning null with refused set hands control to the re-login check
                            // that follows net.read.
                            if (StalkerParse.authFailed(s)) { refused = true; return@read null }
                            // Anything before the first '{' in the buffered head is dropped; a
                            // head with no '{' fails the read.
                            val i = head.indexOf("{")
                            if (i < 0) throw SyncError("The portal sent something the app can't read.")
                            // The buffered part from '{' first, then the rest of the stream.
                            val prefix = StringReader(head.substring(i))
                            return@read read(object : Reader() {
                                override fun read(cbuf: CharArray, off: Int, len: Int): Int {
                                    // The buffered text is drained first. Once prefix is
                                    // exhausted, reads go to the pushback reader, which continues
                                    // where the buffering stopped.
                                    val k = prefix.read(cbuf, off, len); return if (k > 0) k else pr.read(cbuf, off, len)
                                }
                                // Closing the wrapper does nothing, so the reader given to read
                                // can't close r.
                                override fun close() {}
                            })
                        }
                    }
                }
            }
        } catch (e: HttpStatus) {
            // Unlike call, a noLogin attempt may still be retried here: a 401 or 403 with again
            // set only marks refused.
            if (!again || (e.code != 401 && e.code != 403)) throw e
            refused = true; null
        }
        if (refused && again) {
            // This retry runs with noLogin = false, so it may log in even when the first attempt
            // was limited to an existing session.
            relogin(used); return callStream0(type, action, extra, timeoutMs, again = false, noLogin = false, read)
        }
        // Without a retry, an auth failure found in the body becomes PortalRefused.
        if (refused) throw PortalRefused()
        // Every way out of the reader returns read's T or null; the loop itself never ends.
        @Suppress("UNCHECKED_CAST")
        return out as T?
    }

    /** Opens a session unless one is held: a handshake for the token, then the profile. */
    @Synchronized
    fun open() {
        synchronized(auth) {
            // The check repeats inside the lock, so a caller that waited while another logged in
            // does nothing.
            if (endpoint == null || token.isEmpty()) open0()
            else Unit
        }
    }

    /**
     * Tries candidates until one handshake and one profile request both succeed, and throws
     * SyncError with a message chosen from the most telling failure.
     */
    private fun open0() {
        var lastErr: Exception? = null   // what failed last, so a total failure reports something true
        // The first 401/403, or a failure after a handshake succeeded, outranks later errors.
        var strong: Exception? = null
        // Holds the endpoint and token of the current candidate between handshake and profile. It
        // is what gets stored on success, and on a profile failure it shows that a handshake got
        // through.
        var got: Pair<String, String>? = null
        // The known endpoint is tried alone; without one, each candidate path in turn.
        val known = endpoint
        // The session is cleared before trying, so a failed login leaves no session and the old
        // token is never reused.
        endpoint = null; token = ""
        // With no known endpoint, each path from StalkerParse.candidates(src.base) is tried in
        // order, and the first one that passes both steps wins.
        for (ep in known?.let { listOf(it) } ?: StalkerParse.candidates(src.base)) {
            val prof = try {
                val hs = net.get("$ep?type=stb&action=handshake&token=&prehash=0&JsHttpRequest=1-xml", headers(auth = false), 15000)
                val tok = StalkerParse.token(StalkerParse.js(hs))
                // A reply without a token moves on to the next candidate and never becomes strong.
                if (tok.isEmpty()) { lastErr = SyncError("no token"); continue }
                got = ep to tok
                // An empty dev2 falls back to dev for device_id2.
                val dev2 = src.dev2.ifEmpty { src.dev }
                // The query is fixed text apart from the serial, the two device ids and timestamp,
                // which is the current Unix time in seconds.
                val profUrl = "$ep?type=stb&action=get_profile&hd=1&ver=" +
                    "ImageDescription%3A%200.2.18-r23-250%3B&num_banks=2&sn=${enc(src.sn)}" +
                    "&stb_type=MAG250&image_version=218&video_out=hdmi&device_id=${enc(src.dev)}" +
                    "&device_id2=${enc(dev2)}&signature=&auth_second_step=1&hw_version=1.7-BD-00" +
                    "&not_valid_token=0&metrics=&hw_version_2=&timestamp=${System.currentTimeMillis() / 1000}" +
                    "&api_signature=262&prehash=0&JsHttpRequest=1-xml"
                // Sent with the new token before it is stored; the parsed reply becomes prof.
                StalkerParse.js(net.get(profUrl, headers(auth = true, tok = tok), 20000))
            } catch (e: Exception) {
                    // strong keeps the first 401 or 403, or the first failure after a handshake
                    // gave a token. For example, if one candidate times out and the next answers
                    // 403, the 403 is reported even when later ones time out.
                    if (strong == null && ((e is HttpStatus && (e.code == 401 || e.code == 403)) || got != null)) strong = e
                // Cleared so that the next candidate's failure isn't taken as coming after a
                // handshake.
                got = null
                lastErr = e
                continue
            }
            // A profile that says the device is blocked ends the login with the portal's message.
            StalkerParse.blocked(prof)?.let {
                // A blocked profile ends the whole login: no later candidate is tried and the
                // session stays cleared.
                endpoint = null; token = ""; throw SyncError(it)
            }
            // Set on every successful login, so it follows the latest profile.
            auth.suspect = StalkerParse.deviceLocked(prof)
            endpoint = got!!.first; token = got.second
            everOpened = true
            warmFailed = false           // a later warm may try again
            auth.loggedAt = System.currentTimeMillis()
            return
        }
        // If every candidate only timed out, strong is null and the last SocketTimeoutException
        // picks the didn't-answer message. With no candidates at all, e is null and the last
        // message applies.
        val e = strong ?: lastErr
        throw when (e) {
            is HttpStatus -> SyncError(
                if (e.code == 401 || e.code == 403) "This portal refused the MAC address. Check it with your provider."
                else "The portal answered with an error (${e.code}).",
            )
            is SocketTimeoutException -> SyncError("The portal didn't answer in time. Check the address and try again.")
            is IOException -> SyncError("The portal can't be reached. Check the address and the internet.")
            else -> SyncError("That address doesn't answer like a MAG portal. Check it with your provider.")
        }
    }

    /**
     * Checks the portal by opening a session. Account info, if the portal gives it, supplies
     * the expiry; [now] is passed on for reading it.
     */
    fun login(now: Long = System.currentTimeMillis()): Login {
        // Only SyncError becomes a failed Login. A failing account-info request, a refused one
        // included, just leaves expires with null info.
        return try {
            open()
            val info = runCatching { call("account_info", "get_main_info", timeoutMs = 15000) }.getOrNull()
            Login(true, "", "Active", StalkerParse.expires(info, now))
        } catch (e: SyncError) { Login(false, e.message ?: "The portal refused this login.") }
    }

    /** Genres are the groups. */
    fun groups(): List<Group> = StalkerParse.genres(call("itv", "get_genres"))

    /**
     * Full channel list. Tries the single-request full list first, streamed; if that fails
     * or comes back empty, [onCut] fires and the ordered list is read page by page.
     * [onTotal] gets the channel total when the portal states it, [onEach] each channel of
     * the streamed list. [stop] is polled so the download can be abandoned.
     */
    fun channels(
        progress: (String) -> Unit = {},
        onTotal: (Int) -> Unit = {},
        onEach: ((Channel) -> Unit)? = null,
        onCut: () -> Unit = {},
        stop: () -> Throwable? = { null },
        /** Paging only: the running channel count after each page. */
        onCount: (Int) -> Unit = {},
    ): List<Channel> {
        // A failed full-list download is swallowed unless stop reports a reason, which is thrown
        // instead, and paging then takes over.
        val all = try {
            callStream("itv", "get_all_channels", timeoutMs = 120_000) { StalkerParse.channelsStream(it, onTotal, onEach) }
        } catch (e: Exception) { stop()?.let { throw it }; null }
        // An empty full list also falls back to paging.
        if (all != null && all.isNotEmpty()) return all
        onCut()

        val out = ArrayList<Channel>()
        val seen = HashSet<String>()
        var pages = 1
        var p = 1
        // pages starts at 1 and grows once a page reports its total and page size. MAX_PAGES
        // bounds a portal that keeps reporting more.
        while (p <= pages && p <= MAX_PAGES) {
            val items = StalkerParse.page(
                call("itv", "get_ordered_list", mapOf("genre" to "*", "force_ch_link_check" to "", "fav" to "0", "sortby" to "number", "hd" to "0", "p" to "$p")),
            )
            val (chs, total, perPage) = items
            // Ceiling division: a total of 250 with 14 per page gives (250 + 13) / 14 = 18 pages.
            if (perPage > 0 && total > 0) pages = (total + perPage - 1) / perPage
            if (total > 0) onTotal(total)
            // Channels already seen on an earlier page are dropped; a page with nothing new ends the list.
            val fresh = chs.filter { seen.add(it.id) }
            if (fresh.isEmpty()) break
            // Index = appearance order.
            for (c in fresh) out.add(c.copy(order = out.size))
            onCount(out.size)
            // stop is checked after each page, so an abandoned download throws its reason after
            // that page's channels were counted.
            stop()?.let { throw it }
            // No pause follows the last known page.
            if (p < pages) Thread.sleep(PAGE_PAUSE_MS)
            progress("Downloading channels: ${out.size}${if (pages > 1) " (page $p of $pages)" else ""}")
            p++
        }
        return out
    }

    /** Short guide for one channel, fetched as a guide request. */
    fun shortEpg(portalId: String, gid: String): List<Prog> =
        StalkerParse.clampShort(StalkerParse.shortEpg(call("itv", "get_short_epg", mapOf("ch_id" to portalId, "size" to "10"), timeoutMs = 3000, guide = true), gid))

    /** Every programme the portal lists for one channel, fetched as a guide request. */
    fun allProgram(portalId: String, gid: String, noLogin: Boolean = false): List<Prog>? =
        StalkerParse.allProgram(call("epg", "get_all_program_for_ch", mapOf("ch_id" to portalId), timeoutMs = 5000, noLogin = noLogin, guide = true), gid)

    /** Guide for all channels over [hours], streamed. [onChunk] gets each [chunk] channels
     *  as soon as they have been read, with a flag for the last chunk. */
    fun epgInfo(hours: Int, gidOf: (String) -> String, want: (String) -> Boolean, chunk: Int = Int.MAX_VALUE, onChunk: ((Map<String, List<Prog>>, Boolean) -> Unit)? = null): Map<String, List<Prog>>? =
        callStream("itv", "get_epg_info", mapOf("period" to hours.toString()), timeoutMs = 60_000, guide = true) {
            // The stream goes straight to epgInfoStream with the caller's filters and chunking; as
            // a guide request it is one attempt without re-login.
            StalkerParse.epgInfoStream(it, gidOf, want, chunk, onChunk)
        }

    /** Resolve a channel `cmd` to a playable url; a direct url inside the cmd is the fallback. */
    fun link(cmd: String, timeoutMs: Int = 15000, connectMs: Int = 15000, again: Boolean = true, noLogin: Boolean = false): String {
        // Positional arguments fill call's timeoutMs, again, connectMs and noLogin, so the
        // caller's retry and session limits pass through.
        val raw = call("itv", "create_link", mapOf("cmd" to cmd, "series" to "", "forced_storage" to "undefined", "disable_ad" to "0", "download" to "0"), timeoutMs, again, connectMs, noLogin)
        // Order: the portal's link first, then a direct url found in cmd, then an error.
        return StalkerParse.link(raw) ?: StalkerParse.directOf(cmd) ?: throw SyncError("The portal didn't give a link for this channel.")
    }

    /**
     * One calendar day of a channel's archive, as the portal lists it, sorted by start.
     * Empty means the day has nothing; a failure throws. [stop] aborts with [SteppedAside],
     * a false [beforePage] with [CapReached].
     *
     * Cached by channel and day for [DAY_KEEP_MS].
     */
    fun dayShows(portalId: String, date: String, now: Long = System.currentTimeMillis(), stop: () -> Boolean = { false }, guide: Boolean = false, beforePage: () -> Boolean = { true }): List<StalkerParse.DayShow> {
        val key = "$portalId|${date}"
        // A cached list is reused only while its age is at least 0 and below DAY_KEEP_MS. A stamp
        // later than now gives a negative age and counts as stale.
        days[key]?.let { (at, list) -> if (now - at in 0 until DAY_KEEP_MS) return list }
        val all = ArrayList<StalkerParse.DayShow>()
        val seen = HashSet<Long>()
        var pages = 1
        var p = 1
        // stop and beforePage are checked before every page, the first included.
        while (p <= pages && p <= MAX_DAY_PAGES) {
            if (stop()) throw SteppedAside()
            if (!beforePage()) throw CapReached()
            val pg = StalkerParse.dayPage(call("epg", "get_simple_data_table", mapOf("ch_id" to portalId, "date" to date, "p" to "$p"), timeoutMs = 8000, guide = guide))
            val (shows, total, pageSize) = pg
            // Same ceiling division as the channel pages: a total of 61 with 30 per page gives 3
            // pages.
            if (pageSize > 0 && total > 0) pages = (total + pageSize - 1) / pageSize
            // Shows are told apart by start time, and a page that repeats only known starts ends
            // the loop.
            val fresh = shows.filter { seen.add(it.start) }
            if (fresh.isEmpty()) break
            all += fresh
            p++
        }
        val list = all.sortedBy { it.start }
        // Expired entries are dropped whenever a new one is written.
        days.entries.removeAll { val age = now - it.value.first; age !in 0 until DAY_KEEP_MS }
        days[key] = now to list
        return list
    }

    /**
     * Resolve a past show to a playable link. The day tables of the show's day and the days
     * around it are searched for it; a match is asked of the portal's archive. Failing that,
     * an archive url is derived from the channel's live link.
     *
     * @throws [ArchiveRefused] when the portal answered but gave no usable link.
     * @throws [SyncError] when the portal couldn't be reached to ask.
     * @return a video url that can be played as-is.
     */
    fun archiveLink(portalId: String, cmd: String, start: Long, end: Long, tzId: String = this.tz): String {
        // Days are named in tzId, which defaults to the same zone sent in the Cookie.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone(tzId) }
        var shows = false             // some day listed shows
        var answered = false          // some day table answered
        var matched: StalkerParse.DayShow? = null
        // The show's own day is tried first, then the day before and the day after, for shows
        // listed under a neighbouring date. A day that fails is skipped, so if all three fail,
        // answered stays false.
        for (offset in listOf(0, -1, 1)) {
            val day = runCatching { dayShows(portalId, fmt.format(Date(start + offset * 86_400_000L))) }.getOrNull() ?: continue
            answered = true
            if (day.isNotEmpty()) shows = true
            StalkerParse.matchShow(day, start, end)?.let { matched = it; break }
        }
        // A match with an empty id can't be asked for and falls through to the live-link route.
        matched?.takeIf { it.id.isNotEmpty() }?.let { m ->
            // A show without an archive mark that ended a while ago isn't archived.
            if (m.mark == 0 && m.end <= System.currentTimeMillis() - FRESH_END_MS)
                throw ArchiveRefused(StalkerParse.NOT_IN_ARCHIVE)
            // The archive is asked with a cmd built from the show id, and this request logs in and
            // retries like any other call.
            val raw = call("tv_archive", "create_link", mapOf("cmd" to "auto /media/${m.id}.mpg", "series" to "", "forced_storage" to "", "disable_ad" to "0", "download" to "0"), timeoutMs = 15000)
            val (url, refusal) = StalkerParse.archiveAnswer(raw)
            // A refusal text wins. With neither a url nor a refusal, the live-link route is tried
            // next.
            when {
                refusal != null -> throw ArchiveRefused(refusal)
                url != null -> return playable(url)
            }
        }
        // A failure of link is kept rather than thrown, so the guide's findings can decide the
        // error below.
        val liveTry = runCatching { link(cmd) }
        val live = liveTry.getOrNull()
        // Neither the guide nor the live link answered: report why the portal couldn't be asked.
        if (!answered && live == null) {
            // link returns a String, so live is null only when it threw. An ArchiveRefused or a
            // non-SyncError is replaced by the generic message, and other SyncErrors keep their
            // own.
            liveTry.exceptionOrNull()?.let { e ->
                throw (e as? SyncError)?.takeIf { it !is ArchiveRefused } ?: SyncError("The portal can't be reached.")
            }
        }
        live?.let {
            // A null result means no archive url could be derived from the live link and the
            // show's times.
            StalkerParse.archiveFromLive(it, start, end)?.let { url -> return playable(url) }
        }
        // Reached when the live link worked but gave no archive url and no day table answered.
        if (!answered) throw SyncError("The portal's guide didn't answer.")
        // When days listed shows but none matched, the show has left the guide; otherwise the
        // portal gave no usable link.
        throw ArchiveRefused(
            if (shows && matched == null) StalkerParse.NOT_IN_GUIDE
            else StalkerParse.NO_LINK,
        )
    }

    /** HLS archive links are refused: they can't be played yet. */
    private fun playable(url: String): String {
        // Used on every archive url returned, whether from the portal or derived from the live
        // link.
        if (StalkerParse.isHls(url)) {
            throw ArchiveRefused(StalkerParse.NOT_PLAYABLE)
        }
        return url
    }

    companion object {
        // Play:    stalker://<pid>/<url-encoded cmd>
        // Archive: stalker://<pid>/~a/<url-encoded portalId>/<start s>/<end s>/<cmd as hex>
        // VOD:     stalker://<pid>/~v/<cmd as hex>/<series>
        const val SCHEME = "stalker"
        /**
         * URLEncoder turns '~' into %7E, so the encoded cmd of a play URI can never be mistaken
         * for these markers.
         */
        const val ARCHIVE = "~a"
        const val VOD = "~v"

        /** How long a cached day listing is reused. */
        internal const val DAY_KEEP_MS = 600_000L

        /** A show without an archive mark is refused only once it ended at least this long ago. */
        internal const val FRESH_END_MS = 15L * 60_000

        /**
         * Sent as User-Agent on every request, the handshake included.
         */
        const val UA = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3"

        /** Prefix of generated MACs. */
        const val MAG_PREFIX = "00:1A:79"

        /** Least time between two background logins. */
        const val WARM_EVERY_MS = 600_000L

        /** URL-encodes a value as UTF-8. */
        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

        /** Pause between paged channel-list requests. */
        @Volatile var PAGE_PAUSE_MS: Long = 200

        /** Cap on channel-list pages. */
        internal const val MAX_PAGES = 2000

        /** Cap on the pages of one day's archive listing. */
        internal const val MAX_DAY_PAGES = 30

        /**
         * withMadeMacHint looks for this sentence before appending it, so it is never added twice.
         */
        internal const val MADE_MAC_HINT = "If you just made this MAC, ask your provider to add it first."

        /**
         * Created only when newMac is first called without its own Random.
         */
        private val rng by lazy { SecureRandom() }

        /** Turns a typed portal address into its base url: a missing scheme becomes http,
         * and the usual portal page paths are cut off. */
        fun normalizeBase(input: String): String {
            var s = input.trim()
            if (!Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(s)) s = "http://$s"
            // java.net.URL throws MalformedURLException for text it can't parse, and that isn't
            // caught here.
            val u = URL(s)
            var path = (u.path ?: "").trimEnd('/')
            for (tail in listOf("/c/index.html", "/c", "/portal.php", "/server/load.php"))
                // Each tail is checked once, in list order. For example, /x/c/index.html loses
                // /c/index.html and leaves /x, and /x/c becomes /x; /x/abc is kept, since it
                // doesn't end with /c.
                if (path.endsWith(tail, ignoreCase = true)) path = path.dropLast(tail.length)
            // authority keeps the host and port, while any query or fragment is dropped.
            return "${u.protocol}://${u.authority}${path.trimEnd('/')}"
        }

        /** A typed MAC as `XX:XX:XX:XX:XX:XX`, or null if it isn't 12 hex digits. */
        fun normalizeMac(input: String): String? {
            // Separators of any kind are dropped first. For example, aa-bb-cc-dd-ee-ff becomes
            // AABBCCDDEEFF, then AA:BB:CC:DD:EE:FF; non-hex letters such as G fail the check
            // below.
            val hex = input.filter { it.isLetterOrDigit() }.uppercase()
            if (hex.length != 12) return null
            if (!hex.all { it in '0'..'9' || it in 'A'..'F' }) return null
            return hex.chunked(2).joinToString(":")
        }

        /** A random MAC under [MAG_PREFIX]. */
        fun newMac(rnd: Random = rng): String {
            val a = ByteArray(3); rnd.nextBytes(a)
            // Each random byte is masked to 0..255 and written as ':%02X'. For example, bytes -1,
            // 0 and 16 give :FF:00:10 after the prefix.
            return MAG_PREFIX + a.joinToString("") { ":%02X".format(it.toInt() and 0xFF) }
        }

        /** Appends [MADE_MAC_HINT] to an error when a made MAC failed, unless it is there already. */
        fun withMadeMacHint(err: String, madeMacFailed: Boolean): String =
            if (madeMacFailed && !err.contains(MADE_MAC_HINT)) "$err $MADE_MAC_HINT" else err

        /**
         * The cmd is URL-encoded so it fits in one path segment.
         */
        fun playUri(pid: Long, cmd: String) = "$SCHEME://$pid/${enc(cmd)}"

        /**
         * Times are written as whole seconds, so a start of 1500 ms becomes 1. The cmd goes in as
         * hex so any characters survive as one segment.
         */
        fun archiveUri(pid: Long, portalId: String, start: Long, end: Long, cmd: String) =
            "$SCHEME://$pid/$ARCHIVE/${enc(portalId)}/${start / 1000}/${end / 1000}/${hex(cmd)}"

        /**
         * A negative series is written as 0.
         */
        fun vodUri(pid: Long, cmd: String, series: Int = 0) =
            "$SCHEME://$pid/$VOD/${hex(cmd)}/${series.coerceAtLeast(0)}"

        /** A string as lowercase hex of its UTF-8 bytes; [unhex] reverses it. */
        fun hex(s: String) = s.toByteArray(Charsets.UTF_8).joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        /**
         * Two hex digits make each byte, so hex("hi") is 6869 and unhex gives hi back. An odd
         * trailing digit is ignored, and a non-hex pair throws NumberFormatException.
         */
        fun unhex(h: String) = ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }.toString(Charsets.UTF_8)
    }
}
