/*
 * Offers an Open button that passes the given non-null file to the package-level open function
 * when clicked.
 */
package org.jallero.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * Takes a File rather than File?, so the caller must settle a missing file before calling it.
 */
@Composable
internal fun RowScope.OpenButton(file: File) =
  TextButton({ open(file) }) {
    // The 18dp PlayArrow icon matches the sizing used by the Stop and Cancel buttons.
    Icon(Icons.Rounded.PlayArrow, null, Modifier.size(18.dp))
    Text("  Open")
  }
