/*
 * Fetches a provider's guide status line on the IO dispatcher and sets it as the produceState
 * value.
 */
package org.jallero.desktop.ui

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jallero.desktop.AppModel
import org.jallero.player.catalog.Provider

internal suspend fun ProduceStateScope<String>.loadGuideSettingsStatus(m: AppModel, p: Provider) {
    value = withContext(Dispatchers.IO) { m.fill.statusLine(p.id) }
}
