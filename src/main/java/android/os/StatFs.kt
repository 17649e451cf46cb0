/*
 * Reports free and total bytes for the filesystem holding a path, queried live on every read.
 */
package android.os

import java.io.File

/**
 * Tiny stand-in for android.os.StatFs. Backed by
 * java.io.File.{getUsableSpace,getTotalSpace}.
 */
class StatFs(path: String) {
    private val f = File(path)
    /**
     * Counts only bytes this JVM may write, so it can be below the raw free space.
     */
    val availableBytes: Long get() = f.usableSpace
    @Suppress("unused") val totalBytes: Long get() = f.totalSpace
}
