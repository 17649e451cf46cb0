/*
 * Tests LiveTap, which reads a live MPEG-TS stream from a URL supplier into files in a directory
 * (capped here at 8 shl 20 = 8,388,608 bytes) and serves what it kept at local URLs. The first
 * test hands playback over to the tap and checks the served bytes against the clip at the
 * advertised offset and from offset zero. The second feeds it a server whose every answer ends
 * after a short piece and counts how often the tap reconnects.
 */
package org.jallero.desktop.live

import org.jallero.Standins
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import com.sun.net.httpserver.HttpServer
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.URL
import kotlin.io.path.createTempDirectory

class LiveTapTest {
    /**
     * readFully reads exactly n bytes or throws when the stream ends first, so a short answer
     * fails the test and is never compared.
     */
    private fun read(url: String, n: Int) = ByteArray(n).also { DataInputStream(URL(url).openStream()).use { s -> s.readFully(it) } }

    @Test
    fun tapServerHandsOnWhatTheTapKept() {
        val clip = Standins.clip.readBytes()
        val tap = LiveTap({ "${Standins.base}/stream/101.ts" }, "test", createTempDirectory().toFile(), cap = 8L shl 20).start()
        try {
            val first = tap.beginHandoff(true)!!
            assertEquals(LiveTap.State.RECORDING, tap.state)
            val live = read(first, 188 * 20)
            // The last path segment of a handoff URL is a byte offset into what the tap has kept,
            // and it must fall on a 188-byte packet boundary.
            val at = first.substringAfterLast('/').toLong()
            assertEquals(0L, at % 188)
            // The bytes at that offset must equal the clip at offset modulo clip size, which is
            // how the test matches a point in a source that plays the clip again and again.
            assertArrayEquals(clip.copyOfRange((at % clip.size).toInt(), (at % clip.size).toInt() + 188 * 20), live)
            assertArrayEquals(clip.copyOfRange(0, 188 * 50), read(tap.offsetUrl(0L), 188 * 50))
        } finally {
            tap.close()
        }
    }

    @Test
    fun breaksWithRecordingBetweenThemDontEndTheTap() {
        // Each answer is a short piece of the clip, then the end: a break after every pass.
        val piece = Standins.clip.readBytes().copyOf(188 * 60)
        // Port 0 lets the system pick a free port, which the URL supplier reads back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { x -> x.sendResponseHeaders(200, piece.size.toLong()); x.responseBody.use { it.write(piece) } }
            start()
        }
        val tap = LiveTap({ "http://127.0.0.1:${server.address.port}/live.ts" }, "test", createTempDirectory().toFile(), cap = 8L shl 20).start()
        try {
            val end = System.currentTimeMillis() + 40_000
            // The wait ends once connections pass MAX_RECONNECTS + 2, the tap fails, or 40 seconds
            // go by; a FAILED tap stops early and leaves the count short.
            while (tap.connections.get() <= LiveTap.MAX_RECONNECTS + 2 && tap.state != LiveTap.State.FAILED && System.currentTimeMillis() < end)
                Thread.sleep(100)
            // One connection more than MAX_RECONNECTS + 2 shows that breaks with data recorded
            // between them do not use up the reconnect limit.
            assertEquals(LiveTap.MAX_RECONNECTS + 3, tap.connections.get())
        } finally {
            tap.close()
            server.stop(0)
        }
    }
}
