/*
 * Shows a Cancel button inside a Row that, when clicked, passes the given RecPlan to
 * AppModel.cancelRec and keeps nothing itself between recompositions.
 */
package org.jallero.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jallero.desktop.AppModel
import org.jallero.desktop.live.RecPlan

/**
 * Visible only within this file because it is private.
 */
@Composable
private fun RowScope.CancelButton2(m: AppModel, r: RecPlan) =
  TextButton({ m.cancelRec(r) }) {
    Icon(Icons.Rounded.Close, null, Modifier.size(18.dp))
    // Two leading spaces separate the label from the 18dp close icon.
    Text("  Cancel")
  }
