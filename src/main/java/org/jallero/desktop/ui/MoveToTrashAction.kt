/*
 * Provides a Delete row button. Any exception from Desktop.getDesktop or moveToTrash, such as on a
 * platform without Trash support, is turned into false by runCatching, and the shared list state
 * is rewritten only when the move returned true.
 */
package org.jallero.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.awt.Desktop
import java.io.File

/** Sends the file to the system Trash, then re-reads the file list if that worked. */
@Composable
internal fun RowScope.DeleteButton(file: File, filesState: MutableState<List<File>>) =
  TextButton(
    onClick = {
      val sent = runCatching { Desktop.getDesktop().moveToTrash(file) }.getOrDefault(false)
      if (sent) filesState.value = listFiles()
    }
  ) {
    // On false the list state is left unchanged.
    Icon(Icons.Rounded.Delete, null, Modifier.size(18.dp))
    // The leading spaces in the label give a gap after the icon.
    Text("  Delete")
  }
