/*
 * Runs the Xtream sync, then switches to the main dispatcher to clear progress, report the outcome
 * and reload the lists.
 */
package org.jallero.desktop.vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jallero.player.catalog.Provider
import org.jallero.player.catalog.Source
import org.jallero.player.catalog.SyncError
import org.jallero.player.catalog.VodSync

/**
 * The Xtream refresh: re-reads the movies and series into the store, showing its progress in
 * `loading`. A manual refresh ([force]) is told how it went; afterwards the lists are reloaded
 * if the same provider is still selected.
 */
internal suspend fun VodModel.refreshStream(src: Source.Xtream, p: Provider, force: Boolean) {
    // runCatching turns any exception from the sync into a failure result, so the main-thread
    // block below still runs and clears loading.
    val r = runCatching { VodSync(onProgress = { loading = it }).run(src, store.vodSink(p.id)) }
    withContext(Dispatchers.Main) {
        loading = null
        r.onSuccess { res ->
            if (force) {
                // %,d adds the default locale's grouping separators, e.g. 12345 becomes "12,345"
                // in an English locale.
                val m = String.format("%,d", res.movies); val sh = String.format("%,d", res.shows)
                say("Movies and series updated: $m movies, $sh series.")
            }
        }.onFailure { e ->
            if (force) say((e as? SyncError)?.message ?: "The movie list couldn't be updated. The saved one was kept.")
        }
        // The user may switch providers during a long sync, so the ids are compared before
        // reloading.
        if (provider()?.id == p.id) reload()
    }
}
