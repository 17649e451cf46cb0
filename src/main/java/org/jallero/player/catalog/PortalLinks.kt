package org.jallero.player.catalog

import androidx.annotation.VisibleForTesting
import java.io.IOException
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

/** Turns stalker:// play refs into playable links, keeping the portal sessions that mint them. */
object PortalLinks {
    /**
     * Portal id to the source it is known by; every session getter compares against this entry
     * before it hands out a session.
     */
    private val sources = ConcurrentHashMap<Long, Source.Portal>()
    /**
     * The shared playing session per portal, created on first resolve; know drops it when the
     * source changes, so the next open builds a new Stalker.
     */
    private val sessions = ConcurrentHashMap<Long, Stalker>()
    /**
     * Passed to each Stalker at creation, so a new value only reaches sessions minted afterwards.
     */
    @Volatile var net: PortalNet = PortalHttp
    /** When the last open started, or 0. */
    @Volatile var openingAt = 0L
    /** A just-resolved VOD link per stalker:// uri, with the time it was minted. */
    val vodLinks = ConcurrentHashMap<String, Pair<String, Long>>()
    /** Where the wait for each portal's last link was spent: ms to obtain it, and whether it came ready from the prefetch. */
    data class LinkStat(val waitMs: Long, val prefetched: Boolean)
    /**
     * Written only by live opens: 0 ms and prefetched for a prewarmed hit, otherwise the time from
     * t0 until the minted link returns.
     */
    val stats = ConcurrentHashMap<Long, LinkStat>()
    /** Set by [resolve] per call (ThreadLocal): did this open skip the network. */
    val lastPrefetched = ThreadLocal.withInitial { false }
    /** Set by [resolveFresh] so the current open skips cached and prefetched links. Per thread, so other resolves never see it. */
    private val fresh = ThreadLocal.withInitial { false }
    // Separate sessions per kind of background read, so they don't share the playing session.
    private val askers = ConcurrentHashMap<Long, Stalker>()
    /**
     * The guide, bulk and watch readers are rebuilt through compute whenever their src no longer
     * matches the caller's source.
     */
    private val guiders = ConcurrentHashMap<Long, Stalker>()
    private val bulkers = ConcurrentHashMap<Long, Stalker>()
    private val watchers = ConcurrentHashMap<Long, Stalker>()

    /** How long a minted VOD link is reused for the same uri. */
    const val VOD_LINK_KEEP_MS = 20_000L

    /**
     * An equal source, whether the same instance or an equal one, keeps the logged-in shared
     * session; only a different source drops it.
     */
    fun know(pid: Long, src: Source.Portal) {
        val old = sources.put(pid, src)
        if (old != null && old !== src && old != src) sessions.remove(pid)
    }
    /**
     * VOD reader keys look like "7|m", so the prefix "7|" removes portal 7's readers but not
     * portal 71's.
     */
    fun forget(pid: Long) { sources.remove(pid); sessions.remove(pid); askers.remove(pid); vodReaders.keys.removeIf { it.startsWith("$pid|") }; guiders.remove(pid); bulkers.remove(pid); watchers.remove(pid) }
    fun isPortal(uri: String) = uri.startsWith("stalker://")

    /** Resolves a portal play ref to a link, so the player plays it. */
    fun resolve(uri: String): String = try {
        // PortalSaid and PortalIo pass through unchanged; any other exception is wrapped as a
        // PortalIo with a code.
        resolve0(uri)
    } catch (m: PortalSaid) { throw m } catch (i: PortalIo) { throw i } catch (e: Exception) {
        // A refused login from a session that suspects a device lock is reported as "devlock";
        // resolve0 has turned the refusal into a plain IOException by now, so its words decide.
        val lock = e.message == "The portal refused the login." && runCatching { sessionOf(uri)?.deviceSuspect == true }.getOrNull() == true
        // The device-lock check uses the session already open for the ref and never creates one;
        // any failure inside it counts as no lock.
        throw PortalIo(if (lock) "devlock" else PortalIo.codeOf(e), e)
    }

    /** The session already opened for the portal of a ref, if any. */
    private fun sessionOf(uri: String): Stalker? = uri.substringAfter("stalker://", "").substringBefore('/').toLongOrNull()?.let { sessions[it] }

