/*
 * Serves registered taps over plain HTTP/1.0 on a loopback port that the first url call opens.
 * Each accepted connection gets its own daemon thread. That thread reads the request path as a tap
 * id and an optional byte offset. It then streams the tap's ring from that position until the tap
 * is forgotten or replaced, ends, or the reader disconnects.
 */
package org.jallero.desktop.live

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Loopback byte server: every LiveTap is served at
 *   http://127.0.0.1:<port>/<id>/<offset>
 * A reader joins at the tap's live position (or the given offset) and follows
 * the ring; a reader that falls off the window's tail is resynced to the
 * window's start.
 */
object TapServer {
    private val taps = ConcurrentHashMap<String, LiveTap>()
    @Volatile private var server: ServerSocket? = null
    val served = AtomicInteger(0)  // how many readers attached, ever

    @Synchronized
    private fun port(): Int {
        // Reuses the listening socket while it is open, so all URLs share one port; @Synchronized
        // keeps concurrent first calls from opening two sockets.
        server?.let { if (!it.isClosed) return it.localPort }
        val s = ServerSocket(0, 16, InetAddress.getLoopbackAddress())
        server = s
        Thread({
            while (!s.isClosed) {
                val c = runCatching { s.accept() }.getOrNull() ?: continue
                Thread({ serve(c) }, "flex-tapserve").apply { isDaemon = true }.start()
            }
        }, "flex-tapserver").apply { isDaemon = true }.start()
        return s.localPort
    }

    fun url(tap: LiveTap, offset: Long): String {
        taps[tap.id] = tap
        return "http://127.0.0.1:${port()}/${tap.id}/$offset"
    }

    fun forget(tap: LiveTap) { taps.remove(tap.id) }

    private fun serve(c: Socket) {
        c.use { s ->
            s.soTimeout = 10_000
            val r = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.ISO_8859_1), 8192)
            val requestLine = r.readLine() ?: ""
            var line: String?
            do { line = r.readLine() } while (line != null && line.isNotEmpty())
            val parts = requestLine.split(' ').getOrNull(1)?.trim('/')?.split('/').orEmpty()
            val tap = parts.getOrNull(0)?.let { taps[it] }
            val out = s.getOutputStream()
            if (tap == null) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
                return
            }
            // A missing or non-numeric offset starts the reader at the tap's live position.
            var pos = parts.getOrNull(1)?.toLongOrNull() ?: tap.liveOffset()
            out.write(
                ("HTTP/1.0 200 OK\r\nContent-Type: video/mp2t\r\n" +
                    "Cache-Control: no-store\r\nConnection: close\r\n\r\n").toByteArray()
            )
            out.flush()
            served.incrementAndGet()
            val buf = ByteArray(188 * 512)
            try {
                // This is an identity check: forget, or registering another tap under the same id,
                // ends this stream.
                while (taps[tap.id] === tap) {
                    val n = tap.ring.read(pos, buf, 0, buf.size)
                    if (n > 0) {
                        out.write(buf, 0, n)
                        pos += n
                    } else if (n < 0) {
                        // fell off the window's tail: resync, re-align packet phase
                        val s2 = tap.ring.start
                        // Rounds up to the next multiple of 188, the MPEG-TS packet size. For
                        // example, start 1000 gives 1000 + (188 - 60) % 188 = 1128.
                        pos = s2 + (188 - s2 % 188) % 188
                    } else {
                        // With no data yet, this flushes what was buffered and ends if the tap
                        // failed or closed; otherwise it polls again after 40 ms.
                        out.flush()
                        if (tap.state == LiveTap.State.FAILED || tap.state == LiveTap.State.CLOSED) return
                        Thread.sleep(40)
                    }
                }
            } catch (e: IOException) { /* reader went away */ }
        }
    }
}
