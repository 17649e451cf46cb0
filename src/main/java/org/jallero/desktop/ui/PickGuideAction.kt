package org.jallero.desktop.ui

import org.jallero.desktop.AppModel
import org.jallero.player.catalog.Channel

/**
 * Applies the picked value to the channel first, then closes the dialog.
 */
internal fun pickGuideAction(m: AppModel, c: Channel, v: String, onClose: () -> Unit): () -> Unit = {
    m.pickGuide(c, v)
    onClose()
}
