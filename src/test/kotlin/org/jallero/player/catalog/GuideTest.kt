/*
 * Covers three guide readers: Xmltv parsing of plain or gzip XMLTV bytes, EpgSync matching a
 * provider's channels to a guide at a URL, and PublicGuide matching targets against a public guide
 * file. The guide helper builds small XMLTV documents whose programmes all end far in the future,
 * so only start times and filters decide what is kept. Each test then checks which channels
 * matched, by id or by name, and which programmes reached the callbacks.
 */
package org.jallero.player.catalog

import org.jallero.Standins
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

class GuideTest {
    private val now = System.currentTimeMillis()

    /**
     * Each pair is a channel id and display name; each triple is a channel id, an XMLTV start
     * stamp and a title.
     */
    private fun guide(chans: List<Pair<String, String>>, progs: List<Triple<String, String, String>>): ByteArray {
        val x = StringBuilder("<tv>")
        for ((id, name) in chans) x.append("<channel id=\"$id\"><display-name>$name</display-name></channel>")
        for ((id, start, title) in progs)
            x.append("<programme start=\"$start\" stop=\"20991231235900 +0000\" channel=\"$id\"><title>$title</title><credits><actor>A</actor></credits></programme>")
        return x.append("</tv>").toString().toByteArray()
    }

    @Test
    fun xmltvReadsGzipOrPlainAndSkipsBadTimes() {
        val plain = guide(listOf("a.us" to "A One", "b.us" to "B Two"), listOf(
            Triple("a.us", "20240101120000 +0100", "Noon"), Triple("a.us", "2024xx", "Broken"),
            Triple("b.us", "20240101120000", "Other")))
        // The same document is gzipped, so both loops below must give identical results from
        // Xmltv.unpack.
        val gz = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(plain) } }.toByteArray()
        for (bytes in listOf(plain, gz)) {
            var chans: Map<String, List<String>> = emptyMap()
            val got = ArrayList<Prog>()
            // Only a.us passes the channel filter, so b.us's programme is dropped, and "Broken" is
            // skipped because its start stamp can't be read.
            Xmltv.parse(Xmltv.unpack(bytes.inputStream()), { it == "a.us" }, { chans = it }) { got += it }
            assertEquals(listOf("A One"), chans["a.us"])
            assertEquals(listOf("Noon"), got.map { it.title })
            // Noon at +0100 is 11:00 UTC, which gives 1,704,106,800,000 ms; the zone offset is
            // applied.
            assertEquals(1_704_106_800_000L, got.single().start)
        }
        // Case, hyphen versus space and a trailing "HD" all normalise away, so the two names
        // compare equal.
        assertEquals(Xmltv.normName("Demo News HD"), Xmltv.normName("DEMO-NEWS"))
    }

    @Test
    fun epgSyncKeepsMatchedChannelsByIdAndName() {
        val kept = ArrayList<Prog>()
        var matched: Map<String, String> = emptyMap()
        val sink = object : EpgSink {
            // begin receives the map of channel id to guide id that the sync settled on.
            override fun begin(map: Map<String, String>) { matched = map }
            override fun add(batch: List<Prog>) { synchronized(kept) { kept += batch } }
            override fun finish(ok: Boolean) {}
        }
        val chans = listOf(
            Channel("101", "Demo News", "1", 0, epg = "demonews.us"),
            Channel("102", "City Weather", "1", 1),
            Channel("999", "Nowhere TV", "1", 2, epg = "nowhere.us"),
        )
        val r = EpgSync().run("${Standins.base}/xmltv.php?username=demo&password=demo", chans, sink)
        // 101 matches by its epg id. 102 has no epg id and matches "cityweather.local" by name.
        // 999's epg id is absent from the guide, so it stays out.
        assertEquals(mapOf("101" to "demonews.us", "102" to "cityweather.local"), matched)
        assertEquals(1, r.byName)
        assertEquals(setOf("demonews.us", "cityweather.local"), kept.map { it.gid }.toSet())
        // Kept programmes lie in a window from six hours back (21,600,000 ms) to 48 hours ahead
        // (172,800,000 ms).
        assertTrue(kept.all { it.end > now - 21_600_000 && it.start < now + 172_800_000 })
    }

    @Test
    fun publicGuideMatchesByIdAndNameAndKeepsUnclearApart() {
        // Rounds now down to the hour, so now at 10:37 gives h = 10:00, and each channel gets four
        // hourly programmes from there.
        val h = (now / 3_600_000) * 3_600_000
        val stamp = { t: Long -> java.text.SimpleDateFormat("yyyyMMddHHmmss Z").format(java.util.Date(t)) }
        val ids = listOf("BBCOne.uk" to "BBC One", "Dave.uk" to "Dave", "SkyNews.uk" to "Sky News", "SkyNewsIntl.uk" to "Sky News")
        // "Sky News" is the display name of two guide channels, which makes a name match for it
        // ambiguous.
        val progs = ids.flatMap { (id, _) -> (0 until 4).map { Triple(id, stamp(h + it * 3_600_000L), "$id show $it") } }
        val file = guide(ids, progs)
        val targets = listOf(
            PublicGuide.Target("c1", "UK: BBC One HD", "", "UK"),
            PublicGuide.Target("c2", "Channel Dave", "Dave.uk", "UK"),
            PublicGuide.Target("c3", "Sky News", "", "UK"),
        )
        val state = PublicGuide.FillState("UK")
        val got = ArrayList<Prog>()
        val r = PublicGuide.readFile("UK1", file.inputStream(), targets, emptyMap(), state, now, { got += it }, device = "UK")
        // c1 has no epg id, yet "UK: BBC One HD" matches BBCOne.uk by name; c2 matches Dave.uk by
        // its id.
        assertEquals(PublicGuide.gid("UK1", "BBCOne.uk"), state.chosen["c1"])
        assertEquals(PublicGuide.gid("UK1", "Dave.uk"), state.chosen["c2"])
        // c3 could be either Sky News channel, so it is set aside as unclear rather than chosen,
        // leaving a match count of 2.
        assertEquals(setOf("c3"), state.unclear)
        assertEquals(2, r.matched)
        assertEquals(setOf(PublicGuide.gid("UK1", "BBCOne.uk"), PublicGuide.gid("UK1", "Dave.uk")), got.map { it.gid }.toSet())
        assertEquals(PublicGuide.SOURCE_LINE, got.first().source)
    }
}
