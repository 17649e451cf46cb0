/*
 * Finishes a portal refresh: clears progress, reports a failed manual refresh, and reloads for a
 * still-selected provider.
 */
package org.jallero.desktop.vod

import org.jallero.player.catalog.Provider

internal suspend fun VodModel.refreshPortalDone(ok: Boolean, force: Boolean, p: Provider) {
    loading = null
    if (!ok && force) say("The portal's movie groups couldn't be read right now. The saved ones were kept.")
    if (provider()?.id == p.id) reload()
}
