/*
 * Builds the trailing buttons for a finished recording, an Open button when a file is known and a
 * Forget button that hands the RecPlan to AppModel.forgetRec.
 */
package org.jallero.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import org.jallero.desktop.AppModel
import org.jallero.desktop.live.RecPlan

@Composable
internal fun RowScope.RecordedRowActions(file: File?, m: AppModel, r: RecPlan) {
  // A null file adds no Open button, so Forget then stands alone in the row.
  file?.let {
    // it is the non-null file captured by let, passed to the package-level open function.
    OpenButton(it)
  }
  // Forget is drawn in every case, whether or not a file exists.
  TextButton({ m.forgetRec(r) }) {
    Icon(Icons.Rounded.Delete, null, Modifier.size(18.dp))
    Text("  Forget")
  }
}
