/*
 * Keeps the desktop app's user preferences as text values in DesktopStore and exposes them as
 * typed properties. Getters read the store on every access and fall back to a default when the
 * value is missing, unparsable or outside the allowed list. Setters write through put, which saves
 * the value and then bumps gen, so Compose code that reads gen recomposes and reads the new value.
 * The companion object holds the allowed option lists and the labels the UI shows for them.
 */
package org.jallero.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.jallero.desktop.data.DesktopStore
import org.jallero.player.AppSettings

/**
 * Desktop preferences, stored as key/value settings in [DesktopStore]. Backed by a Compose state
 * generation so the UI recomposes when a value changes. Per-playlist values (guide shift) are keyed
 * by playlist id, 0 is used for the global ones.
 */
class Prefs(private val store: DesktopStore) {
    /**
     * Counts changes. It is the only Compose state here, so a composable must read gen to be
     * notified when any preference changes.
     */
    var gen by mutableStateOf(0)
        private set

    /**
     * Reads a global value, using scope 0. The default d is returned only when the store has
     * nothing for k.
     */
    private fun s(k: String, d: String): String = store.setting(0, k, d)
    private fun put(k: String, v: Any) {
        store.setSetting(0, k, v.toString())
        // gen is bumped only after the store write, so a recomposition caused by it already sees
        // the new value.
        gen++
    }

    /**
     * A value is used only if it parses and, when ok is given, is in that list. For example, a
     * stored "20" for skipSecs is not in SKIPS, so it reads as 10.
     */
    private fun i(k: String, d: Int, ok: List<Int>? = null) = s(k, d.toString()).toIntOrNull().let { if (it != null && (ok == null || it in ok)) it else d }
    /**
     * Only the exact text "1" is true, so a stored "true" reads as false.
     */
    private fun b(k: String, d: Boolean) = s(k, if (d) "1" else "0") == "1"
    private fun pb(k: String, v: Boolean) = put(k, if (v) "1" else "0")
    /**
     * Forces readers to recompose without writing anything.
     */
    fun touch() { gen++ }

    var channelOrder: Int
        get() = i("channelOrder", ORDER_PROVIDER, ORDERS)
        set(v) = put("channelOrder", v)
    var cleanNames: Boolean
        get() = b("cleanNames", false)
        set(v) = pb("cleanNames", v)
    var nameRemove: String
        get() = s("nameRemove", "")
        set(v) = put("nameRemove", v.take(400))
    var startLast: Boolean
        get() = b("startLast", false)
        set(v) = pb("startLast", v)
    var bigBuffer: Boolean
        get() = b("bigBuffer", false)
        set(v) = pb("bigBuffer", v)
    var hls: Boolean
        get() = b("hls", false)
        set(v) = pb("hls", v)

    var userAgent: String
        get() = s("userAgent", "")
        set(v) = put("userAgent", v.trim().take(200))

    var soundLang: String
        get() = s("soundLang", "")
        set(v) = put("soundLang", v)   // ISO-639 pref, "" = default
    var subLang: String
        get() = s("subLang", "")
        set(v) = put("subLang", v)
    /**
     * Any stored key not in VOD_SORTS reads back as "provider".
     */
    var vodSort: String
        get() = s("vodSort", "provider").let { if (it in VOD_SORTS) it else "provider" }
        set(v) = put("vodSort", v)
    /**
     * Setters of the list-backed ints do not check the value. Setting 20 stores "20", but the
     * getter still returns 10.
     */
    var skipSecs: Int
        get() = i("skipSecs", 10, SKIPS)
        set(v) = put("skipSecs", v)
    var timeshift: Boolean
        get() = b("timeshift", true)
        set(v) = pb("timeshift", v)
    var keepMin: Int
        get() = i("keepMin", 60, KEEPS)
        set(v) = put("keepMin", v)

    var clock24: Boolean
        get() = b("clock24", true)
        set(v) = pb("clock24", v)

    var recBefore: Int
        get() = i("recBefore", 2, REC_BEFORE)
        set(v) = put("recBefore", v)
    var recAfter: Int
        get() = i("recAfter", 5, REC_AFTER)
        set(v) = put("recAfter", v)

