package org.jallero.desktop

import org.jallero.player.catalog.Channel
import org.jallero.player.catalog.Provider

/**
 * Load the schedule for a channel picked in the guide.
 *
 * @param appModel App model that loads the schedule.
 * @param provider Provider whose guide data is loaded.
 * @param channel The channel to load the schedule for.
 */
private class GuideChangedLoad(
    private val appModel: AppModel,
    private val provider: Provider,
    private val channel: Channel,
) {
    /**
     * Load the channel's schedule.
     */
    suspend operator fun invoke() {
        // Hand the loading over to AppModel.
        appModel.loadSchedule(provider, channel)
    }
}
