/*
 * Fetches one subtitle on the IO dispatcher. It then clears busy and either applies the file and
 * closes, or stores the returned reason in note.
 */
package org.jallero.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jallero.desktop.vod.VodModel
import org.jallero.player.catalog.Subs

/** Fetch one subtitle off the IO dispatcher and apply it to the player. */
internal suspend fun subtitleLoad(
    v: VodModel,
    onClose: () -> Unit,
    h: Subs.Hit,
    want: Subs.Want,
    lang: MutableState<Subs.Lang>,
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
) {
    val (f, why) = withContext(Dispatchers.IO) { fetchSubtitle(h, want, lang) }
    // Reset whether or not a file came back.
    busy.value = false
    if (f != null) {
        v.useSubtitle(f)
        onClose()
    } else note.value = why
}
