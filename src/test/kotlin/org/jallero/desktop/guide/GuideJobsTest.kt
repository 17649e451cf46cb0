/*
 * Drives the desktop guide jobs against a DesktopStore in a temp directory. The fill job takes a
 * synced Xtream provider, picks public guide files by country and writes a channel-to-guide map
 * plus programmes back into the store. The reminder job polls the store's reminders and hands each
 * one that falls due to a callback.
 */
package org.jallero.desktop.guide

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.jallero.Standins
import org.jallero.desktop.data.DesktopStore
import org.jallero.player.catalog.PublicGuide
import org.jallero.player.catalog.Reminder
import org.jallero.player.catalog.Source
import org.jallero.player.catalog.Sync
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.net.URL
import kotlin.io.path.createTempDirectory

class GuideJobsTest {
    /**
     * Each test method gets a fresh instance, so each gets its own temp directory and database.
     */
    private val dir = createTempDirectory().toFile()
    private val store = DesktopStore(File(dir, "p.db"))

    @Test
    fun guideFillMatchesChannelsToAPublicGuideFile() {
        val src = Source.Xtream(Standins.base, "demo", "demo")
        val pid = store.addProvider("Demo", src)
        Sync().run(src, store.sink(pid), store.vodSink(pid))
        val job = GuideFillJob(store, File(dir, "pub"), { u -> URL(u.replace(Regex("^https://[^/]+"), Standins.base)).openStream() }, { "US" })
        job.setOn(pid, true)
        // For a "US" country, the auto codes chosen for this provider's targets come down to the
        // single file code "US2".
        assertEquals(listOf("US2"), job.autoCodes(pid, job.targets(pid)))
        job.run(store.providers().single())
        // starMap goes from channel id to guide id, and PublicGuide.gid joins a file code with a
        // guide channel id, so channel 301 maps into the PLUTO_US file.
        val map = store.starMap(pid)
        assertEquals(PublicGuide.gid("US2", "DemoNews.us"), map["101"])
        assertEquals(PublicGuide.gid("US2", "CityWeather.us"), map["102"])
        assertEquals(PublicGuide.gid("PLUTO_US", "fast-301"), map["301"])
        val (now, next) = store.nowNext(pid, listOf("102"))["102"]!!
        // The now and next programmes for channel 102 must meet exactly, with no gap or overlap.
        assertEquals(now!!.end, next!!.start)
    }

    @Test
    fun aDueReminderRingsOnce() {
        val now = System.currentTimeMillis()
        val pid = store.addProvider("Demo", Source.M3u("${Standins.base}/playlist.m3u"))
        // This reminder is two minutes ahead (120,000 ms); the next one is fifty minutes ahead
        // (3,000,000 ms).
        store.addRemind(Reminder(pid, "101", now + 120_000, now + 3_600_000, "World Today", "Demo News"))
        store.addRemind(Reminder(pid, "102", now + 3_000_000, now + 3_600_000, "Later", "City Weather"))
        val rung = ArrayList<Reminder>()
        val scope = CoroutineScope(Dispatchers.IO)
        // Each ring arrives on an IO thread, so the list is only touched under its own lock. With
        // the lead of 5 from the lambda, only the two-minute reminder falls due.
        Reminders(store).start(scope, { 5 }) { synchronized(rung) { rung += it } }
        Thread.sleep(3_000)
        scope.cancel()
        // A single "World Today" after three seconds of polling shows that the due reminder rang
        // once and not on every pass.
        assertEquals(listOf("World Today"), synchronized(rung) { rung.map { it.title } })
    }
}
