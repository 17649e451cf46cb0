/*
 * Movies and Series: the lists (continue watching, all, favourites, groups), the titles with a
 * search box, and the details of the open title with its seasons and episodes; while a title
 * plays, the player with the up-next countdown takes the details' place.
 */
package org.jallero.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.awt.Desktop
import java.net.URI
import org.jallero.desktop.AppModel
import org.jallero.desktop.Prefs
import org.jallero.desktop.vod.Posters
import org.jallero.desktop.vod.Title

/**
 * Three columns. The left one holds the fixed lists and the groups. The middle one holds search,
 * order and the titles, or the continue-watching rows. The right one holds the player while
 * something plays, plus the open title's details.
 */
@Composable
fun VodScreen(m: AppModel) {
    val v = m.vod
    Row(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.width(210.dp).fillMaxHeight().background(C.panel)) {
            // Special lists are chosen by fixed keys in `v.list`. Group rows pass their group id
            // instead.
            item { SideItem("Continue watching", v.list == "\u0000continue") { v.pick("\u0000continue") } }
            // `counts` holds the total for movies first and for series second, picked by `v.kind`.
            item { SideItem("All (${if (v.kind == "m") v.counts.first else v.counts.second})", v.list == "\u0000all") { v.pick("\u0000all") } }
            item { SideItem("★ Favorites", v.list == "\u0000fav") { v.pick("\u0000fav") } }
            // Each group comes paired with its title count and is keyed by the group's id.
            items(v.groups, key = { it.first.id }) { (g, n) -> SideItem("${g.name} ($n)", v.list == g.id) { v.pick(g.id) } }
            item { TextButton({ m.refreshVod() }) { Text("Refresh the list") } }
        }
        Column(Modifier.width(340.dp).fillMaxHeight()) {
            OutlinedTextField(v.query, { v.query = it }, Modifier.fillMaxWidth().padding(6.dp), placeholder = { Text("Search") }, singleLine = true)
            Choice("Order", m.prefs.vodSort, Prefs.VOD_SORTS, Prefs::vodSortLabel) { m.prefs.vodSort = it }
            v.loading?.let { Text(it, Modifier.padding(6.dp), color = C.muted) }
            // Continue-watching rows show only while that list is picked and the search is blank.
            // Typing a query switches to the filtered titles.
            if (v.list == "\u0000continue" && v.query.isBlank()) LazyColumn(Modifier.weight(1f)) {
                // Progress uses integer division: pos 1,800 of dur 5,400 shows "33% watched". A
                // zero duration shows no second line.
                items(v.continueRows, key = { it.key }) { r ->
                    Line(r.title, if (r.dur > 0) "${r.pos * 100 / r.dur}% watched" else "", onClick = { v.playContinue(r) }) {
                        TextButton({ v.dropContinue(r) }) { Text("✕") }
                    }
                }
            } else {
                // The visible titles are sorted again whenever the titles, the query or
                // `prefs.gen` change. Until the first result, the unsorted `v.titles` is shown.
                val shown by produceState(v.titles, v.titles, v.query, m.prefs.gen) { value = sortedTitles(v.visible(), m.prefs.vodSort) }
                LazyColumn(Modifier.weight(1f)) {
                    // `kind` plus `id` keys each row, so a movie and a series with the same id
                    // don't collide.
                    items(shown, key = { it.kind + it.id }) { t -> TitleRow(m, t) }
                    if (v.canMore) item { TextButton({ v.more() }) { Text("More…") } }
                }
            }
        }
        Column(Modifier.weight(1f).fillMaxHeight()) {
            // While a title plays, the player and the details split the column's height equally.
            // Otherwise the details take it all.
            if (v.now != null) {
                Player(m, Modifier.weight(1f).fillMaxWidth())
                // `upNext` pairs an episode index with the seconds left in the countdown.
                v.upNext?.let { (i, s) ->
                    Row(Modifier.fillMaxWidth().background(C.sel).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // `getOrNull` returns null for an index past the episode list, so the name
                        // is left blank.
                        Text("Next: ${v.now?.episodes?.getOrNull(i)?.title.orEmpty()} in $s s", Modifier.weight(1f))
                        TextButton({ v.playNext() }) { Text("Play now") }
                        TextButton({ v.cancelUpNext() }) { Text("Cancel") }
                    }
                }
            }
            Details(m, Modifier.weight(1f).fillMaxWidth())
        }
    }
}

@Composable
private fun TitleRow(m: AppModel, t: Title) {
    val v = m.vod
    // Builds the same "m:" or "s:" key that `v.watched` stores, to mark the row as watched.
    val key = (if (t.kind == "m") "m:" else "s:") + t.id
    Row(verticalAlignment = Alignment.CenterVertically) {
        Poster(t.poster, Modifier.size(40.dp, 56.dp).padding(start = 6.dp))
        // The second line joins year, rating and the watched mark, skipping any that are empty.
        // For example: "2019 · ★ 7.4".
        Line(t.name, listOfNotNull(t.year.ifEmpty { null }, if (t.rating > 0) "★ %.1f".format(t.rating) else null,
            if (key in v.watched) "watched" else null).joinToString(" · "), onClick = { v.openTitle(t) }) {
            TextButton({ v.toggleFav(t) }) { Text(if (t.id in v.favs) "★" else "☆", color = C.warn) }
        }
    }
}

