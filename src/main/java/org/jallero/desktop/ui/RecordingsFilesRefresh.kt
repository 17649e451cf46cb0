/*
 * Overwrites the shared file-list state with a fresh listFiles() result, so composables reading it
 * recompose.
 */
package org.jallero.desktop.ui

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Re-read the recordings directory once to seed/scan the file list. */
internal fun CoroutineScope.refresh(filesState: MutableState<List<File>>) {
  filesState.value = listFiles()
}
