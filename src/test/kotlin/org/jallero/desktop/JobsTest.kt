/*
 * Tests one AppModel job at a time, each on a new store in a temporary directory: providers,
 * browsing, favourites, own order, search, live and past addresses, recording, multiview,
 * settings, history, sleep timer, backup, updates and reports. model() adds the given sources and
 * turns timeshift off. onMain runs model calls on the Swing event thread, and waitFor polls
 * background results for up to 15 seconds. Private fields of VideoPlayer and AppModel are read by
 * reflection where the test needs them. Tests that reach ServerPc or UpdatePc first point
 * ServerPc.base at the local server.
 */
package org.jallero.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.runBlocking
import org.jallero.Standins
import org.jallero.desktop.data.DesktopStore
import org.jallero.desktop.live.MultiviewPc
import org.jallero.desktop.live.RecordingPc
import org.jallero.desktop.video.VideoPlayer
import org.jallero.player.AppSettings
import org.jallero.player.LoginTry
import org.jallero.player.catalog.Prog
import org.jallero.player.catalog.Source
import org.jallero.player.catalog.Tmdb
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import javax.swing.SwingUtilities
import kotlin.io.path.createTempDirectory

/** One test a job, through AppModel on a store of its own against the stand-ins. */
class JobsTest {
    private val xtream = Source.Xtream(Standins.base, "demo", "demo")
    /**
     * This is a full six-octet MAC; AppModelTest expects a three-octet one to be refused.
     */
    private val portal = Source.Portal(Standins.base, "00:1A:79:12:34:56")

    private fun onMain(f: () -> Unit) = SwingUtilities.invokeAndWait(f)

    /**
     * Every source must add with a null result. With more than one source, the last one added ends
     * up current, as providersSwitchSyncAgainAndRemove expects.
     */
    private fun model(vararg src: Source = arrayOf(xtream)): AppModel {
        val m = AppModel(DesktopStore(File(createTempDirectory().toFile(), "p.db")), VideoPlayer())
        runBlocking { for (s in src) assertNull(m.addPlaylist("", s)) }
        onMain { m.prefs.timeshift = false }
        return m
    }

