/*
 * Checks that Tmdb.lookup caches in the Store it is given, hits and misses alike, and that
 * Tmdb.merge keeps the facts already held while adding the ones from the lookup. Requests are
 * counted through Standins.count on the lookup path.
 */
package org.jallero.player.catalog

import org.jallero.Standins
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class TmdbTest {
    /**
     * Backs the Tmdb cache rows with a map from key to a time and a JSON string that may be null;
     * show always returns null.
     */
    class MemStore : Store() {
        val rows = HashMap<String, Pair<Long, String?>>()
        override fun tmdbRow(k: String) = rows[k]
        override fun tmdbPut(k: String, at: Long, js: String?) { rows[k] = at to js }
        override fun show(pid: Long, id: String): Show? = null
    }

    @Test
    fun lookupIsCachedAndNotFoundIsKept() {
        Tmdb.base = "${Standins.base}/t.php"
        val store = MemStore()
        val q = Tmdb.Query("m", "The Long Road", "2019", "")
        val first = Tmdb.lookup(store, q)!!
        assertEquals(9001L, first.id)
        assertEquals("https://image.tmdb.org/t/p/w342/poster501.png", first.posterUrl)
        // Request count after the first lookup; only calls made after this point are counted
        // against it.
        val asked = Standins.count("/t.php")
        assertEquals(first, Tmdb.lookup(store, q))
        assertNull(Tmdb.lookup(store, Tmdb.Query("s", "No Such Show", "", "")))
        assertNull(Tmdb.lookup(store, Tmdb.Query("s", "No Such Show", "", "")))
        // Of the three lookups since then, only the first "No Such Show" reached the server: the
        // repeated hit and the repeated miss were both answered from the store.
        assertEquals(asked + 1, Standins.count("/t.php"))
        val merged = Tmdb.merge(Tmdb.Facts(plot = "Ours"), first)
        assertEquals("Ours", merged.plot)
        // Runtime comes from the lookup, 104 × 60 = 6,240.
        assertEquals(104 * 60, merged.runtime)
    }
}
