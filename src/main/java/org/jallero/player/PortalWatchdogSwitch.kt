/*
 * Caches whether the watchdog is off. The flag loads lazily from AppSettings.wdRule and is
 * replaced and persisted by each accepted feed; on() returns the inverse, so an unknown rule means
 * on.
 */
package org.jallero.player

import androidx.annotation.VisibleForTesting
import org.json.JSONObject

object PortalWatchdogSwitch {
    // null = no rule known
    @Volatile private var offCache: Boolean? = null

    @Volatile private var read = false

    /**
     * A literal false maps to true (off), and an object of at most 1024 chars gives its off field;
     * anything else is null.
     */
    fun parse(v: Any?): Boolean? =
        when { v == false -> true
            v is JSONObject -> if (v.toString().length <= 1024) v.optBoolean("off", false) else null
            else -> null }

    private fun getOff(): Boolean {
        if (!read) {
            // first access: read the persisted rule
            offCache = AppSettings.wdRule.takeIf { it.isNotEmpty() }
                ?.let { runCatching { parse(JSONObject(it)) }.getOrNull() }
            // Until settings are ready the flag stays unlatched, so the read repeats on each call.
            if (AppSettings.ready) read = true
        }
        return offCache == true
    }

    fun onFeed(feed: String) {
        val o = runCatching { JSONObject(feed) }.getOrNull() ?: return
        // A feed without wd clears the rule, while an unparseable wd leaves all state unchanged.
        val v = if (o.has("wd")) parse(o.opt("wd")) ?: return else false
        offCache = v; read = true
        AppSettings.wdRule = if (v) "{\"off\":true}" else ""
    }

    fun on(): Boolean = !getOff()

    @VisibleForTesting fun setOffForTest(o: Boolean?) { offCache = o; read = true }

    @VisibleForTesting fun resetForTest() { offCache = null; read = false }
}
