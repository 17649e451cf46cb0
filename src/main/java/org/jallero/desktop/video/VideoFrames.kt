/*
 * Receives libvlc's decoded video into Skia bitmaps for Compose to draw. format sizes and
 * allocates the buffers and resets the indices; for each picture, lockCb gives VLC a buffer other
 * than the front one, and display makes it the front and bumps version. current reads the front
 * bitmap, still swaps in one image and clear hides the frame, all under lock, because VLC calls in
 * from its own threads.
 */
package org.jallero.desktop.video

import androidx.compose.runtime.mutableLongStateOf
import com.sun.jna.CallbackThreadInitializer
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

/**
 * Triple-buffered BGRA software video frames. VLC writes into one buffer while the latest
 * completed frame is read from another.
 */
class VideoFrames(private val maxWidth: () -> Int) {
    /** Size of the frames being produced, capped to [maxWidth] and rounded down to even. */
    @Volatile
    var width = 0
        private set
    @Volatile
    var height = 0
        private set
    // Bumped whenever the shown frame changes so Compose redraws.
    private val versionState = mutableLongStateOf(0L)
    var version: Long
        get() = versionState.longValue
        private set(v) { versionState.longValue = v }

    private val lock = Any()
    // Triple-buffered: the buffer being written, the front buffer to show, and a spare.
    private var bufs = arrayOf<Bitmap>()
    private var addrs = LongArray(0)
    @Volatile
    private var writing = 0 // index of the buffer VLC is currently filling between lock/display
    @Volatile
    private var front = -1 // index of the latest completed frame to show

    // Old buffers are released after a short delay rather than immediately.
    private val retire = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "flex-frames").apply { isDaemon = true }
    }

    val format = object : VideoFormatCb {
        override fun invoke(
            opaque: PointerByReference,
            chroma: Pointer,
            width: IntByReference,
            height: IntByReference,
            pitches: Pointer,
            lines: Pointer,
        ): Int {
            val cw = width.value
            val ch = height.value
            // A zero or negative size refuses the format, so no buffers are allocated.
            if (cw <= 0 || ch <= 0) return 0

            // Cap the width to maxWidth (at least 320), keeping the aspect ratio; sizes are made even.
            val maxW = maxWidth().coerceAtLeast(320)
            val frameW: Int
            val frameH: Int
            // Example: a 3840x2160 source with maxWidth 1280 becomes 1280x720; a 1921x1081 source
            // under the cap becomes 1920x1080.
            if (cw > maxW) {
                frameW = maxW and 1.inv()
                // The multiplication is done in Long so that a tall source times maxW can't
                // overflow Int before the division.
                frameH = (ch.toLong() * maxW / cw).toInt() and 1.inv()
            } else {
                frameW = cw and 1.inv()
                frameH = ch and 1.inv()
            }

            // RV32 matches the BGRA_8888 layout of the bitmaps, so no color shuffle is needed.
            chroma.write(0, "RV32".toByteArray(Charsets.US_ASCII), 0, 4)
            width.value = frameW
            height.value = frameH
            // Four bytes per pixel for RV32 with no row padding, which matches the row bytes
            // passed to allocPixels.
            pitches.setInt(0, frameW * 4)
            lines.setInt(0, frameH)

            val info = ImageInfo(frameW, frameH, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
            val newBufs = Array(3) { Bitmap().apply { allocPixels(info, frameW * 4) } }
            val stale = synchronized(lock) {
                val s = bufs
                bufs = newBufs
                addrs = LongArray(3) { newBufs[it].peekPixels()!!.addr }
                // With front at -1, current returns null until the first picture in the new size
                // is displayed.
                front = -1
                writing = 0
                this@VideoFrames.width = frameW
                this@VideoFrames.height = frameH
                s
            }

            // current hands out a bitmap outside the lock, so the delay lets a renderer finish
            // drawing an old bitmap before it is closed; the first format call has nothing to
            // retire.
            if (stale.isNotEmpty()) retire.schedule({ stale.forEach { runCatching { it.close() } } }, 2, TimeUnit.SECONDS)
            return 1
        }
    }

    val cleanup = object : VideoCleanupCb {
        override fun invoke(opaque: Pointer?) = clear()
    }

    val lockCb = object : VideoLockCb {
        override fun invoke(opaque: Pointer?, planes: Pointer): Pointer? {
            synchronized(lock) {
                // addrs is empty before the first format call and after still, and then VLC gets
                // no plane pointer.
                if (addrs.isEmpty()) return null
                // Write into the buffer after the one being shown.
                writing = if (front < 0) 0 else (front + 1) % addrs.size
                planes.setPointer(0, Pointer(addrs[writing]))
            }
            return null
        }
    }

    val display = object : VideoDisplayCb {
        override fun invoke(opaque: Pointer?, picture: Pointer?) {
            synchronized(lock) {
                // Covers the case where still has replaced bufs with a single bitmap while writing
                // pointed past it.
                if (writing !in bufs.indices) return
                bufs[writing].notifyPixelsChanged()
                front = writing
            }
            // Incremented after leaving the lock, so the Compose state write never happens while
            // lock is held.
            version++
        }
    }

    // VLC invokes these from its own threads; keep those threads attached to the JVM
    // instead of detaching after each call.
    init {
        val keep = CallbackThreadInitializer(true, false, "flex-vlc-video")
        listOf(format, cleanup, lockCb, display).forEach {
            Native.setCallbackThreadInitializer(it, keep)
        }
    }

    /** The current frame, for the renderer to draw. */
    fun current(): Bitmap? = synchronized(lock) { bufs.getOrNull(front) }

    /** Show a static image instead of the live video stream. */
    fun still(b: Bitmap) {
        synchronized(lock) {
            bufs = arrayOf(b)
            addrs = LongArray(0)
            // Because addrs is now empty, lockCb gives out no buffers, so the still image stays
            // shown until the next format call.
            front = 0
            width = b.width
            height = b.height
        }
        version++
    }

    /** Drops the frame being shown. */
    fun clear() {
        synchronized(lock) { front = -1 }
        version++
    }

    /** Lets the retiring thread end once its waiting work is done; for a released player. */
    fun close() = retire.shutdown()
}