    private fun resolve0(uri: String): String {
        openingAt = System.currentTimeMillis()
        val rest = uri.removePrefix("stalker://")
        val slash = rest.indexOf('/')
        // With no slash, indexOf is -1, which is coerced to 0, so the id is empty and the ref is
        // rejected before the tail is cut.
        val pid = rest.substring(0, slash.coerceAtLeast(0)).toLongOrNull() ?: throw IOException("Not a portal channel")
        val tail = rest.substring(slash + 1)
        val portal = sources[pid] ?: throw IOException("This portal isn't loaded")
        // The shared session is created before branching, even for VOD opens that may use a
        // separate reader.
        val s = sessions.getOrPut(pid) { Stalker(portal, net) }
        if (tail.startsWith("~a/")) {
            lastPrefetched.set(false)
            val p = tail.removePrefix("~a/").split('/')
            if (p.size != 4) throw IOException("Not a portal show")
            // The parts are a URL-encoded channel, a start and an end in seconds, and a hex
            // recipe; any malformed part rejects the show.
            val chan = URLDecoder.decode(p[0], "UTF-8"); val from = p[1].toLongOrNull(); val to = p[2].toLongOrNull(); val recipe = runCatching { Stalker.unhex(p[3]) }.getOrNull()
            if (from == null || to == null || recipe == null) throw IOException("Not a portal show")
            // The seconds are turned into milliseconds here, so from 60 becomes 60000.
            return try { s.archiveLink(chan, recipe, from * 1000, to * 1000) }
                // Pass on the portal's own refusal when it is a known one.
                catch (m: ArchiveRefused) { throw PortalSaid(m.message?.takeIf { it in StalkerParse.REFUSALS } ?: StalkerParse.COULDNT) }
                catch (e: SyncError) { throw IOException(e.message) }
        }
        if (tail.startsWith("~v/")) {
            val p = tail.removePrefix("~v/").split('/')
            val cmd = p.getOrNull(0)?.let { runCatching { Stalker.unhex(it) }.getOrNull() } ?: throw IOException("Not a portal title")
            // A missing or non-numeric season becomes 0.
            val season = p.getOrNull(1)?.toIntOrNull() ?: 0
            val recall = if (fresh.get()) null else vodLinks[uri]
            // A link minted at time t is reused until just before t + 20000 ms, unless this thread
            // is inside resolveFresh.
            val reused = recall?.takeIf { System.currentTimeMillis() - it.second < VOD_LINK_KEEP_MS }
            if (reused != null) { lastPrefetched.set(true); return reused.first }
            lastPrefetched.set(false)
            // A separate VOD reader session, falling back to the shared one.
            val vodS = vodSession(pid, portal, "u") ?: s
            try {
                val link = vodS.vodLink(cmd, season, pid) { sh -> PortalVod.shape(pid, sh) }
                // Only a success is cached, stamped with the time it was minted, so a failed open
                // never leaves an entry.
                vodLinks[uri] = link to System.currentTimeMillis()
                return link
            }
            catch (m: ArchiveRefused) { throw PortalSaid(m.message?.takeIf { it in PortalVod.REFUSALS } ?: PortalVod.COULDNT) }
            catch (e: IOException) { throw e }
            catch (e: Exception) { throw IOException(if (e is SyncError) e.message else "The portal didn't answer properly.") }
        }
        val cmd = URLDecoder.decode(tail, "UTF-8")
        val t0 = System.currentTimeMillis()
        // Marks a live open for the prefetcher, using the same t0 that stats measures from.
        PortalPrefetch.touch(t0)
        // Counted as zapping while the prefetched link is looked up.
        PortalPrefetch.zapping.incrementAndGet()
        try {
            // A prewarmed link answers at once — no session work, no resolve.
            if (!fresh.get()) {
                val links = PortalPrefetch.take(pid, cmd)
                // The return still runs the finally block, so zapping is decremented on a hit as
                // well.
                if (links != null) { lastPrefetched.set(true); stats[pid] = LinkStat(0, true); return links }
            }
        } finally { PortalPrefetch.zapping.decrementAndGet() }
        lastPrefetched.set(false)
        // Let the prefetch step aside for this channel, then count as zapping while the link is minted.
        PortalPrefetch.yieldTo(pid, cmd)
        PortalPrefetch.zapping.incrementAndGet()
        try {
            val link = s.link(cmd)
            // The wait includes the prefetch lookup, because it is measured from t0.
            stats[pid] = LinkStat(System.currentTimeMillis() - t0, false)
            return link
        }
        catch (e: SyncError) { throw IOException(e.message) }
        finally { PortalPrefetch.zapping.decrementAndGet() }
    }

