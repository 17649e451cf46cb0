/*
 * Renders one list row for a manual recording, showing the channel name, its start time formatted
 * through hm, a live dot and a Stop action.
 */
package org.jallero.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.util.Date
import org.jallero.desktop.AppModel
import org.jallero.desktop.live.RecordingPc

/** A recording the user started by hand — runs until manually stopped. */
@Composable
internal fun LazyItemScope.RecordingItem(manual: RecordingPc, m: AppModel) {
  // startedAt goes into Date(long), so it is read as epoch milliseconds; the Stop click calls
  // m.stopRecording() with no argument.
  Line(
    manual.channelName,
    "Started ${hm.format(Date(manual.startedAt))} · until you stop it",
    liveDot = true,
    trailing = { StopButton({ m.stopRecording() }) })
}
