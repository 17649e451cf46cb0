/*
 * Drives the guide, reminder and channel-list actions of the desktop player, and changes shared
 * model state such as notice, remindKeys, alert, list and channels. Guide refresh and fill work
 * run on the io scope. Reminder edits go straight to the DesktopStore, then reload remindKeys from
 * it and poke the Reminders clock so it sees the change. A reminder is keyed by channel id and
 * show start. A guide tap is sent to live play, catch-up, a notice or a reminder toggle depending
 * on the clock, and channel lists are rebuilt from the store per key, with hidden channels
 * dropped.
 */
package org.jallero.desktop

import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jallero.desktop.data.DesktopStore
import org.jallero.desktop.guide.FillWords
import org.jallero.desktop.guide.GuideFillJob
import org.jallero.desktop.guide.Reminders
import org.jallero.player.catalog.Channel
import org.jallero.player.catalog.Prog
import org.jallero.player.catalog.Provider
import org.jallero.player.catalog.PublicGuide
import org.jallero.player.catalog.Reminder

// This file shows part 9 of 13 of the AppModel class. This part covers guide refresh and fill,
// reminders and their clock, playing or catching up on shows, and filtering the channel list.
// Members used here that other parts declare:
//   val providers: List<Provider>
//   val current: Provider?
//   var list: String (private set)
//   var channels: List<Channel> (private set)
//   val query: String
//   var notice: String?
//   var guideOpen: Boolean
//   var remindKeys: Set<String> (internal set)
//   var alert: Reminder? (internal set)
//   val lockedKeys: Set<String>
//   fun withPin(why: String, f: () -> Unit)
//   fun isHidden(c: Channel): Boolean
//   fun nameOf(c: Channel): String
//   private fun ordered(l: List<Channel>): List<Channel>
//   fun open(p: Provider)
//   private fun refreshGuide(p: Provider, again: Boolean): String?
//   private fun runFill(p: Provider, again: Boolean = ...): String
//   private fun guideChanged()
//   private fun loadNowNext()
//   fun play(c: Channel)
//   fun playPast(c: Channel, show: Prog)
class AppModel(
    private val store: DesktopStore,
    private val io: CoroutineScope,
    private val fill: GuideFillJob,
    private val reminders: Reminders,
    private val parental: Parental,
) {
    fun updateGuideNow() {
        val p = current ?: return
        io.launch {
            // The progress notice is set first, so it shows while the refresh runs in the
            // background; refreshGuide returning null means there is no guide link, and the
            // fallback text replaces it.
            notice = "Updating the TV guide\u2026"
            notice = refreshGuide(p, true)
                ?: "This playlist has no TV guide link. Add your own in Guide settings."
        }
    }

    fun setFillOn(v: Boolean) {
        val p = current ?: return
        fill.setOn(p.id, v)
        guideChanged()
        // Switching fill off only records the setting and calls guideChanged; a fill run starts
        // only when it is switched on.
        if (v) {
            io.launch { notice = runFill(p, true) }
        }
    }

    fun setFillCountries(codes: List<String>) {
        val p = current ?: return
        fill.setChosenCodes(p.id, codes)
        io.launch { notice = runFill(p, true) }
    }

    fun pickGuide(c: Channel, v: String) {
        val p = current ?: return
        fill.setPick(p.id, c.id, v)
        notice = FillWords.picked(v, c.name)
        // The runFill result is discarded here, so the notice keeps the picked message.
        io.launch { runFill(p) }
    }

    /** Reminder keys are "channelId|start". */
    fun isReminded(c: Channel, show: Prog): Boolean =
        "${c.id}|${show.start}" in remindKeys

    fun toggleRemind(c: Channel, show: Prog) {
        val p = current ?: return
        // A start equal to now already counts as started, so only future shows take reminders.
        if (show.start <= System.currentTimeMillis()) {
            notice = "This show has already started."
            return
        }
        if (isReminded(c, show)) {
            store.dropRemind(p.id, c.id, show.start)
            notice = "Reminder removed."
        } else {
            store.addRemind(Reminder(p.id, c.id, show.start, show.end, show.title, c.name))
            notice = "I'll remind you when \"${show.title}\" starts."
        }
        // The keys are reloaded from the store rather than edited locally, so the set always
        // matches what was stored.
        remindKeys = store.remindKeys(p.id)
        reminders.poke()
    }

    fun watchReminder(r: Reminder) {
        // The reminder is dropped first, so it is consumed even when its provider or channel no
        // longer exists.
        store.dropRemind(r.pid, r.chid, r.start)
        alert = null
        val p = providers.firstOrNull { it.id == r.pid } ?: return
        if (current?.id != p.id) open(p)
        // This runs after open, so the keys belong to the provider now shown.
        remindKeys = store.remindKeys(p.id)
        // The lookup uses every channel of the provider, not the current list, so a channel
        // outside the shown group still plays.
        val c = store.channels(p.id).firstOrNull { it.id == r.chid } ?: run {
            notice = "That channel is no longer in your playlist."
            return
        }
        guideOpen = false
        play(c)
    }

    fun dismissReminder(r: Reminder) {
        store.dropRemind(r.pid, r.chid, r.start)
        alert = null
        // Keys are refreshed only while a provider is open.
        current?.let { remindKeys = store.remindKeys(it.id) }
        reminders.poke()
    }

    /**
     * The lead is re-read from the store on each call, and text that is not a number gives 0.
     */
    private fun startReminderClock(): Job =
        reminders.start(io, { store.setting(0L, "remindLead", "0").toIntOrNull() ?: 0 }) { r ->
            alert = r
        }

    /** Minutes of warning before a show; only the values in [Reminders.LEADS] count. */
    var remindLead: Int
        get() = store.setting(0L, "remindLead", "0").toIntOrNull()?.takeIf { it in Reminders.LEADS } ?: 0
        set(v) {
            // Any int is stored, but the getter reads back 0 for values outside Reminders.LEADS;
            // the poke lets the clock pick up the new lead.
            store.setSetting(0L, "remindLead", v.toString())
            reminders.poke()
        }

    fun playShow(c: Channel, show: Prog) {
        val now = System.currentTimeMillis()
        // For a show running 20:00–21:00, a tap at 20:30 plays live. At 22:00 it plays the past
        // show if canCatchUp allows, or else posts the over notice. At 19:00 it toggles a
        // reminder.
        if (show.start <= now && show.end > now) {
            play(c)
        } else if (show.end <= now && canCatchUp(c, show, now)) {
            playPast(c, show)
        } else if (show.end <= now) {
            notice = "This show is over and this channel keeps no archive."
        } else {
            toggleRemind(c, show)
        }
    }

    /** True when the show has ended and still lies within the channel's archive window (days in ms). */
    fun canCatchUp(c: Channel, show: Prog, now: Long = System.currentTimeMillis()): Boolean =
        c.archiveDays > 0 && show.end <= now && now - show.start < c.archiveDays * 86400000L

    /**
     * Returns an empty list when no provider is open.
     */
    fun guideShows(c: Channel, from: Long, to: Long): List<Prog> =
        current?.let { store.shows(it.id, c.id, from, to) } ?: emptyList()

    fun isFilled(show: Prog): Boolean = PublicGuide.isStar(show.gid)

    /** Keys starting with "\u0000" are the built-in lists; any other key is a group, which may be locked. */
    fun showList(key: String) {
        val p = current ?: return
        // The PIN is asked only when moving to a different group that is not built in and is
        // locked as "g:"+key, a PIN is set, and parental.needed() agrees; reopening the current
        // list never asks.
        if (key != list && key != "\u0000fav" && key != "\u0000recent" && key != "\u0000all" &&
            parental.hasPin && "g:$key" in lockedKeys && parental.needed()
        ) {
            // openList runs only from the withPin callback, so a failed PIN leaves the list
            // unchanged.
            withPin("Locked group") { openList(p, key) }
            return
        }
        openList(p, key)
    }

    private fun openList(p: Provider, key: String) {
        list = key
        // Recent and favourites keep the store's order, while all channels and groups pass through
        // ordered.
        channels = when (key) {
            "\u0000recent" -> store.recent(p.id)
            "\u0000all" -> ordered(store.channels(p.id))
            "\u0000fav" -> store.favourites(p.id)
            else -> ordered(store.channels(p.id, key))
        }.filter { !isHidden(it) }
        // Now/next is reloaded after channels has been replaced, so it covers the new list.
        loadNowNext()
    }

    /** The channel list, or, while searching, every visible channel whose name matches the query. */
    fun visible(): List<Channel> {
        // norm splits letters into base and combining marks (NFD), removes the marks and
        // lower-cases with Locale.ROOT. So "Café" and "cafe" both become "cafe", whatever the
        // default locale.
        val q = norm(query.trim())
        if (q.isEmpty()) return channels
        // Searching inside the all list reuses the loaded channels. Any other list searches every
        // visible channel of the provider, so results span all groups.
        val src = if (list == "\u0000all") {
            channels
        } else {
            current?.let { store.channels(it.id).filter { c -> !isHidden(c) } } ?: channels
        }
        // Matching uses nameOf rather than the raw channel name.
        return src.filter { norm(nameOf(it)).contains(q) }
    }

    /** Lower-cases and strips accents, so a search ignores both. */
    private fun norm(s: String): String =
        Regex("\\p{M}+").replace(Normalizer.normalize(s, Normalizer.Form.NFD), "").lowercase(Locale.ROOT)
}