    /**
     * Checks every 100 ms. Once 15 seconds pass, check throws IllegalStateException naming [what],
     * so a stuck background job fails the test instead of hanging it.
     */
    private fun waitFor(what: String, f: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!f()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(100) }
    }

    /** The address the player was handed last, asked of its resolver where it has one. */
    @Suppress("UNCHECKED_CAST")
    private fun handed(v: VideoPlayer): String? {
        // Reads VideoPlayer's private current field, which is null until something has been
        // handed. Its own fields are then looked up on its runtime class.
        val r = VideoPlayer::class.java.getDeclaredField("current").apply { isAccessible = true }.get(v) ?: return null
        fun field(n: String) = r.javaClass.getDeclaredField(n).apply { isAccessible = true }.get(r)
        // A non-null resolve function is called with true, and its answer wins. When resolve is
        // null, or returns null, the url field is returned instead.
        return (field("resolve") as ((Boolean) -> String?)?)?.invoke(true) ?: field("url") as String
    }

    /** Plays [name] through the tap into a folder of its own and records it until bytes come. */
    private fun AppModel.recordNow(name: String): RecordingPc {
        onMain {
            // The folder is set before applyPlayerPrefs runs. Timeshift is turned on so playback
            // goes through the tap that recording reads.
            prefs.recFolder = createTempDirectory().toString(); applyPlayerPrefs()
            prefs.timeshift = true
            play(channel(name))
        }
        // Recording starts only after canShift turns true.
        waitFor("tap") { canShift }
        onMain { startRecording() }
        val rec = recording!!
        // Returns only once the file holds bytes, so callers start from a nonzero count.
        waitFor("bytes") { rec.bytes > 0 }
        return rec
    }

    /**
     * Looks the channel up in the store for the current provider, not in the filtered list. first
     * throws NoSuchElementException when no channel has that name.
     */
    private fun AppModel.channel(name: String) = store.channels(current!!.id).first { it.name == name }

    @Test
    fun providersSwitchSyncAgainAndRemove() {
        val m = model(xtream, LoginTry.playlistBox(Standins.base + "/playlist.m3u"))
        // Destructuring needs at least two providers, in the order they were added. The second one
        // is current.
        val (first, second) = m.providers
        onMain { assertEquals(second.id, m.current?.id); m.open(first) }
        onMain { assertEquals(first.id, m.current?.id); assertEquals(4, m.channels.size) }
        // The request count is taken before update(). The wait needs the count to rise and busy to
        // clear, so the sync has both asked the server and finished.
        val asked = Standins.count("/player_api.php")
        onMain { m.update() }
        waitFor("sync again") { Standins.count("/player_api.php") > asked && m.busy == null }
        // Removing the open provider moves current to the one that remains.
        onMain { m.remove(first) }
        onMain { assertEquals(listOf(second.id), m.providers.map { it.id }); assertEquals(second.id, m.current?.id) }
        m.close()
    }

    @Test
    fun browseByGroupAndByTyping() {
        val m = model()
        onMain {
            m.showList("1")
            assertEquals("News", m.listTitle())
            assertEquals(listOf("Demo News", "City Weather"), m.visible().map { it.name })
            m.query = "sports"   // typing searches every group
            // Demo Sports is not in group 1, so this match comes from outside the open group.
            assertEquals(listOf("Demo Sports"), m.visible().map { it.name })
        }
        m.close()
    }

    @Test
    fun favouritesAndRecent() {
        val m = model()
        onMain {
            val c = m.channel("Toon Time")
            m.toggleFav(c)
            m.showList("\u0000fav")
            assertEquals(listOf(c.id), m.channels.map { it.id })
            m.play(c)
        }
        // The recent entry is polled for in the store instead of being checked right after play().
        waitFor("recent") { m.store.recent(m.current!!.id).isNotEmpty() }
        onMain {
            m.showList("\u0000recent")
            assertEquals(listOf("Toon Time"), m.channels.map { it.name })
            m.clearRecent()
            assertTrue(m.channels.isEmpty())
        }
        m.close()
    }

    @Test
    fun ownOrderHideAndReset() {
        val m = model()
        onMain {
            m.showList("\u0000all")
            val before = m.channels.map { it.name }
            // Moving Demo News by 1 puts it after City Weather and switches the order setting to
            // ORDER_MINE.
            m.moveChannel(m.channel("Demo News"), 1)
            assertEquals(Prefs.ORDER_MINE, m.prefs.channelOrder)
            assertEquals(listOf("City Weather", "Demo News"), m.channels.take(2).map { it.name })
            // resetMyOrder must bring back exactly the list seen before the move.
            m.resetMyOrder()
            assertEquals(before, m.channels.map { it.name })
            m.toggleHide("c", m.channel("Toon Time").id, "Toon Time")
            assertFalse("Toon Time" in m.channels.map { it.name })
        }
        m.close()
    }

    @Test
    fun searchFindsChannelsProgrammesMoviesAndSeries() {
        val m = model()
        val news = m.searchAll("news")
        assertEquals(listOf("Demo News"), news.channels.map { it.name })
        // Each show hit is a pair whose second part carries the programme title, and every title
        // must contain "News".
        assertTrue(news.shows.isNotEmpty() && news.shows.all { "News" in it.second.title })
        assertEquals(listOf("The Long Road"), m.searchAll("long road").movies.map { it.name })
        assertEquals(listOf("Harbor Lights"), m.searchAll("harbor").series.map { it.name })
        m.close()
    }

    @Test
    fun liveAndPastAddressesOnXtreamAndPortal() {
        for (src in listOf(xtream, portal)) {
            val m = model(src)
            val c = m.channel("Demo News")
            val now = System.currentTimeMillis()
            // The programme ran from two hours ago (now − 7,200,000 ms) to one hour ago (now −
            // 3,600,000 ms).
            val past = Prog("", now - 7_200_000, now - 3_600_000, "Morning Report")
            onMain { m.play(c) }
            // This address is read right after play() returns, before playPast hands the player
            // another one.
            val live = handed(m.video)!!
            onMain { m.showSection("s"); m.playPast(c, past) }
            // From Series, a past show brings back the live section with its channel's schedule.
            waitFor("live section and schedule") { m.section == "live" && m.schedule.isNotEmpty() }
            if (src is Source.Xtream) {
                // The Xtream live address follows /live/<user>/<password>/<id>.ts, here
                // demo/demo/101.
                assertEquals("${Standins.base}/live/demo/demo/101.ts", live)
                // A plain link goes straight to the engine, which the tests don't load.
                onMain { assertEquals(c.id, m.playing?.id); assertNull(m.notice) }
            } else {
                assertEquals("${Standins.base}/stream/101.ts", live)
                // On the portal, the past show is the same stream address with a utc query added.
                assertTrue(handed(m.video)!!.startsWith("${Standins.base}/stream/101.ts?utc="))
                assertTrue(m.video.onDemand)   // so its controls pause and seek
            }
            m.close()
        }
    }

    @Test
    fun recordNowKeepsWholePackets() {
        val m = model()
        val rec = m.recordNow("Demo News")
        val first = rec.bytes
        // Waiting for the count to grow past the first reading shows the recording keeps writing.
        waitFor("more bytes") { rec.bytes > first }
        onMain { m.stopRecording() }
        // 188 bytes is the MPEG-TS packet size. A length divisible by it means stopping left no
        // partial packet.
        assertTrue(rec.file.length() > 0 && rec.file.length() % 188 == 0L, "${rec.file.length()}")
        m.close()
    }

    @Test
    fun multiviewTilesUpToTheLineThenFull() {
        val m = model()
        onMain {
            m.play(m.channel("Demo News"))
            m.openMultiview()
            val mv = m.mv!!
            // The slot count equals the line's max from the store. The checks below imply that max
            // is 2 here.
            assertEquals(m.store.line(m.current!!.id)!!.max, mv.slots)
            // While multiview is open, play() adds a tile. The third channel is refused with the
            // notice below.
            m.play(m.channel("City Weather"))
            assertEquals(2, mv.tiles.size)
            m.play(m.channel("Toon Time"))
            assertEquals(2, mv.tiles.size)
            assertEquals("Multiview is full. Remove a channel first (×).", m.notice)
            // On a wider wall, removing a tile before the focused one keeps the focus on its channel.
            val wall = MultiviewPc(3, null, { "${Standins.base}/stream/${it.id}.ts" }, "test")
            for (n in listOf("Demo News", "City Weather", "Toon Time")) wall.add(m.channel(n))
            wall.focusOn(1)
            // focusOn(1) focuses City Weather. After remove(0), that channel sits at index 0 and
            // must still hold the focus.
            wall.remove(0)
            assertEquals("City Weather", wall.focused?.name)
            // The test made this wall, so the test closes it.
            wall.closeAll()
        }
        m.close()
    }

    @Test
    fun settingsActWhereTheyAreRead() {
        val m = model()
        onMain {
            m.prefs.channelOrder = Prefs.ORDER_NAME
            m.showList("\u0000all")
            // ORDER_NAME sorts the list by name.
            assertEquals(listOf("City Weather", "Demo News", "Demo Sports", "Toon Time"), m.channels.map { it.name })
            m.prefs.cleanNames = true
            m.prefs.nameRemove = "Demo"
            // With cleanNames on, the nameRemove text is taken out of the shown name, so "Demo
            // News" becomes "News".
            assertEquals("News", m.nameOf(m.channel("Demo News")))
            m.prefs.tmdbOn = false
            // Prefs.tmdbOn writes through to AppSettings.tmdbOn, which is what Tmdb.canAsk
            // returns.
            assertFalse(Tmdb.canAsk())
            assertTrue(m.prefs.cleanNames)   // each switch writes its own setting
            m.prefs.tmdbOn = true
            assertTrue(AppSettings.tmdbOn)
        }
        m.close()
    }

    @Test
    fun watchHistoryListsDropsAndClears() {
        val m = model()
        val pid = m.current!!.id
        val now = System.currentTimeMillis()
        // These entries are written straight to the store, each spanning from a minute before now
        // to a minute after.
        m.store.addHist(pid, "101", "Demo News", "Business Hour", now - 60_000, now + 60_000, now)
        m.store.addHist(pid, "102", "City Weather", "Storm Watch", now - 60_000, now + 60_000, now)
        onMain {
            assertEquals(setOf("Business Hour", "Storm Watch"), m.history().map { it.title }.toSet())
            // Dropping the entry that history() returned removes only that one.
            m.dropHistory(m.history().first { it.chid == "101" })
            assertEquals(listOf("Storm Watch"), m.history().map { it.title })
            m.clearHistory()
            assertTrue(m.history().isEmpty())
        }
        m.close()
    }

    @Test
    fun sleepTimerStopsPlayback() {
        val m = model()
        onMain { m.play(m.channel("Demo News")); m.setSleep(30); assertTrue(m.sleepAt > System.currentTimeMillis()) }
        // Its deadline brought to now, as if the 30 minutes had passed.
        @Suppress("UNCHECKED_CAST")
        val at = AppModel::class.java.getDeclaredField("sleepAt\$delegate").apply { isAccessible = true }.get(m) as MutableState<Long>
        onMain { at.value = System.currentTimeMillis() - 1 }
        // The stop happens in the background, so the test only polls playing.
        waitFor("sleep") { m.playing == null }
        assertEquals("Sleep timer: playback stopped.", m.notice)
        m.close()
    }

    @Test
    fun backupAndRestoreByCode() {
        // ServerPc.base is set before any backup call so the backup goes to the local server.
        ServerPc.base = Standins.base
        val m = model()
        val c = m.channel("Toon Time")
        // The PIN lock is made too, so the restore message can be checked for not reporting a PIN.
        onMain { m.toggleFav(c); m.parental.setPin("1234"); m.toggleLock("c", c.id, c.name); m.pinAsk!!.ok() }
        val code = runBlocking { m.makeBackup() }.getOrThrow()
        // The favourite is removed after the backup, so the restore has something to bring back.
        onMain { m.toggleFav(c) }
        val said = runBlocking { m.restoreBackup(code) }.getOrThrow()
        assertTrue(said.startsWith("Restored: 1 favorite channels") && "PIN" !in said, said)
        onMain { assertTrue(c.id in m.favs) }
        // Uses a code that differs from the one just made: 999999, or 999998 when the real code is
        // 999999.
        val wrong = runBlocking { m.restoreBackup(if (code == "999999") "999998" else "999999") }
        assertEquals("No backup with that code (codes last 30 days).", wrong.exceptionOrNull()?.message)
        m.close()
    }

    @Test
    fun updateFeedIsReadAndAWrongHashRefused() {
        ServerPc.base = Standins.base
        // check returns a release for 1.0.3, and the served feed names it 99.0.
        val r = UpdatePc.check("1.0.3")!!
        assertEquals("99.0", r.name)
        val here = r.copy(url = Standins.base + "/app/windows/setup.exe")
        assertNotNull(UpdatePc.download(here) {})
        // With sha256 replaced by 64 zeros, the same file must not download.
        assertNull(UpdatePc.download(here.copy(sha256 = "0".repeat(64))) {})
    }

    @Test
    fun problemReportAndUsageReachTheServer() {
        ServerPc.base = Standins.base
        val m = model()
        // The /e.php counts taken before and after each send show that both the problem report and
        // the usage flush reached the server.
        val sent = Standins.count("/e.php")
        assertTrue(runBlocking { m.sendProblem("nothing plays") }.isNotEmpty())
        val reported = Standins.count("/e.php")
        assertTrue(reported > sent)
        UsagePc.count("search")
        // The usage counted above has to be flushed before it reaches the server, which the next
        // count checks.
        UsagePc.flush(m.store, m.appVersion)
        assertTrue(Standins.count("/e.php") > reported)
        m.close()
    }

    @Test
    fun closeEndsTheRecordingAndTheStore() {
        val m = model()
        val rec = m.recordNow("Demo Sports")
        // close() runs while recording. Afterwards recording must be null, the file must keep its
        // bytes, and any further store read must throw.
        onMain { m.close() }
        assertNull(m.recording)
        assertTrue(rec.file.length() > 0)
        assertThrows<Exception> { m.store.providers() }
    }
}
