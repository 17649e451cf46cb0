/*
 * Runs thread bodies so that Exceptions do not escape: an interrupt is re-flagged on the current
 * thread, other Exceptions are kept in lastError, and factory wraps every Runnable this way.
 */
package org.jallero.player

import java.util.concurrent.ThreadFactory

object SafeThreads {
    @Volatile var lastError: Throwable? = null

    fun guard(name: String, block: () -> Unit) {
        try { block() }
        catch (e: InterruptedException) { Thread.currentThread().interrupt() }
        catch (e: Exception) {
            lastError = e
        }
    }

    fun factory(name: String, daemon: Boolean = true, priority: Int = Thread.NORM_PRIORITY) =
        ThreadFactory { r ->
            Thread({ guard(name) { r.run() } }, name).apply { isDaemon = daemon; setPriority(priority) }
        }
}
