/*
 * Stores an unbounded byte stream in a fixed-size file addressed by absolute stream position,
 * where position p lives at file offset p % cap. Writes are serialized, while reads run
 * unsynchronized and detect overwritten data through start, which trails the pending write end by
 * cap bytes.
 */
package org.jallero.desktop.live

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * Byte ring of [cap] bytes backed by a RandomAccessFile; the file is deleted on close.
 */
class TsRingPc(val file: File, val cap: Long) : Closeable {
    private val raf = RandomAccessFile(file, "rw")
    private val ch: FileChannel = raf.channel
    @Volatile var end: Long = 0L; private set
    @Volatile private var writing: Long = 0L
    val start: Long get() = (writing - cap).coerceAtLeast(0L)
    @Volatile var closed = false; private set

    @Synchronized fun write(b: ByteArray, off: Int, len: Int) {
        var o = off; var n = len
        while (n > 0) {
            val p = end % cap; val k = minOf(n.toLong(), cap - p).toInt()
            // writing is raised before the bytes land, so start already excludes the region about
            // to be overwritten and readers stop relying on it.
            writing = end + k
            val bb = ByteBuffer.wrap(b, o, k)
            var at = p
            while (bb.hasRemaining()) at += ch.write(bb, at)
            end += k; o += k; n -= k
        }
    }
    fun read(pos: Long, b: ByteArray, off: Int, len: Int): Int {
        if (pos < start) return -1
        val avail = end - pos; if (avail <= 0) return 0
        var n = minOf(len.toLong(), avail).toInt(); var done = 0
        while (n > 0) {
            val p = (pos + done) % cap; val k = minOf(n.toLong(), cap - p).toInt()
            val bb = ByteBuffer.wrap(b, off + done, k)
            var at = p
            while (bb.hasRemaining()) { val r = ch.read(bb, at); if (r < 0) break; at += r }
            done += k; n -= k
        }
        // Rechecked after copying because a concurrent write may have overwritten pos in the
        // meantime; -1 then tells the caller its data is gone.
        if (pos < start) return -1
        return done
    }
    override fun close() { if (!closed) { closed = true; runCatching { ch.close() }; runCatching { raf.close() }; runCatching { file.delete() } } }
}
