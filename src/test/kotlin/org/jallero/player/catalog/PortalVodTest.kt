/*
 * Tests portal parsing and link resolving. PortalVodParse turns a portal JSON page into items with
 * a total and page size, then into movies, movie info and shows. PortalLinks keeps shared state, a
 * net hook and known providers, so the second test resets it before and after it runs.
 */
package org.jallero.player.catalog

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PortalVodTest {
    @Test
    fun portalPageBecomesMoviesAndShows() {
        val js = JSONObject("""{"total_items":"3","max_page_items":"14","data":[
            {"id":"7","name":"Film &amp; Co","cmd":"/media/7.mkv","category_id":"10","year":"2019","rating_imdb":"0","rating_kinopoisk":"6.5","time":"95","description":"Plot"},
            {"id":"8","name":"Saga","cmd":"/media/8.mp4","category_id":"20","is_series":"1","series":[1,2,3]},
            {"id":"","name":"No id","cmd":"x"}]}""")
        // total_items and max_page_items come as strings and are read as numbers; the item with an
        // empty id is dropped.
        val (items, total, per) = PortalVodParse.page(js)
        assertEquals(3, total); assertEquals(14, per)
        assertEquals(listOf("7", "8"), items.map { it.id })
        val m = PortalVodParse.movie(items[0], "v10", 0)
        // The HTML entity is decoded, the extension is taken from cmd, and a rating_imdb of "0"
        // gives way to rating_kinopoisk's 6.5.
        assertEquals("Film & Co", m.name); assertEquals("mkv", m.ext); assertEquals(6.5, m.rating)
        // time is read as minutes, so "95" becomes 95 × 60 = 5,700 seconds.
        assertEquals(95 * 60, PortalVodParse.movieInfo(items[0]).durationSecs)
        val s = PortalVodParse.show(items[1], "s20", 0, 's')
        // The show id is the given prefix char 's' followed by the item id "8".
        assertEquals("s8", s.id)
        assertEquals(listOf(1, 2, 3), items[1].series)
    }

    @Test
    fun aRefusedOpenOnADeviceThatLooksLockedIsDevlock() {
        // The profile has an empty id, as a portal gives for a MAC locked to another device, and
        // every link is refused.
        PortalLinks.resetForTest()
        PortalLinks.net = object : PortalNet {
            override fun get(url: String, headers: Map<String, String>, timeoutMs: Int) = when {
                "action=handshake" in url -> """{"js":{"token":"t1"}}"""
                "action=get_profile" in url -> """{"js":{"id":null}}"""
                else -> "Authorization failed."
            }
        }
        PortalLinks.know(7, Source.Portal("http://portal.example", "00:1A:79:12:34:56"))
        val e = assertThrows<PortalIo> { PortalLinks.resolve("stalker://7/ffrt%20http://x/ch/1") }
        // Given a token, a null profile id and refused links, the error code is "devlock" rather
        // than a plain failure.
        assertEquals("devlock", e.code)
        PortalLinks.resetForTest()
    }
}
