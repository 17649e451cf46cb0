package org.jallero.desktop.vod

import org.jallero.player.catalog.Provider

/** Search results of the current kind ("m" = movies, otherwise shows) for [provider] and [query],
 *  turned into titles. */
internal fun VodModel.visibleTitles(provider: Provider, query: String): List<Title> =
    if (kind == "m") store.searchMovies(provider.id, query).map { titleOf(it) }
    else store.searchShows(provider.id, query).map { titleOf(it) }
