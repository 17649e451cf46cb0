/*
 * Builds, on the IO dispatcher, the triples the pick dialog lists for a provider.
 */
package org.jallero.desktop.ui

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jallero.desktop.AppModel
import org.jallero.player.catalog.Provider

internal suspend fun ProduceStateScope<List<Triple<String, String, String>>>.loadPickGuideChannels(m: AppModel, p: Provider) {
    value = withContext(Dispatchers.IO) {
        val i = m.fill.info(p.id)
        // The auto codes come first, followed by the listed ones. distinct keeps each code's first
        // occurrence, so duplicates drop out and that order holds.
        val codes = (m.fill.codes(p.id, i.auto) + m.fill.listed()).distinct()
        m.fill.channelList(codes)
    }
}
