package org.jallero.desktop.ui

import androidx.compose.runtime.MutableState
import java.io.File
import org.jallero.desktop.vod.SubsFinder
import org.jallero.player.catalog.Subs

/** Fetch the subtitle for the picked hit in the currently chosen language. */
internal suspend fun fetchSubtitle(h: Subs.Hit, want: Subs.Want, lang: MutableState<Subs.Lang>): Pair<File?, String?> =
    SubsFinder.fetch(h, want, lang.value)
