/*
 * Receives movies and series from a loader. Only the full-list methods replaceMovies and
 * replaceShows must be written. All the other hooks have no-op or neutral defaults, so a sink
 * overrides just what it uses: live progress (startLoad, the append calls, endLoad, loadFailed),
 * partial lists, the preferred kind and deferred finishing. Any sink can then take a load, whether
 * or not it renders progress.
 */
package org.jallero.player.catalog

interface VodSink {
    fun replaceMovies(groups: List<Group>, items: List<Movie>)
    /** A partial movie list: the groups plus the movies that have arrived
     *  so far. Default: ignored. */
    fun partMovies(groups: List<Group>, items: List<Movie>) = Unit
    fun replaceShows(groups: List<Group>, items: List<Show>)
    /** Whether this is the first load of the kind. Default false. */
    fun firstLoad(kind: String): Boolean = false
    /** The kinds the user wants loaded. Default: ignored. */
    fun want(kinds: Set<String>) = Unit
    /** The kind the sink prefers to load. Default null: no preference. */
    fun prefer(): String? = null
    /** Live progress hooks, default no-op: a sink need not render one. */
    fun startLoad(kind: String, groups: List<Group>) = Unit
    /** One page of movies as it arrives. Default: ignored. */
    fun appendMovies(items: List<Movie>) = Unit
    /** One chunk of series as it arrives. Default: ignored. */
    fun appendShows(items: List<Show>) = Unit
    fun endLoad(kind: String, n: Int) = Unit
    fun loadFailed(kind: String) = Unit
    /** A load's queued writes are about to land. Default: nothing to defer. */
    fun finishLater() = Unit
}
