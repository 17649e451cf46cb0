/*
 * Holds the personal channel and group order and the parental hidden and locked marks for the
 * current provider, and records watch history. loadMarks and loadOrders copy the store's values
 * into in-memory sets and lists. isHidden, isLocked, shownGroups and ordered read only those
 * copies. The move, reset and toggle methods write to the store first, then refresh the copies and
 * reopen the list so the screen follows. histTick is meant to be called again and again while
 * playback runs.
 */
package org.jallero.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.jallero.desktop.data.DesktopStore
import org.jallero.desktop.video.PlayState
import org.jallero.desktop.video.VideoPlayer
import org.jallero.player.catalog.Channel
import org.jallero.player.catalog.Group

class AppModel(
    private val store: DesktopStore,
    private val video: VideoPlayer,
    private val prefs: Prefs,
    private val parental: Parental,
) {
    // ─── parental controls: per-provider hidden / locked marks ───────────────────────
    /** Loads the hidden / locked marks for the current provider, as "kind:id" strings. */
    private fun loadMarks() {
        // With no current provider both sets are emptied, so no channel reads as hidden or locked.
        val p = current ?: run { hiddenKeys = emptySet(); lockedKeys = emptySet(); return }
        // Each mark becomes a "kind:id" key, so one set answers both the channel test and the
        // group test in isHidden and isLocked.
        hiddenKeys = store.marks("hidden", p.id).map { "${it.kind}:${it.id}" }.toSet()
        lockedKeys = store.marks("locked", p.id).map { "${it.kind}:${it.id}" }.toSet()
    }

    /** A channel is locked directly (c:) or because its group is (g:). */
    fun isLocked(c: Channel): Boolean = "c:${c.id}" in lockedKeys || "g:${c.group}" in lockedKeys

    /** Hidden follows the same rule. */
    fun isHidden(c: Channel): Boolean = "c:${c.id}" in hiddenKeys || "g:${c.group}" in hiddenKeys

    /** The group rail without the hidden groups, in my group order when one is saved. */
    val shownGroups: List<Group>
        get() {
            // Hidden groups are dropped first, so the saved order only sorts what remains visible.
            val g = groups.filter { "g:${it.id}" !in hiddenKeys }
            val mine = groupOrder
            if (mine.isEmpty()) return g
            // Maps each saved id to its place. For example, order [b, a] gives b→0 and a→1. A
            // group c that is not in the order gets Int.MAX_VALUE, so the rail reads b, a, c, and
            // groups that are not in the order are sorted by name among themselves.
            val at = mine.withIndex().associate { (i, id) -> id to i }
            // groups missing from the saved order go after the ordered ones
            return g.sortedWith(compareBy<Group> { at[it.id] ?: Int.MAX_VALUE }.thenBy { it.name })
        }

    /** My order's saved group sequence. */
    var groupOrder by mutableStateOf<List<String>>(emptyList()); private set
    /**
     * This is the channel-id sequence that ordered() uses in mode 3. It is a plain field, so
     * changing it does not redraw by itself; callers reopen the list afterwards.
     */
    private var myOrder: List<String> = emptyList()

    private fun loadOrders() {
        val p = current ?: run { myOrder = emptyList(); groupOrder = emptyList(); return }
        // Ids are stored joined by newlines. Dropping empty pieces makes an empty setting give an
        // empty list rather than one blank id.
        myOrder = store.setting(p.id, "myOrder", "").split('\n').filter { it.isNotEmpty() }
        groupOrder = store.setting(p.id, "groupOrder", "").split('\n').filter { it.isNotEmpty() }
    }

    /** Change one channel's place. step is small, or Int.MIN_VALUE / Int.MAX_VALUE for the ends. */
    fun moveChannel(c: Channel, step: Int) {
        val p = current ?: return
        val shown = channels // the list as shown right now
        val i = shown.indexOfFirst { it.id == c.id }
        if (i < 0) return
        // The ends are matched before adding, because i + Int.MIN_VALUE or i + Int.MAX_VALUE would
        // overflow. A small step is clamped: i=2 with step -5 gives 0.
        val j = when (step) {
            Int.MIN_VALUE -> 0; Int.MAX_VALUE -> shown.lastIndex; else -> (i + step).coerceIn(0, shown.lastIndex)
        }
        if (j == i) return
        // My order is one order for the whole provider, so edit every channel's position, not
        // only the shown ones. Place our channel around the neighbour at the target.
        val all = ordered(store.channels(p.id)).map { it.id }.toMutableList()
        all.remove(c.id)
        val neighbour = shown[j].id
        // If the neighbour is not in the full list, indexOf gives -1, which becomes 0, so the
        // channel is placed first.
        val a = all.indexOf(neighbour).coerceAtLeast(0)
        // Example: shown [A, B, C], move A down by 1. Then i=0 and j=1, and the neighbour is B.
        // After removal the list is [B, C] and a=0, so A is inserted at 1, giving [B, A, C].
        all.add(if (j > i) a + 1 else a, c.id)          // down = after it, up = before it
        myOrder = all
        store.setSetting(p.id, "myOrder", all.joinToString("\n"))
        // Switch to My order so the move shows.
        if (prefs.channelOrder != 3) { prefs.channelOrder = 3; notice = "Channel order is now \"My order\" (Settings \u203a Channels)." }
        openList(p, list) // reopen the list in the new order
    }

    /** Change a group's place among the shown groups. */
    fun moveGroup(g: Group, step: Int) {
        val p = current ?: return
        // Indexes are taken over the shown groups, so steps match the places the user sees on the
        // rail.
        val ids = shownGroups.map { it.id }.toMutableList()
        val i = ids.indexOf(g.id)
        if (i < 0) return
        val j = when (step) {
            Int.MIN_VALUE -> 0; Int.MAX_VALUE -> ids.lastIndex; else -> (i + step).coerceIn(0, ids.lastIndex)
        }
        if (j == i) return
        ids.removeAt(i); ids.add(j, g.id)
        // Keep the saved ids that are not shown (hidden groups) after the shown ones.
        groupOrder = ids + groupOrder.filter { it !in ids }
        store.setSetting(p.id, "groupOrder", groupOrder.joinToString("\n"))
    }

    /** Clear the personal order, back to the provider's own. */
    fun resetMyOrder() {
        val p = current ?: return
        myOrder = emptyList(); groupOrder = emptyList()
        store.setSetting(p.id, "myOrder", ""); store.setSetting(p.id, "groupOrder", "")
        // Only mode 3 falls back to 0; any other chosen mode stays as it is.
        if (prefs.channelOrder == 3) prefs.channelOrder = 0
        openList(p, list)
    }

    /** Hide or unhide a channel (kind "c") or a group (kind "g"). Hiding asks for the PIN when one is set. */
    fun toggleHide(kind: String, id: String, name: String) {
        val p = current ?: return
        // on is true when the item is not yet hidden, so each call flips the state.
        val on = "$kind:$id" !in hiddenKeys
        // The steps are held in a lambda so the same code runs either at once or after the PIN is
        // entered.
        val go = {
            store.mark("hidden", p.id, kind, id, name, on)
            loadMarks()
            when {
                // Hiding the group you are inside moves you out of it.
                on && kind == "g" && list == id -> showList("\u0000all")
                else -> showList(list)   // a hidden channel/group drops out of the open list
            }
            notice = if (on) "\"$name\" is hidden. Show it again in Settings \u203a Channels."
                      else "\"$name\" shows again."
        }
        // Only hiding is guarded by the PIN; unhiding runs straight away.
        if (on && parental.hasPin) {
            withPin("Hide") { go() }
        } else {
            go()
        }
    }

    /** Lock or unlock a channel or group. Needs a PIN set, and asks for it. */
    fun toggleLock(kind: String, id: String, name: String) {
        val p = current ?: return
        if (!parental.hasPin) {
            notice = "Set a parental PIN first (Settings \u203a Parental)."
            // Send the user to the settings, where the PIN is set.
            openSettings()
            return
        }
        // Both locking and unlocking pass through withPin, unlike hiding.
        val on = "$kind:$id" !in lockedKeys
        withPin(if (on) "Lock" else "Unlock") {
            store.mark("locked", p.id, kind, id, name, on)
            loadMarks()
            notice = if (on) "\"$name\" is locked: it asks for the PIN." else "\"$name\" is unlocked."
        }
    }

    var numberTyped by mutableStateOf(""); private set                 // typed so far, shown on screen
    // The watch-history tick remembers the program it last saw and when it first saw it.
    private var seenKey = ""
    private var seenSince = 0L

    /** The name a channel shows as, after the optional name cleanup. */
    fun nameOf(c: Channel): String =
        if (prefs.cleanNames) NamesPc.strip(c.name, prefs.nameRemove) else c.name

    // ─── ordering ────────────────────────────────────────────────────────────────────
    /** Sort a channel list by the chosen order mode; any other mode keeps the list as it is. */
    private fun ordered(l: List<Channel>): List<Channel> = when (prefs.channelOrder) {
        // Mode 1 sorts by the displayed, cleaned name, ignoring case.
        1 -> l.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { nameOf(it) })
        // Mode 2 sorts by group, then by the raw name.
        2 -> l.sortedWith(compareBy<Channel> { it.group }.thenBy { it.name })
        3 -> {                                    // my order: my place first, the rest by name
            val pos = myOrder.withIndex().associate { (i, id) -> id to i }
            // An empty saved order leaves the list exactly as given.
            if (pos.isEmpty()) l else {
                val cmp = compareBy<Channel> { pos[it.id] ?: Int.MAX_VALUE }.thenBy { it.name }
                l.sortedWith(cmp)
            }
        }
        else -> l
    }

    // ─── watch history tick ──────────────────────────────────────────────────────────
    // Count a newly seen programme into history once it has been playing for 10 s.
    // Key = channel + programme start, so each programme is written once.
    private fun histTick() {
        val p = current ?: return
        // When nothing is playing, the key is cleared, so coming back to the same programme starts
        // its 10 s count again.
        val c = playing ?: run { seenKey = ""; return }
        if (video.state != PlayState.PLAYING) return         // only what is actually on
        val now = System.currentTimeMillis()
        // If no schedule entry covers the present moment, nothing is counted.
        val prog = schedule.firstOrNull { it.start <= now && it.end > now } ?: return
        val key = "${c.id}|${prog.start}"
        // Example: a programme first seen at t is written on the first tick at or after t + 10 000
        // ms.
        if (key != seenKey) { seenKey = key; seenSince = now; return }   // first tick on this programme: start its clock
        if (now - seenSince >= 10_000) {
            store.addHist(p.id, c.id, nameOf(c), prog.title, prog.start, prog.end, now)
            // Setting seenSince far in the future keeps now - seenSince negative, so the entry is
            // not written again until the key changes.
            seenSince = Long.MAX_VALUE / 2      // written once per programme; done until it changes
        }
    }
}
