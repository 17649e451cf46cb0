/*
 * The parental PIN of the desktop app: it is kept, hashed, with the other settings in Prefs. Once
 * typed, it isn't asked again until the wait chosen in Settings (prefs.pinWaitMin) has run out;
 * a wait of 0 asks every time.
 */
package org.jallero.desktop

import java.security.MessageDigest

class Parental(private val prefs: Prefs) {
    /** When the PIN was last typed right. */
    @Volatile private var passedAt = 0L

    val hasPin: Boolean get() = prefs.pin.isNotEmpty()

    /** Set by [passOnce] until the action it lets through has run. */
    @Volatile private var passing = false

    /** A PIN is set and its last typing is older than the wait, unless an action was just let through. */
    fun needed(): Boolean = !passing && hasPin &&
        (prefs.pinWaitMin == 0 || System.currentTimeMillis() - passedAt >= prefs.pinWaitMin * 60_000L)

    /** The PIN was typed right just now: checks pass, even with a wait of 0, until [passed]. */
    fun passOnce() { passedAt = System.currentTimeMillis(); passing = true }

    /** The action that the PIN let through has run. */
    fun passed() { passing = false }

    fun check(pin: String): Boolean = hasPin && hash(pin) == prefs.pin

    /** Sets the PIN, or clears it with "". */
    fun setPin(pin: String) { prefs.pin = if (pin.isEmpty()) "" else hash(pin); passedAt = 0L }

    private fun hash(pin: String): String =
        MessageDigest.getInstance("SHA-256").digest(("flex-pin:$pin").toByteArray()).joinToString("") { "%02x".format(it) }
}