/** [l] in the order [sort] of [Prefs.VOD_SORTS]; "provider" keeps the provider's order. */
private fun sortedTitles(l: List<Title>, sort: String): List<Title> = when (sort) {
    "az" -> l.sortedBy { it.name.lowercase() }
    "za" -> l.sortedByDescending { it.name.lowercase() }
    "newest" -> l.sortedWith(compareByDescending<Title> { it.movie?.added ?: 0L }.thenByDescending { it.year })
    "rating" -> l.sortedByDescending { it.rating }
    else -> l
}

/** A poster from the cache, loaded once; nothing while it loads or when there is none. */
@Composable
private fun Poster(url: String, modifier: Modifier) {
    // An empty url draws nothing and starts no load.
    if (url.isEmpty()) return
    // Starts from the cached image when there is one. Otherwise it loads the poster, restarting if
    // `url` changes. While the value is null, nothing is drawn.
    val img by produceState(Posters.cached(url), url) { value = Posters.cached(url); if (value == null) value = Posters.load(url) }
    img?.let { Image(it, null, modifier) }
}

@Composable
private fun Details(m: AppModel, modifier: Modifier) {
    val v = m.vod
    // No open title means no details panel at all.
    val t = v.open ?: return
    // `facts` may still be null while loading. Every use below goes through `?.`, so the panel
    // shows the title's own name, year and poster meanwhile.
    val f = v.facts
    Column(modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        f?.backdrop?.let { Poster(it, Modifier.fillMaxWidth().height(200.dp)) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The facts' poster wins when non-empty. Otherwise, or when there are no facts, the
            // title's poster is used.
            Poster(f?.poster?.ifEmpty { t.poster } ?: t.poster, Modifier.size(140.dp, 200.dp))
            Column(Modifier.weight(1f)) {
                Text(t.name, style = MaterialTheme.typography.headlineSmall)
                // Runtime is divided by 60 for minutes: 5,400 gives "90 min". Zero ratings,
                // runtimes and season counts are left out.
                Text(listOfNotNull(t.year.ifEmpty { null }, f?.genre?.ifEmpty { null },
                    f?.rating?.takeIf { it > 0 }?.let { "★ %.1f".format(it) }, f?.runtime?.takeIf { it > 0 }?.let { "${it / 60} min" },
                    f?.seasons?.takeIf { it > 0 }?.let { "$it seasons" }).joinToString(" · "), color = C.muted)
                if (v.detailsBusy) Text("Loading…", color = C.muted)
                f?.plot?.let { Text(it) }
                f?.cast?.takeIf { it.isNotEmpty() }?.let { Text("With $it", color = C.muted) }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (t.kind == "m") {
                        // Resume state is looked up under "m:" plus the id. Only an unfinished
                        // entry turns Play into Resume and adds "From the start".
                        val r = v.resumeOf["m:${t.id}"]
                        Button({ v.playMovie() }) { Text(if (r != null && !r.finished) "Resume" else "Play") }
                        if (r != null && !r.finished) TextButton({ v.playMovie(fromStart = true) }) { Text("From the start") }
                        val w = "m:${t.id}" in v.watched
                        TextButton({ v.setWatched("m:${t.id}", !w) }) { Text(if (w) "Mark unwatched" else "Mark watched") }
                    }
                    // A non-empty trailer id opens the video site in the system browser.
                    // `runCatching` drops any failure to open it.
                    f?.trailer?.takeIf { it.isNotEmpty() }?.let { y ->
                        TextButton({ runCatching { Desktop.getDesktop().browse(URI("https://www.youtube.com/watch?v=$y")) } }) { Text("Trailer") }
                    }
                    TextButton({ v.toggleFav(t) }) { Text(if (t.id in v.favs) "★ Favourite" else "☆ Favourite") }
                    TextButton({ v.closeDetails() }) { Text("Close") }
                }
            }
        }
        // The season chips and the episodes appear only when series info is loaded.
        v.series?.let { si ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (s in si.seasons) FilterChip(v.season == s.num, { v.pickSeason(s.num) }, { Text(s.name) })
            }
            for (e in v.episodesOf(v.season)) {
                // Episodes use "e:" keys for both resume state and watched state.
                val r = v.resumeOf["e:${e.id}"]
                val w = "e:${e.id}" in v.watched
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Poster(e.image, Modifier.size(96.dp, 54.dp))
                    // The percentage shows only for unfinished progress with a positive duration,
                    // e.g. pos 600 of dur 2,400 gives "25% watched".
                    Line("${e.num}. ${e.title}", listOfNotNull(e.plot.ifEmpty { null }, if (w) "watched" else null,
                        r?.takeIf { !it.finished && it.dur > 0 }?.let { "${it.pos * 100 / it.dur}% watched" }).joinToString(" · "),
                        onClick = { v.playEpisode(e) }) {
                        if (r != null && !r.finished) TextButton({ v.playEpisode(e, fromStart = true) }) { Text("From the start") }
                        TextButton({ v.setWatched("e:${e.id}", !w) }) { Text(if (w) "Unwatched" else "Watched") }
                    }
                }
            }
        }
    }
}
