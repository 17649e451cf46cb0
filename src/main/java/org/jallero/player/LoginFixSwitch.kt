/*
 * holds one cached on/off switch, read lazily from the stored AppSettings.slRule json, replaced by
 * each feed through onFeed, and written back to the store so the next launch starts from it. a
 * missing or unreadable rule leaves the switch on.
 */
package org.jallero.player

import androidx.annotation.VisibleForTesting
import org.json.JSONObject

object LoginFixSwitch {

    /**
     * null means nothing usable was found; off only when this is exactly true.
     */
    @Volatile private var offCache: Boolean? = null
    @Volatile private var read = false

    // anything that isn't the exact json we expect tells us nothing: null.
    // the result says whether the switch is off.
    fun parse(v: Any?): Boolean? = when (v) {
        false -> true                         // bare false -> off
        true -> false                         // bare true -> not off
        is JSONObject -> {
            if (v.toString().length > 1024) null
            else v.optBoolean("off", false)
        }
        else -> null
    }

    private val off: Boolean
        get() {
            if (!read) {
                offCache = (AppSettings.slRule.ifEmpty { null })
                    ?.let { runCatching { parse(JSONObject(it)) }.getOrNull() }
                if (AppSettings.ready) read = true   // un-ready store re-asks
            }
            return offCache == true
        }

    // an unparseable feed or an unparseable "sl" value changes nothing here:
    // keep the last good one. a feed without "sl" means not off.
    fun onFeed(feed: String) {
        val json = runCatching { JSONObject(feed) }.getOrNull() ?: return
        val sl = json.opt("sl")
        // a json null "sl" reaches parse as a non-boolean and returns early; an "sl" of
        // {"off":true} gives o = true.
        val o = if (sl == null) false else parse(sl) ?: return
        offCache = o
        read = true
        // the stored form re-reads to the same state: {"off":true} parses to off, and the empty
        // string becomes null, i.e. on.
        AppSettings.slRule = if (o) "{\"off\":true}" else ""
    }

    fun on(): Boolean = !off

    @VisibleForTesting
    fun setOffForTest(o: Boolean?) {
        offCache = o
        read = true
    }

    @VisibleForTesting
    fun resetForTest() {
        offCache = null
        read = false
    }
}
