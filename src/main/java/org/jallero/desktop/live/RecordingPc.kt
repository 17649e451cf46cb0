/*
 * Writes bytes delivered by a tap to a file through a 1 MiB buffer, counting bytes and breaks,
 * until stop closes the file. The companion picks the output folder and a file name that does not
 * yet exist there. Writes and stop take the same lock, so no write reaches a closed stream.
 */
package org.jallero.desktop.live

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Desktop capture sink: the live tap's bytes streamed straight to a .ts file.
 * Stopping keeps whatever was captured; a recording with zero bytes deletes
 * its empty file.
 */
class RecordingPc(val channelName: String, val file: File) : TapSink {
    val startedAt: Long = System.currentTimeMillis()
    @Volatile var bytes = 0L
        private set
    @Volatile var breaks = 0
        private set
    private val out = BufferedOutputStream(FileOutputStream(file), 1 shl 20)
    @Volatile private var closed = false

    override fun onBytes(b: ByteArray, off: Int, len: Int) {
        synchronized(this) {
            if (closed) return
            out.write(b, off, len)
            bytes += len
        }
    }

    override fun onBreak() { breaks++ }

    /** Finalize. Returns true if anything was captured, false otherwise. */
    fun stop(): Boolean {
        synchronized(this) {
            // A second stop only reports the outcome; it neither closes nor deletes again.
            if (closed) return bytes > 0
            closed = true
            runCatching { out.flush(); out.close() }
            return if (bytes == 0L) { file.delete(); false } else true
        }
    }

    companion object {
        /** Custom folder. Null = default. */
        @Volatile var custom: File? = null

        private val stamp = SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.ROOT)

        /** Target folder: the custom one if usable, else ~/Videos/Flex Player. */
        val folder: File
            get() {
                val chosen = custom
                val dir = if (chosen != null && (chosen.isDirectory || chosen.mkdirs())) chosen
                    else File(System.getProperty("user.home"), "Videos" + File.separator + "Flex Player")
                dir.mkdirs()
                return dir
            }

        /** Collision-proof target for a finished recording. */
        fun fileFor(name: String, dir: File = folder): File {
            // Path separators, reserved characters and control characters become spaces, and
            // whitespace runs collapse. The name is capped at 80 characters, and a blank result
            // falls back to Channel.
            val safe = name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ")
                .replace(Regex("\\s+"), " ").trim().take(80).ifEmpty { "Channel" }
            var f = File(dir, "$safe ${stamp.format(Date())}.ts")
            var i = 2
            // Each clash appends a counter starting at 2. The timestamp is formatted again on
            // every pass, so it can change if a minute boundary passes.
            while (f.exists()) {
                f = File(dir, "$safe ${stamp.format(Date())} ($i).ts"); i++
            }
            return f
        }
    }
}
