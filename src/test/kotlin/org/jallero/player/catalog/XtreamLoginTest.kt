/*
 * Checks Xtream.parseLogin on active, expired and disabled answers at a fixed now. It also checks
 * how Sync.loginAnswer results are classified by LoginTry, how LoginPaste cleans a pasted address,
 * and how LoginTry.run behaves with a spent budget.
 */
package org.jallero.player.catalog

import org.jallero.player.LoginNet
import org.jallero.player.LoginTry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class XtreamLoginTest {
    private val now = 1_800_000_000_000L

    /**
     * exp_date is in seconds since the epoch, while now is in milliseconds, and max_connections
     * and is_trial come as strings.
     */
    private fun answer(auth: Int, status: String, exp: Long) =
        """{"user_info":{"auth":$auth,"status":"$status","exp_date":"$exp","max_connections":"3","is_trial":"1"},
           "server_info":{"timezone":"Europe/Paris"}}"""

    @Test
    fun activeExpiredAndRefusedLines() {
        // An expiry one day ahead (86,400 s) gives an ok line.
        val ok = Xtream.parseLogin(answer(1, "Active", now / 1000 + 86_400), now)
        assertTrue(ok.ok)
        assertEquals(3, ok.maxConnections); assertTrue(ok.maxKnown); assertTrue(ok.trial)
        assertEquals("Europe/Paris", ok.tz)
        val gone = Xtream.parseLogin(answer(1, "Active", now / 1000 - 60), now)
        assertFalse(gone.ok)
        assertEquals(Xtream.EXPIRED_WORDS, gone.message)
        // An expiry 60 s in the past is turned into milliseconds as now − 60,000.
        assertEquals(now - 60_000, gone.expires)
        val no = Xtream.parseLogin(answer(0, "Disabled", 0), now)
        assertFalse(no.ok)
        // auth 0 with status "Disabled" gives the switched-off wording.
        assertEquals(Xtream.SWITCHED_OFF_WORDS, Xtream.refusedWords(answer(0, "Disabled", 0)))
    }

    @Test
    fun loginAnswerClassifiesThroughLoginTry() {
        val src = Source.Xtream("http://panel.example", "u", "p")
        val refused = Sync().loginAnswer(src) { answer(0, "", 0) }
        assertEquals(LoginTry.Why.REFUSED, LoginTry.why(refused, src.base))
        // With an empty status, the refusal gives the NOT_ACCEPTED_404 words.
        assertEquals(NOT_ACCEPTED_404, refused.refusedWords)
        val down = Sync().loginAnswer(src) { throw HttpStatus(503) }
        // A 503 from the fetch counts as busy, not as a refused login.
        assertEquals(LoginTry.Why.BUSY, LoginTry.why(down, src.base))
        // The leading spaces, the "Server:" label, the zero-width space and the path and query are
        // all removed, leaving host and port.
        assertEquals("panel.example:8080", org.jallero.player.LoginPaste.cleanAddress(" Server:\u200B panel.example:8080/get.php?x=1"))
        // A budget spent before the run still gives the first candidate's answer.
        val spent = LoginNet.Budget(0)
        val r = LoginTry.run(listOf(src.base), "u", "p", on = true, budget = spent) { s -> Sync().loginAnswer(s) { u -> LoginNet.fetch(u, spent) } }
        assertFalse(r.ok)
        assertEquals(1, r.tries)
    }
}