    /** Resolves with cached and prefetched links skipped for this open, for retries and refreshes. */
    fun resolveFresh(uri: String): String { fresh.set(true); try { return resolve(uri) } finally { fresh.set(false) } }

    fun pidOf(uri: String): Long = uri.removePrefix("stalker://").substringBefore('/').toLongOrNull() ?: -1

    /** The shared session for a portal, minted if needed; null when the portal is known by another source. */
    fun liveSession(pid: Long, src: Source.Portal): Stalker? = if (sources[pid] !== src && sources[pid] != src) null else sessions.getOrPut(pid) { Stalker(src, net) }

    /** A separate session for one-off asks, never the shared `sessions[pid]`. */
    fun asker(pid: Long, src: Source.Portal): Stalker? = if (sources[pid] !== src && sources[pid] != src) null else askers.getOrPut(pid) { Stalker(src, net) }.takeIf { it.src === src || it.src == src }

    /**
     * Unlike asker, which returns null when its kept session belongs to another source, this
     * replaces a stale reader.
     */
    fun guideReader(pid: Long, src: Source.Portal): Stalker? = if (sources[pid] !== src && sources[pid] != src) null else guiders.compute(pid) { _, s -> s?.takeIf { it.src === src || it.src == src } ?: Stalker(src, net) }

    fun bulkReader(pid: Long, src: Source.Portal): Stalker? = if (sources[pid] !== src && sources[pid] != src) null else bulkers.compute(pid) { _, s -> s?.takeIf { it.src === src || it.src == src } ?: Stalker(src, net) }

    fun watchReader(pid: Long, src: Source.Portal): Stalker? = if (sources[pid] !== src && sources[pid] != src) null else watchers.compute(pid) { _, s -> s?.takeIf { it.src === src || it.src == src } ?: Stalker(src, net) }

    /** A portal title leaf (movie or episode), read from the uri shape. */
    fun isVod(uri: String): Boolean = isPortal(uri) && uri.substringAfter("stalker://").substringAfter('/').startsWith("~v/")

    /** A portal VOD ref whose command points at an HLS (m3u8) stream. */
    fun vodHls(uri: String): Boolean = isVod(uri) && runCatching { Stalker.unhex(uri.substringAfter("~v/").substringBefore('/')) }.getOrDefault("").contains("m3u8", true)

    /** A portal catch-up ref, read from the uri shape. */
    fun isArchive(uri: String): Boolean = isPortal(uri) && uri.substringAfter("stalker://").substringAfter('/').startsWith("~a/")

    /** VOD reader session per portal and [kind] ("s", "u", "m2", anything else counts as "m"), or null when the portal is known by another source. */
    private val vodReaders = ConcurrentHashMap<String, Stalker>()
    /**
     * Unlike the other getters, this registers the source when none is known yet.
     */
    fun vodSession(pid: Long, src: Source.Portal, kind: String = "m"): Stalker? {
        if (sources.putIfAbsent(pid, src).let { it != null && it !== src && it != src }) return null
        // Kinds are normalised, so "x" and "m" share the key "7|m" while "s", "u" and "m2" each
        // get their own reader.
        val key = "$pid|${kind.takeIf { it == "s" || it == "u" || it == "m2" } ?: "m"}"
        return vodReaders.compute(key) { _, s -> s?.takeIf { it.src === src || it.src == src } ?: Stalker(src, net) }
    }
    /** Records a portal only when none is known yet under that id, so an existing session is kept. */
    fun knowIfNew(pid: Long, src: Source.Portal) { sources.putIfAbsent(pid, src) }

    /** The source a portal is known by, if any. */
    fun sourceOf(pid: Long): Source.Portal? = sources[pid]

    /** The shared session for a portal, recording the portal first and minting the session on first use. */
    fun session(pid: Long, src: Source.Portal): Stalker { know(pid, src); return sessions.getOrPut(pid) { Stalker(src, net) } }

    /**
     * Also restores net to PortalHttp and resets the PortalStreams and PortalAuth state, so each
     * test starts with no portals and no sessions.
     */
    @VisibleForTesting fun resetForTest() { sources.clear(); sessions.clear(); askers.clear(); vodReaders.clear(); guiders.clear(); bulkers.clear(); watchers.clear(); vodLinks.clear(); PortalStreams.resetForTest(); net = PortalHttp; openingAt = 0L; PortalAuth.resetForTest() }
}
