/*
 * Wraps a subtitle fetch as a no-argument callback. Each call marks busy and launches subtitleLoad
 * in the given scope, which resets busy when done.
 */
package org.jallero.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jallero.desktop.vod.VodModel
import org.jallero.player.catalog.Subs

/** Begin a subtitle fetch: mark busy, clear the note, launch [subtitleLoad]. */
internal class SubtitleStart(
    private val scope: CoroutineScope,
    private val v: VodModel,
    private val onClose: () -> Unit,
    private val h: Subs.Hit,
    private val want: Subs.Want,
    private val lang: MutableState<Subs.Lang>,
    private val busy: MutableState<Boolean>,
    private val note: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        busy.value = true
        // Cleared so an earlier failure reason is not shown during this fetch.
        note.value = null
        scope.launch { subtitleLoad(v, onClose, h, want, lang, busy, note) }
    }
}
