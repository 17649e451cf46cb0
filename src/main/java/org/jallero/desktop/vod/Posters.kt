/*
 * Caches poster images fetched over HTTP, both on disk and in memory. `load` and `loadLogo` follow
 * the same path: memory hit, then a fresh disk file named by a hash of the URL, then `download`,
 * then a Skia decode. Logos are shrunk with `shrink` before caching. The two methods share the
 * disk folder, the four-permit `gate` and the `failed` set, but each has its own access-ordered
 * LRU map. `cleanUp` prunes stale disk files separately.
 */
package org.jallero.desktop.vod

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.jallero.desktop.data.AppDirs
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

/**
 * Disk and memory cache for poster art.
 *
 * Detail (`load`) images decode full-size. Logo thumbs (`loadLogo`) are
 * downscaled after decoding and kept in their own, larger LRU.
 */
object Posters {
    /**
     * Created on first access. Each file is named by `sha(url)`, so `load` and `loadLogo` read and
     * write the same file for a URL.
     */
    private val dir: File by lazy { File(AppDirs.data, "pictures").also { it.mkdirs() } }

    /** Detail-resolution images, LRU of up to 300 entries. */
    private val mem = object : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
        // The `true` argument makes this an access-ordered map, so reads reorder it too. That is
        // why every access, reads included, goes through `synchronized(mem)`. The check runs after
        // each insert, so the 301st put evicts the least recently used entry.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 300
    }

    /** Poster URLs that failed to fetch/decode; skipped from then on. */
    private val failed = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /** Bounds concurrent disk-read/download/decode work to four at a time. */
    private val gate = Semaphore(4)

    /** Disk files older than this (by mtime) are refetched, and removed by [cleanUp]. */
    const val KEEP_MS = 7L * 24 * 3600 * 1000

    /** User-Agent sent with poster downloads. */
    @Volatile var userAgent: String = "FlexPlayer/1"

    /** Already-decoded image, no I/O. Null if not in the memory cache yet. */
    fun cached(url: String): ImageBitmap? = synchronized(mem) { mem[url] }

    /** Disk cache first (blocking IO on Dispatchers.IO), network only on miss. */
    suspend fun load(url: String): ImageBitmap? {
        // The case-insensitive prefix test admits both http and https. Any URL already in `failed`
        // returns null here without further I/O.
        if (!url.startsWith("http", true) || url in failed) return null
        cached(url)?.let { return it }
        return withContext(Dispatchers.IO) {
            // The permit is held across the disk read, the download and the decode, so at most
            // four of these run at once across both loaders.
            gate.withPermit {
                // Another coroutine may have decoded it while we queued.
                cached(url)?.let { return@withPermit it }
                val f = File(dir, sha(url))
                // The file is used only if it is younger than `KEEP_MS`. For example, an 8-day-old
                // file yields null here and is downloaded again. Rewriting it also resets its
                // mtime.
                val bytes = if (f.isFile && System.currentTimeMillis() - f.lastModified() < KEEP_MS) {
                    runCatching { f.readBytes() }.getOrNull()
                } else null
                // A failed disk write is ignored, and the downloaded bytes are still decoded and
                // returned.
                val data = bytes ?: download(url)?.also { runCatching { keep(f, it) } }
                val img = data?.let {
                    runCatching { Image.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull()
                }
                // On failure the URL is added to `failed`, which `loadLogo` also checks, so it is
                // skipped by both loaders. The file is deleted so the same bad bytes are not read
                // again.
                if (img != null) synchronized(mem) { mem[url] = img } else { failed += url; runCatching { f.delete() } }
                img
            }
        }
    }

    /** Logo-sized decodes, LRU of up to 2000 entries. */
    private val small = object : LinkedHashMap<String, ImageBitmap>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 2000
    }

    /** Downloads larger than this are dropped. */
    const val MAX_BYTES = 3 * 1024 * 1024

    /** Logo-sized decode already available (memory only). */
    fun cachedLogo(url: String): ImageBitmap? = synchronized(small) { small[url] }

    /** Load a DOWNSCALED copy sized for logos (full-res on disk, decoded
     *  small in memory). Same disk cache as [load]. */
    suspend fun loadLogo(url: String, px: Int = 96): ImageBitmap? {
        if (!url.startsWith("http", true) || url in failed) return null
        cachedLogo(url)?.let { return it }
        val img = withContext(Dispatchers.IO) {
            gate.withPermit {
                cachedLogo(url)?.let { return@withPermit it }
                val f = File(dir, sha(url))
                val bytes = if (f.isFile && System.currentTimeMillis() - f.lastModified() < KEEP_MS) {
                    runCatching { f.readBytes() }.getOrNull()
                } else null
                val data = bytes ?: download(url)?.also { runCatching { keep(f, it) } }
                val decoded = data?.let {
                    // `shrink` closes the full-size decoded image, so only the small copy stays in
                    // memory.
                    runCatching { shrink(Image.makeFromEncoded(it), px).toComposeImageBitmap() }.getOrNull()
                }
                if (decoded != null) synchronized(small) { small[url] = decoded } else { failed += url; runCatching { f.delete() } }
                decoded
            }
        }
        return img
    }

    /** Downscale to ≤ [px] on the long edge (Skia bilinear). Keeps the source's
     *  aspect — portrait posters stay portrait. No-op if already small. */
    private fun shrink(src: Image, px: Int): Image {
        val long = maxOf(src.width, src.height)
        if (long <= px) return src
        // Worked example: a 600×900 source with `px` 96 gives long 900, w = 600·96/900 = 64 and h
        // = 96. The Long arithmetic keeps the product from overflowing, and the floor of 1 covers
        // extreme aspects such as 10000×5, where h would be 0.
        val w = (src.width.toLong() * px / long).toInt().coerceAtLeast(1)
        val h = (src.height.toLong() * px / long).toInt().coerceAtLeast(1)
        val surface = Surface.makeRasterN32Premul(w, h)
        surface.canvas.drawImageRect(
            src,
            Rect.makeWH(src.width.toFloat(), src.height.toFloat()),
            Rect.makeWH(w.toFloat(), h.toFloat()),
            SamplingMode.LINEAR,
            null,
            true,
        )
        val out = surface.makeImageSnapshot()
        src.close()   // the full-size source is transient — smalls are what we keep
        surface.close()
        return out
    }

    /** Redirect-following download with a size cap. Null on any failure
     *  (callers memoize the failure; the next app start retries). */
    private fun download(url: String): ByteArray? = runCatching {
        var u = URL(url)
        var hops = 0
        while (true) {
            val c = u.openConnection() as HttpURLConnection
            try {
                c.connectTimeout = 8000
                c.readTimeout = 12000
                // Redirects are followed by hand so the hops can be counted. This also lets a
                // redirect move between http and https, which `HttpURLConnection` will not follow
                // by itself.
                c.instanceFollowRedirects = false
                c.setRequestProperty("User-Agent", userAgent)
                when (val code = c.responseCode) {
                    in 300..399 -> {
                        // The post-increment lets hops 0 through 3 pass, so four redirects are
                        // followed and the fifth gives null.
                        if (hops++ >= 4) return@runCatching null
                        // `Location` is resolved against the current URL, so relative redirects
                        // work.
                        u = URL(u, c.getHeaderField("Location") ?: return@runCatching null)
                    }
                    // Only 200 yields bytes. Every other status, other 2xx codes included, gives
                    // null.
                    200 -> {
                        c.inputStream.use { input ->
                            val out = ByteArrayOutputStream()
                            val buf = ByteArray(16384)
                            var n = 0
                            while (true) {
                                val r = input.read(buf)
                                if (r < 0) break
                                n += r
                                // The running total is checked before each write, so anything past
                                // `MAX_BYTES` is discarded without buffering more.
                                if (n > MAX_BYTES) return@runCatching null
                                out.write(buf, 0, r)
                            }
                            return@runCatching out.toByteArray()
                        }
                    }
                    else -> return@runCatching null
                }
            } finally {
                // This runs for every exit from the `try`, including returns and each redirect
                // iteration.
                c.disconnect()
            }
        }
    }.getOrNull() as? ByteArray

    /** Writes [b] beside [f], then moves it into place whole, so a load running at the same time
     *  never reads half a file. */
    private fun keep(f: File, b: ByteArray) {
        val tmp = File.createTempFile(f.name, ".part", dir)
        try { tmp.writeBytes(b); Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE) }
        finally { tmp.delete() }
    }

    /**
     * The result is a 40-character lowercase hex SHA-1 of the URL's UTF-8 bytes, used as the disk
     * filename.
     */
    private fun sha(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Drop cached pictures older than [KEEP_MS]. */
    fun cleanUp() = runCatching {
        // A file is deleted when its mtime is older than now minus `KEEP_MS`. A missing folder
        // makes `listFiles` return null, so nothing happens, and errors are swallowed by
        // `runCatching`.
        val old = System.currentTimeMillis() - KEEP_MS
        dir.listFiles()?.forEach { if (it.lastModified() < old) it.delete() }
    }
}
