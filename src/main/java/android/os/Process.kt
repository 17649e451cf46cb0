/*
 * Lowers the calling thread's Java priority in place of Android thread priority control.
 */
package android.os

/** Tiny stand-in for android.os.Process. Only the priority knob we use. */
object Process {
    /**
     * Accepted only for source compatibility, because setThreadPriority ignores its argument.
     */
    const val THREAD_PRIORITY_BACKGROUND = 10
    fun setThreadPriority(@Suppress("UNUSED_PARAMETER") p: Int) {
        // The requested priority is ignored; the calling thread gets the lowest priority.
        Thread.currentThread().priority = Thread.MIN_PRIORITY
    }
}
