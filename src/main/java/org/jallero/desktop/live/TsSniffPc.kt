/*
 * Classifies the start of a buffer as a transport stream, when the sync byte repeats at 188-byte
 * packet spacing, or as an HLS playlist by its #EXTM3U header.
 */
package org.jallero.desktop.live

object TsSniffPc {
    enum class Kind { TS, HLS, UNKNOWN }
    fun kind(b: ByteArray, n: Int): Kind {
        for (i in 0 until minOf(188, n)) {
            if (b[i] == 0x47.toByte() && (i + 188 >= n || b[i + 188] == 0x47.toByte()) && (i + 376 >= n || b[i + 376] == 0x47.toByte()) && i + 188 < n) return Kind.TS
        }
        val t = String(b, 0, minOf(n, 64), Charsets.UTF_8).trimStart('\uFEFF', ' ', '\r', '\n', '\t')
        return if (t.startsWith("#EXTM3U")) Kind.HLS else Kind.UNKNOWN
    }
}
