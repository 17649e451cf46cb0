package org.jallero.desktop.live

import org.jallero.Standins
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.DataInputStream
import java.net.URL
import kotlin.io.path.createTempDirectory

class LiveTapTest {
    private fun read(url: String, n: Int) = ByteArray(n).also { DataInputStream(URL(url).openStream()).use { s -> s.readFully(it) } }

    @Test
    fun tapServerHandsOnWhatTheTapKept() {
        val clip = Standins.clip.readBytes()
        val tap = LiveTap({ "${Standins.base}/stream/101.ts" }, "test", createTempDirectory().toFile(), cap = 8L shl 20).start()
        try {
            val first = tap.beginHandoff(true)!!
            assertEquals(LiveTap.State.RECORDING, tap.state)
            val live = read(first, 188 * 20)
            val at = first.substringAfterLast('/').toLong()
            assertEquals(0L, at % 188)
            assertArrayEquals(clip.copyOfRange((at % clip.size).toInt(), (at % clip.size).toInt() + 188 * 20), live)
            assertArrayEquals(clip.copyOfRange(0, 188 * 50), read(tap.offsetUrl(0L), 188 * 50))
        } finally {
            tap.close()
        }
    }
}
