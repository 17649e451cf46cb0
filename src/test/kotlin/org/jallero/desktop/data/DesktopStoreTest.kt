/*
 * Checks that what a DesktopStore writes to its database file lasts past close: a provider is
 * added and synced, the store is closed, and a second store on the same file must give back the
 * provider's source, guide link, four channels and groups in order.
 */
package org.jallero.desktop.data

import org.jallero.Standins
import org.jallero.player.catalog.Source
import org.jallero.player.catalog.Sync
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import kotlin.io.path.createTempDirectory

class DesktopStoreTest {
    @Test
    fun sealedProviderSurvivesReopening() {
        val file = File(createTempDirectory().toFile(), "player.db")
        val src = Source.Xtream(Standins.base, "demo", "demo")
        val store = DesktopStore(file)
        val pid = store.addProvider("Demo", src)
        val r = Sync().run(src, store.sink(pid), store.vodSink(pid))
        store.setSynced(pid, r.tz, "${Standins.base}/xmltv.php")
        // The first store is closed before the second opens, so the second reads only what
        // actually reached the file.
        store.close()
        val again = DesktopStore(file)
        val p = again.providers().single()
        assertEquals(src, p.source)
        assertEquals("${Standins.base}/xmltv.php", p.epgUrl)
        assertEquals(4, again.channels(pid).size)
        assertEquals(listOf("News", "Sports", "Kids"), again.groups(pid).map { it.name })
        again.close()
    }
}
