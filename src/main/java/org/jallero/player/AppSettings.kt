/*
 * Exposes desktop settings as properties that read and write a Java preferences node on every
 * access, returning a default when a key is unset.
 */
package org.jallero.player

import java.util.prefs.Preferences

// Desktop settings store, kept in the user's Java preferences.
object AppSettings {
    /**
     * No value is cached in this object, so each getter and setter goes straight to this node.
     */
    private val p = Preferences.userRoot().node("flexplayer/settings")
    val ready: Boolean get() = true
    var slRule: String
        get() = p.get("slRule", "")
        set(v) = p.put("slRule", v)
    var wdRule: String
        get() = p.get("wdRule", "")
        set(v) = p.put("wdRule", v)
    /**
     * Unlike the string settings, this one defaults to true when nothing is stored.
     */
    var tmdbOn: Boolean
        get() = p.getBoolean("tmdbOn", true)
        set(v) = p.putBoolean("tmdbOn", v)
    /**
     * When TMDB lookups were switched off. Held in memory only, so a restart resets it.
     */
    @Volatile var tmdbOffAt: Long = 0L
    /** Preferred subtitle language; empty by default. */
    var subLang: String
        get() = p.get("subLang", "")
        set(v) = p.put("subLang", v)
}
