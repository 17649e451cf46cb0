/*
 * Runs Sync on Xtream, M3U and portal sources from Standins.base into an in-memory sink, checking
 * the live channels, groups, line facts and VOD it receives, and the result it returns. It also
 * checks that refused logins throw SyncError with words meant for the user.
 */
package org.jallero.player.catalog

import org.jallero.Standins
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SyncTest {
    /**
     * Implements both sinks, so a single object can be passed as the live and the VOD sink; each
     * replace keeps only the last lists it was given.
     */
    class MemSink : Sink, VodSink {
        var groups = emptyList<Group>(); var live = emptyList<Channel>(); var facts: LineFacts? = null
        var movies = emptyList<Movie>(); var shows = emptyList<Show>()
        override fun replaceLive(groups: List<Group>, channels: List<Channel>) { this.groups = groups; live = channels }
        override fun line(facts: LineFacts?) { this.facts = facts }
        /**
         * Movie and show groups are ignored; only the items are kept.
         */
        override fun replaceMovies(groups: List<Group>, items: List<Movie>) { movies = items }
        override fun replaceShows(groups: List<Group>, items: List<Show>) { shows = items }
    }

    @Test
    fun xtreamLineLandsLiveAndVod() {
        val s = MemSink()
        val r = Sync().run(Source.Xtream(Standins.base, "demo", "demo"), s, s)
        assertEquals(listOf("News", "Sports", "Kids"), s.groups.map { it.name })
        assertEquals(listOf("Demo News", "City Weather", "Demo Sports", "Toon Time"), s.live.map { it.name })
        // The first channel carries a catch-up archive of 3 days.
        assertEquals(3, s.live.first().archiveDays)
        assertEquals(4, r.live)
        assertEquals("UTC", r.tz)
        // max on the line facts is read as 2.
        assertEquals(2, s.facts!!.max)
        assertEquals(3, s.movies.size)
        assertEquals("Harbor Lights", s.shows.single().name)
    }

    @Test
    fun m3uPlaylistGivesChannelsAndGuideLink() {
        val s = MemSink()
        val r = Sync().run(Source.M3u("${Standins.base}/playlist.m3u"), s, s)
        assertEquals(4, s.live.size)
        assertEquals(setOf("News", "Sports", "Kids"), s.groups.map { it.name }.toSet())
        // Catch-up from the playlist is kept as a string that starts with the "append|" mode.
        assertTrue(s.live.first().catchup.startsWith("append|"))
        // The guide link comes from the playlist itself.
        assertEquals("${Standins.base}/epg.xml.gz", r.epgUrl)
    }

    @Test
    fun portalChannelsComeInOrder() {
        val s = MemSink()
        Sync().run(Source.Portal(Standins.base, "00:1A:79:12:34:56"), s, s)
        assertEquals(listOf("p101", "p102", "p201", "p301"), s.live.map { it.id })
        // Each channel's order equals its index, 0 to 3, in the list given to the sink.
        assertEquals(s.live.indices.toList(), s.live.map { it.order })
        // The portal line's end time lies in the future.
        assertTrue(s.facts!!.end > System.currentTimeMillis())
    }

    @Test
    fun refusedLoginsAreTold() {
        val s = MemSink()
        val e = assertThrows<SyncError> { Sync().run(Source.Xtream(Standins.base, "demo", "wrong"), s, s) }
        assertEquals(NOT_ACCEPTED_404, e.message)
        val p = assertThrows<SyncError> { Sync().run(Source.Portal(Standins.base, "00:1A:79:00:00:01"), s, s) }
        assertEquals("This portal refused the MAC address. Check it with your provider.", p.message)
        // Neither refused run delivered any channels to the sink.
        assertTrue(s.live.isEmpty())
    }
}
