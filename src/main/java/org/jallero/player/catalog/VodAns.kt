/*
 * Models each VOD backend result as one subclass of a sealed class, so a `when` over VodAns covers
 * every case without an else branch.
 */
package org.jallero.player.catalog

/** One VOD answer from the backend. */
sealed class VodAns {
    /** The answer's payload. */
    class Ok(val js: Any?) : VodAns()
    /** Nothing found; carries the shape that was seen, if any. */
    class None(val shape: VodShape? = null) : VodAns()
    object Refused : VodAns()  // account refused
    object NoSession : VodAns()
    /** The body's shape didn't match the expected shape. */
    class Odd(val shape: VodShape) : VodAns()
}