    var recFolder: String
        get() = s("recFolder", "")
        set(v) = put("recFolder", v)
    /**
     * Stored in AppSettings rather than DesktopStore, so the setter bumps gen itself instead of
     * going through put.
     */
    var tmdbOn: Boolean
        get() = AppSettings.tmdbOn
        set(v) {
            AppSettings.tmdbOn = v
            gen++
        }
    var usageOn: Boolean
        get() = b("usageOn", true)
        set(v) = pb("usageOn", v)

    var pinWaitMin: Int
        get() = i("pinWaitMin", 0, PIN_WAITS)
        set(v) = put("pinWaitMin", v)
    /** The parental PIN's hash ([Parental]); "" = no PIN. */
    var pin: String
        get() = s("pinHash", "")
        set(v) = put("pinHash", v)

    var lockSettings: Boolean
        get() = b("lockSettings", true)
        set(v) = pb("lockSettings", v)

    /** Guide shift in whole hours for playlist [pid], clamped to -12..12; 0 = no shift (default). */
    fun guideShift(pid: Long): Int = store.setting(pid, "guideShift", "0").toIntOrNull()?.coerceIn(-12, 12) ?: 0
    /**
     * Clamps before saving, so 15 is stored as 12. The value is kept under the playlist's own
     * scope, not scope 0.
     */
    fun setGuideShift(pid: Long, h: Int) {
        store.setSetting(pid, "guideShift", h.coerceIn(-12, 12).toString())
        gen++
    }

    companion object {
        const val ORDER_PROVIDER = 0
        const val ORDER_NAME = 1
        const val ORDER_NUMBER = 2
        const val ORDER_MINE = 3
        /**
         * Must match the ORDER_* constants, because i() turns any other stored order into
         * ORDER_PROVIDER.
         */
        val ORDERS = listOf(ORDER_PROVIDER, ORDER_NAME, ORDER_NUMBER, ORDER_MINE)
        val VOD_SORTS = listOf("provider", "az", "za", "newest", "rating")
        /**
         * Unknown modes get the provider-order label, which is the same fallback the getter uses.
         */
        fun orderLabel(m: Int) = when (m) {
            ORDER_NAME -> "Name A–Z"; ORDER_NUMBER -> "Channel number"; ORDER_MINE -> "My order (right-click › Move)"; else -> "Provider order"
        }
        fun vodSortLabel(k: String) = when (k) {
            "newest" -> "Newest first"; "rating" -> "Best rated"; "az" -> "Name A–Z"
            "za" -> "Name Z–A"; else -> "Provider order"
        }

        val SKIPS = listOf(10, 15, 30, 60)
        val KEEPS = listOf(15, 30, 60, 120)
        val REC_BEFORE = listOf(0, 1, 2, 5, 10)
        val REC_AFTER = listOf(0, 2, 5, 10, 15, 30, 60)
        val PIN_WAITS = listOf(0, 10, 30, 60)

        /** Human label for a PIN auto-pop timeout (minutes); 0 = every time. */
        fun pinWaitLabel(min: Int) = when (min) {
            0 -> "Every time"
            // Only 60 has its own text. Other values are shown in minutes, so 30 becomes "After 30
            // min".
            60 -> "After 1 hour"
            else -> "After $min min"
        }

        val LANGS = listOf(
            "" to "The stream's choice",
            "en" to "English", "fr" to "French", "es" to "Spanish", "de" to "German",
            "it" to "Italian", "pt" to "Portuguese", "ar" to "Arabic", "tr" to "Turkish",
            "nl" to "Dutch", "pl" to "Polish", "ru" to "Russian", "hi" to "Hindi",
            "hy" to "Armenian", "el" to "Greek", "fa" to "Persian", "ro" to "Romanian",
            "sv" to "Swedish", "zh" to "Chinese", "ja" to "Japanese", "ko" to "Korean",
        )
        /**
         * Codes not in LANGS come back unchanged, so "uk" shows as "uk". The empty code maps to
         * "The stream's choice".
         */
        fun langName(c: String) = LANGS.firstOrNull { it.first == c }?.second ?: c
    }
}
