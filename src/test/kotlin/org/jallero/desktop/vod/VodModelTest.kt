/*
 * Exercises VodModel on a store synced from Standins.base, browsing movies by category, opening
 * details filled from Tmdb, and series seasons and episodes. It also checks which title drives a
 * subtitle search, and runs SubsFinder search and download against Standins.base. Both SubsFinder
 * and Tmdb keep their endpoints in shared mutable fields that each test sets before use.
 */
package org.jallero.desktop.vod

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.jallero.Standins
import org.jallero.desktop.data.DesktopStore
import org.jallero.desktop.video.VideoPlayer
import org.jallero.player.catalog.Source
import org.jallero.player.catalog.Subs
import org.jallero.player.catalog.Sync
import org.jallero.player.catalog.Tmdb
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import kotlin.io.path.createTempDirectory

class VodModelTest {
    /**
     * VodModel loads on background scopes, so checks poll every 50 ms for up to 10 seconds and
     * then assert once, which fails with the last reading.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(what())
    }

    @Test
    fun moviesAndSeriesFromTheStore() {
        Tmdb.base = "${Standins.base}/t.php"
        val store = DesktopStore(File(createTempDirectory().toFile(), "p.db"))
        val src = Source.Xtream(Standins.base, "demo", "demo")
        val pid = store.addProvider("Demo", src)
        Sync().run(src, store.sink(pid), store.vodSink(pid))
        val p = store.providers().single()
        val said = ArrayList<String>()
        val vod = VodModel(store, VideoPlayer(), CoroutineScope(Dispatchers.IO), CoroutineScope(Dispatchers.Main),
            { p }, { said += it }, {}, "test")
        // "m" shows movies and, further down, "s" shows series; pick("10") narrows movies to
        // category 10.
        vod.show("m")
        waitFor { vod.titles.size == 3 }
        vod.pick("10")
        waitFor { vod.titles.map { it.name } == listOf("The Long Road", "Quiet Harbour") }
        vod.openTitle(vod.titles.first())
        waitFor { !vod.detailsBusy }
        assertEquals("Two brothers cross the country in an old van.", vod.facts!!.plot)
        assertEquals("The Long Road", vod.facts!!.title)
        // Subtitles are searched for the movie that plays, not for other details left open.
        vod.playMovie()
        // A second title is opened after playing, so the details shown no longer belong to the
        // movie that plays.
        vod.openTitle(vod.titles[1])
        waitFor { !vod.detailsBusy && vod.facts?.title == "Quiet Harbour" }
        // The subtitle query follows the playing movie, with an empty year and id.
        assertEquals(listOf("The Long Road", "", ""), vod.subsWant()!!.let { listOf(it.name, it.year, it.id) })
        vod.show("s")
        waitFor { vod.titles.size == 1 }
        vod.openTitle(vod.titles.single())
        waitFor { !vod.detailsBusy && vod.series != null }
        assertEquals(listOf(1, 2), vod.series!!.seasons.map { it.num })
        assertEquals(listOf("Return", "Fog"), vod.episodesOf(2).map { it.title })
        // Opening a series starts on season 1 even while other seasons' episodes can be asked for.
        assertEquals(1, vod.season)
        assertTrue(said.isEmpty())
        store.close()
    }

    @Test
    fun subtitlesAreFoundAndDownloaded() {
        SubsFinder.openSubtitles = "${Standins.base}/api/v1"
        SubsFinder.subdl = "${Standins.base}/api/v1"
        SubsFinder.subdlFiles = Standins.base
        val want = Subs.Want("m", "The Long Road", "2019", "9001", preferPopular = true)
        val hits = SubsFinder.search(want, Subs.Lang.of("es"))
        // Hits come from both services, with "os" listed before "subdl".
        assertEquals(listOf("os", "subdl"), hits.map { it.service })
        for (h in hits) {
            // fetch gives a file or null together with a reason that is null on success.
            val (f, why) = SubsFinder.fetch(h, want, Subs.Lang.of("es"))
            assertNull(why)
            assertTrue(f!!.readText().contains("The Long Road (es)"))
        }
        // An unknown "os" id gives no file, and the reason carries the HTTP 404.
        val (none, why) = SubsFinder.fetch(Subs.Hit("os", "777", "x", "es"), want, Subs.Lang.of("es"))
        assertNull(none)
        assertTrue(why!!.contains("404"))
    }
}
