/*
 * Both dialogs size their windows by fixed dp and hand a non-null provider to their content
 * composables. So the content never checks for a missing provider. Closing by the window's close
 * button and closing from the content both go through the same onClose callback.
 */
package org.jallero.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import org.jallero.desktop.AppModel
import org.jallero.desktop.guide.FillWords
import org.jallero.player.catalog.Channel

/**
 * The guide settings and guide pick dialogs. Each opens as a secondary window
 * for the current provider and closes right away when there is none. Values
 * shown in them load off the UI thread.
 */
@Composable
fun GuideSettingsDialog(m: AppModel, onClose: () -> Unit) {
    // The provider is read once here and passed to the content, so the content works on the same
    // provider this composition saw.
    val p = m.current ?: run { onClose(); return }
    DialogWindow(
        onCloseRequest = onClose,
        state = rememberDialogState(size = DpSize(640.dp, 760.dp)),
        title = "Guide settings",
    ) {
        FlexTheme {
            GuideSettingsContent(m, p, onClose)
        }
    }
}

/** Lets the user pick a guide entry for channel [c]. */
@Composable
fun PickGuideDialog(m: AppModel, c: Channel, onClose: () -> Unit) {
    val p = m.current ?: run { onClose(); return }
    DialogWindow(
        onCloseRequest = onClose,
        state = rememberDialogState(size = DpSize(560.dp, 680.dp)),
        title = FillWords.pickTitle(c.name),
    ) {
        FlexTheme {
            PickGuideContent(m, p, c, onClose)
        }
    }
}
