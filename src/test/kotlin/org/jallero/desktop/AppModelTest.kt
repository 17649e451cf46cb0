/*
 * Drives AppModel end to end against the local server that Standins starts. It covers adding
 * playlists with a wrong password, a short MAC and a good login, then the parental PIN gate on a
 * locked group and on a locked channel, then reopening the stored playlist. Model calls that
 * change screen state run on the Swing event thread through onMain, while addPlaylist is awaited
 * in runBlocking. The database file sits in a fresh temporary directory, so the second model
 * reopens exactly what the first one wrote.
 */
package org.jallero.desktop

import kotlinx.coroutines.runBlocking
import org.jallero.Standins
import org.jallero.desktop.data.DesktopStore
import org.jallero.desktop.video.VideoPlayer
import org.jallero.player.catalog.NOT_ACCEPTED_404
import org.jallero.player.catalog.Source
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.io.File
import javax.swing.SwingUtilities
import kotlin.io.path.createTempDirectory

class AppModelTest {
    /**
     * invokeAndWait blocks until the block has run on the event thread and rethrows its failure
     * wrapped, so a failed assertion inside still fails the test.
     */
    private fun onMain(f: () -> Unit) = SwingUtilities.invokeAndWait(f)

    @Test
    fun addPlaylistAndPinGate() {
        val db = File(createTempDirectory().toFile(), "p.db")
        val m = AppModel(DesktopStore(db), VideoPlayer())
        runBlocking {
            // The address is the same for all three adds. The wrong password must return
            // NOT_ACCEPTED_404, the three-octet MAC must return PORTAL_BAD_MAC, and null means the
            // playlist was added.
            assertEquals(NOT_ACCEPTED_404, m.addPlaylist("", Source.Xtream(Standins.base, "demo", "wrong")))
            assertEquals(AppModel.PORTAL_BAD_MAC, m.addPlaylist("", Source.Portal(Standins.base, "00:1A:79")))
            assertNull(m.addPlaylist("Demo", Source.Xtream(Standins.base, "demo", "demo")))
        }
        onMain {
            assertEquals(listOf("Demo"), m.providers.map { it.name })
            assertFalse(m.addingPlaylist)
            assertEquals(listOf("News", "Sports", "Kids"), m.groups.map { it.name })
            assertEquals(4, m.channels.size)
            // With a 10-minute wait, a PIN given once opens the group again without asking, which
            // the second showList("1") below relies on.
            m.prefs.pinWaitMin = 10
            m.parental.setPin("1234")
            // Locking group "1" asks for the PIN itself. ok() confirms it, and clearing pinAsk
            // stands for the dialog closing.
            m.toggleLock("g", "1", "News")
            m.pinAsk!!.ok()
            m.pinAsk = null
            m.showList("\u0000all")
            m.parental.setPin("1234")   // a new PIN is asked for again
            m.showList("1")
            assertEquals("\u0000all", m.list)
            val ask = m.pinAsk
            assertNotNull(ask)
            ask!!.ok(); m.pinAsk = null
            assertEquals("1", m.list)
            assertEquals(listOf("Demo News", "City Weather"), m.channels.map { it.name })
            m.showList("\u0000all")
            // Still within the 10-minute wait, so no new ask.
            m.showList("1")
            assertNull(m.pinAsk)
            assertEquals("1", m.list)
            // With the PIN asked every time, the right PIN plays the locked channel at once.
            m.prefs.pinWaitMin = 0
            val c = m.channels.first()
            m.toggleLock("c", c.id, c.name)
            // Here pinAsk is cleared before ok() runs, the reverse of the steps above. The
            // assertNull below checks that ok() did not raise a further ask.
            m.pinAsk!!.let { m.pinAsk = null; it.ok() }
            m.prefs.timeshift = false
            m.play(c)
            m.pinAsk!!.let { m.pinAsk = null; it.ok() }
            assertNull(m.pinAsk)
            assertEquals(c.id, m.playing?.id)
        }
        // The first model is closed before a second one opens the same db file.
        m.close()
        // Started again, the model opens the stored playlist.
        var again: AppModel? = null
        // The model is built in one onMain and checked in the next. Anything the constructor posts
        // to the event thread therefore runs before the checks.
        onMain { again = AppModel(DesktopStore(db), VideoPlayer()) }
        onMain { assertEquals("Demo", again!!.current?.name); assertEquals(4, again!!.channels.size) }
        again!!.close()
    }
}
