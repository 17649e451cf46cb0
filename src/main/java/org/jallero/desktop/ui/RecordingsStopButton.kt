/*
 * Supplies a Stop text button, an 18dp stop icon followed by a label, whose click simply runs the
 * caller's onStop lambda.
 */
package org.jallero.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver means it can only be called inside a Row's content.
 */
@Composable
internal fun RowScope.StopButton(onStop: () -> Unit) =
  TextButton(onStop) {
    // A null content description leaves the text label to describe the button.
    Icon(Icons.Rounded.Stop, null, Modifier.size(18.dp))
    // The leading spaces give the gap after the icon, since no Spacer is used.
    Text("  Stop")
  }
