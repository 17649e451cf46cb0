/*
 * Draws a Cancel text button for one planned recording; a click hands that RecPlan to
 * AppModel.cancelRec, and the button holds no state of its own.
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
 * The RowScope receiver means it can only be placed inside a Row.
 */
@Composable
internal fun RowScope.CancelButton(m: AppModel, r: RecPlan) =
  TextButton({ m.cancelRec(r) }) {
    // The icon has no content description, so the label text carries the meaning.
    Icon(Icons.Rounded.Close, null, Modifier.size(18.dp))
    Text("  Cancel")
  }
