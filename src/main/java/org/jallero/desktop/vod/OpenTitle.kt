/*
 * Opens a title's detail view in two passes: provider info for a movie ("m") or series is applied
 * on the main dispatcher right away, then TMDB facts and resume state are applied in a second
 * main-thread update. baseFacts carries the provider values into tmdbFor and both apply calls.
 */
package org.jallero.desktop.vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jallero.player.VodSrc
import org.jallero.player.catalog.MovieInfo
import org.jallero.player.catalog.Provider
import org.jallero.player.catalog.SeriesInfo
import org.jallero.player.catalog.Tmdb

/** Load the detail view: provider info first, then TMDB details and resume state. */
internal suspend fun VodModel.openTitle(provider: Provider, title: Title) {
    if (title.kind == "m") {
        // A failed lookup yields an empty MovieInfo, so the title's own poster and rating still
        // fill the view.
        val mi: MovieInfo = runCatching { VodSrc.movieInfo(provider, title.id) }.getOrElse { MovieInfo() }
        val baseFacts = Tmdb.Facts(
            poster = mi.poster.ifEmpty { title.poster }, "",
            backdrop = mi.backdrop, plot = mi.plot, cast = mi.cast, genre = mi.genre,
            rating = if (mi.rating > 0) mi.rating else title.rating,
            runtime = mi.durationSecs, seasons = 0, trailer = mi.trailer,
        )
        // Provider details are shown before the slower tmdbFor lookup runs.
        withContext(Dispatchers.Main) { applyMovieDetails(title, mi, baseFacts) }
        val movie = tmdbFor(provider, title, mi.year.ifEmpty { title.year }, mi.tmdb, baseFacts)
        val resume = store.resumeMap(provider.id, listOf("m:" + title.id))
        withContext(Dispatchers.Main) { applyMovieTmdb(title, movie, baseFacts, resume) }
        return
    }
    // A failed lookup gives null, and each field then falls back to title or title.show.
    val si: SeriesInfo? = runCatching { VodSrc.seriesInfo(store, provider, title.id) }.getOrNull()
    val base = title.show
    val baseFacts = Tmdb.Facts(
        poster = si?.cover?.ifEmpty { null } ?: title.poster, "",
        backdrop = si?.backdrop ?: "",
        plot = si?.plot?.ifEmpty { null } ?: base?.plot ?: "",
        cast = si?.cast ?: "",
        genre = si?.genre?.ifEmpty { null } ?: base?.genre ?: "",
        rating = si?.rating?.takeIf { it > 0 } ?: title.rating,
        runtime = 0, seasons = si?.seasons?.size ?: 0, trailer = si?.trailer ?: "",
    )
    withContext(Dispatchers.Main) { applySeriesDetails(title, si, baseFacts) }
    val tv = tmdbFor(provider, title, si?.year?.ifEmpty { title.year } ?: title.year, si?.tmdb ?: "", baseFacts)
    val allEps = si?.seasons?.flatMap { it.episodes } ?: emptyList()
    val resume = store.resumeMap(provider.id, allEps.map { "e:" + it.id })
    // The episode with the newest resume `at` wins; entries at 100 and 250 pick the 250 one.
    val latest = resume.values.maxByOrNull { it.at }?.key?.removePrefix("e:")
    // That episode's season, else the first season's number, else 0.
    val sn = allEps.firstOrNull { it.id == latest }?.season ?: si?.seasons?.firstOrNull()?.num ?: 0
    withContext(Dispatchers.Main) { applySeriesEpisodes(title, tv, baseFacts, resume, sn) }
    // Without series info, returns before filling a season.
    fillSeason(provider, title, si ?: return, sn)
}
