package org.jallero.desktop

import org.jallero.player.catalog.Prog

/**
 * Publish freshly read now and next programmes.
 *
 * @param appModel The app model its nowNext feeds.
 * @param nowNext The channel-id to the now and next programmes, as freshly read.
 */
private class LoadNowNextSet(private val appModel: AppModel, private val nowNext: Map<String, Pair<Prog, Prog?>>) {
    /**
     * Publish the programmes.
     */
    operator fun invoke() {
        // Keep these now and next rows.
        appModel.nowNext = nowNext
    }
}
