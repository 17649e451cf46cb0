/*
 * Models one main looper bound to the Swing event dispatch thread; off that thread myLooper
 * returns null.
 */
package android.os

import javax.swing.SwingUtilities

/** Looper.getMainLooper() = the Swing EDT; myLooper() != null iff on the EDT. */
class Looper private constructor() {
    companion object {
        /**
         * Sole instance, since the constructor is private, so identity comparisons between loopers
         * hold.
         */
        private val MAIN = Looper()
        @JvmStatic fun getMainLooper(): Looper = MAIN
        @JvmStatic fun myLooper(): Looper? = if (SwingUtilities.isEventDispatchThread()) MAIN else null
    }
}
