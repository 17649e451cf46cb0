/*
 * Runs posted work on the Swing event dispatch thread, at once or after a delay; the looper
 * argument is never stored.
 */
package android.os

import javax.swing.SwingUtilities
import javax.swing.Timer

/** Posts to the Swing EDT standing in for Android's main thread. */
class Handler(looper: Looper) {
    fun post(r: Runnable): Boolean { SwingUtilities.invokeLater(r); return true }

    fun postDelayed(r: Runnable, ms: Long): Boolean {
        // Negative delays clamp to zero, and the timer fires its action on the event dispatch
        // thread.
        val t = Timer(ms.toInt().coerceAtLeast(0)) { r.run() }
        t.isRepeats = false
        t.start()
        return true
    }
}
