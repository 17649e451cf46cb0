package org.jallero.player.catalog

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PortalVodTest {
    @Test
    fun portalPageBecomesMoviesAndShows() {
        val js = JSONObject("""{"total_items":"3","max_page_items":"14","data":[
            {"id":"7","name":"Film &amp; Co","cmd":"/media/7.mkv","category_id":"10","year":"2019","rating_imdb":"0","rating_kinopoisk":"6.5","time":"95","description":"Plot"},
            {"id":"8","name":"Saga","cmd":"/media/8.mp4","category_id":"20","is_series":"1","series":[1,2,3]},
            {"id":"","name":"No id","cmd":"x"}]}""")
        val (items, total, per) = PortalVodParse.page(js)
        assertEquals(3, total); assertEquals(14, per)
        assertEquals(listOf("7", "8"), items.map { it.id })
        val m = PortalVodParse.movie(items[0], "v10", 0)
        assertEquals("Film & Co", m.name); assertEquals("mkv", m.ext); assertEquals(6.5, m.rating)
        assertEquals(95 * 60, PortalVodParse.movieInfo(items[0]).durationSecs)
        val s = PortalVodParse.show(items[1], "s20", 0, 's')
        assertEquals("s8", s.id)
        assertEquals(listOf(1, 2, 3), items[1].series)
    }
}
