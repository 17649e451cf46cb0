/*
 * Keeps every provider's live channels, programme guide, VOD catalog and per-user state
 * (favourites, history, reminders, recordings, resume points, settings) in one SQLite database
 * that is opened and given its schema once, at construction. Provider data comes in through writer
 * objects bound to one provider id (`sink`, `epgSink`, `starSink`, `vodSink`), which delete and
 * rebuild that provider's rows. Readers select by the same `pid`. Guide reads also merge the
 * provider's own guide with the sidecar guide and move times by `shiftMs`. All methods share the
 * one `Connection`, and every statement runs while holding this instance's monitor. `tx` switches
 * that shared connection's auto-commit off and back on, so it must only run under the lock. The
 * guide writers stage rows under a `new:` prefix and need their calls in the order begin → add… →
 * finish.
 */
package org.jallero.desktop.data

import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteFullException
import org.jallero.desktop.live.RecPlan
import org.jallero.player.catalog.Channel
import org.jallero.player.catalog.EpgSink
import org.jallero.player.catalog.Group
import org.jallero.player.catalog.LineFacts
import org.jallero.player.catalog.Movie
import org.jallero.player.catalog.Prog
import org.jallero.player.catalog.Provider
import org.jallero.player.catalog.Reminder
import org.jallero.player.catalog.Show
import org.jallero.player.catalog.Sink
import org.jallero.player.catalog.Source
import org.jallero.player.catalog.Store
import org.jallero.player.catalog.VodSink
import org.json.JSONObject
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement
import java.sql.Types
import java.text.Normalizer
import java.util.Locale

// The desktop's catalog store: providers / groups / channels / programmes / settings / watch-state
// in a single local SQLite file, over a plain `java.sql.Connection`.
//
// Provider sources (which carry credentials) and the saved guide URL are sealed with `Secrets`
// before they are written. Channel / programme / group caches hold no such material and stay
// plaintext.
class DesktopStore(
    file: File = File(AppDirs.data, "player.db"),
) : Store() {
    /**
     * The one connection every method uses, opened when the instance is created. All schema
     * statements use IF NOT EXISTS, so reopening an existing file keeps its data, and the same
     * constructor both creates a fresh database and opens an old one.
     */
    private val db: Connection = DriverManager
        .getConnection("jdbc:sqlite:${file.absolutePath}")
        .also { c ->
            c.createStatement().use { s ->
                s.execute("PRAGMA journal_mode=WAL")
                s.execute("PRAGMA foreign_keys=ON")
                // The line_* columns default to 0 and '', and `line()` reads that combination as
                // "no line facts". `synced_at`, `live` and `groups` are written by `replace`, `tz`
                // and `epg` by `setSynced`, and `epg_at` by the guide sink's `finish`.
                s.execute(
                    """CREATE TABLE IF NOT EXISTS provider(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, kind TEXT NOT NULL,
                       src TEXT NOT NULL, synced_at INTEGER DEFAULT 0, live INTEGER DEFAULT 0, groups INTEGER DEFAULT 0, tz TEXT DEFAULT '',
                       epg TEXT DEFAULT '', epg_at INTEGER DEFAULT 0, line_end INTEGER DEFAULT 0, line_trial INTEGER DEFAULT 0, line_status TEXT DEFAULT '',
                       line_max INTEGER DEFAULT 0)""",
                )
                // Groups are keyed per provider, so two providers may reuse the same group id
                // without clashing.
                s.execute(
                    "CREATE TABLE IF NOT EXISTS grp(pid INTEGER NOT NULL REFERENCES provider(id) ON DELETE CASCADE, id TEXT NOT NULL, name TEXT NOT NULL, ord INTEGER NOT NULL, PRIMARY KEY(pid, id))",
                )
                // `grp` holds a group id from `grp.id` but has no foreign key to it. `replace`
                // clears and refills both tables together, inside one transaction.
                s.execute(
                    """CREATE TABLE IF NOT EXISTS ch(pid INTEGER NOT NULL REFERENCES provider(id) ON DELETE CASCADE, id TEXT NOT NULL, name TEXT NOT NULL,
                       grp TEXT NOT NULL, ord INTEGER NOT NULL, num INTEGER DEFAULT 0, icon TEXT DEFAULT '', epg TEXT DEFAULT '', archive INTEGER DEFAULT 0,
                       url TEXT DEFAULT '', catchup TEXT DEFAULT '', PRIMARY KEY(pid, id))""",
                )
                // Covers `channels(pid, group)`, which filters on pid and grp and sorts by ord.
                s.execute("CREATE INDEX IF NOT EXISTS ch_grp ON ch(pid, grp, ord)")
                // Because of the (pid, chid) key, each channel points at one own-guide id at a
                // time. A later `putShows` or guide `finish` overwrites the mapping.
                s.execute(
                    // gid here = the guide id whose prog rows belong to this channel.
                    "CREATE TABLE IF NOT EXISTS chmap(pid INTEGER NOT NULL REFERENCES provider(id) ON DELETE CASCADE, chid TEXT NOT NULL, gid TEXT NOT NULL, PRIMARY KEY(pid, chid))",
                )
                // Has no primary key, so nothing stops duplicate rows. Writers keep it consistent
                // by deleting before inserting. While a guide load runs, the incoming rows sit
                // here with `new:` prepended to gid.
                s.execute(
                    "CREATE TABLE IF NOT EXISTS prog(pid INTEGER NOT NULL REFERENCES provider(id) ON DELETE CASCADE, gid TEXT NOT NULL, start INTEGER NOT NULL, stop INTEGER NOT NULL, title TEXT NOT NULL, descr TEXT DEFAULT '')",
                )
                // Serves the guide joins, which match on (pid, gid) and filter or sort by start.
                s.execute("CREATE INDEX IF NOT EXISTS prog_at ON prog(pid, gid, start)")
                s.execute(
                    "CREATE TABLE IF NOT EXISTS fav(pid INTEGER NOT NULL REFERENCES provider(id) ON DELETE CASCADE, chid TEXT NOT NULL, at INTEGER NOT NULL, PRIMARY KEY(pid, chid))",
                )
                s.execute(
                    "CREATE TABLE IF NOT EXISTS recent(pid INTEGER NOT NULL REFERENCES provider(id) ON DELETE CASCADE, chid TEXT NOT NULL, at INTEGER NOT NULL, PRIMARY KEY(pid, chid))",
                )
                // The only per-provider table without a foreign key. Its rows survive
                // `removeProvider`, and pid here need not name an existing provider.
                s.execute(
                    "CREATE TABLE IF NOT EXISTS setting(pid INTEGER NOT NULL, k TEXT NOT NULL, v TEXT NOT NULL, PRIMARY KEY(pid, k))",
                )
                // `hidden` and `locked` share this layout so that `marks` and `mark` can address
                // either one by name. `name` is kept only so the lists can be shown and sorted
                // without a lookup.
                s.execute(
                    "CREATE TABLE IF NOT EXISTS hidden(pid INTEGER NOT NULL REFERENCES provider(id) ON DELETE CASCADE, kind TEXT NOT NULL, id TEXT NOT NULL, name TEXT NOT NULL DEFAULT '', PRIMARY KEY(pid, kind, id))",
                )
                s.execute(
                    "CREATE TABLE IF NOT EXISTS locked(pid INTEGER NOT NULL REFERENCES provider(id) ON DELETE CASCADE, kind TEXT NOT NULL, id TEXT NOT NULL, name TEXT NOT NULL DEFAULT '', PRIMARY KEY(pid, kind, id))",
                )
                s.execute(
                    "CREATE TABLE IF NOT EXISTS hist(pid INTEGER NOT NULL REFERENCES provider(id) ON DELETE CASCADE, chid TEXT NOT NULL, ch TEXT NOT NULL, title TEXT NOT NULL, start INTEGER NOT NULL, stop INTEGER NOT NULL, at INTEGER NOT NULL, PRIMARY KEY(pid, chid, start))",
                )
                // `pruneRecs` treats 'done', 'failed' and 'missed' as finished states. A plan is
                // identified by (pid, chid, start) throughout the rec methods.
                s.execute(
                    "CREATE TABLE IF NOT EXISTS rec(pid INTEGER NOT NULL REFERENCES provider(id) ON DELETE CASCADE, chid TEXT NOT NULL, start INTEGER NOT NULL, stop INTEGER NOT NULL, title TEXT NOT NULL, ch TEXT NOT NULL, state TEXT NOT NULL, file TEXT NOT NULL DEFAULT '', why TEXT NOT NULL DEFAULT '', PRIMARY KEY(pid, chid, start))",
                )
                s.execute(
                    "CREATE TABLE IF NOT EXISTS remind(pid INTEGER NOT NULL REFERENCES provider(id) ON DELETE CASCADE, chid TEXT NOT NULL, start INTEGER NOT NULL, stop INTEGER NOT NULL, title TEXT NOT NULL, ch TEXT NOT NULL, PRIMARY KEY(pid, chid, start))",
                )
                // Same shape as `prog`, but for the sidecar guide, so a sidecar load never touches
                // the provider's own guide rows.
                s.execute(
                    "CREATE TABLE IF NOT EXISTS sprog(pid INTEGER NOT NULL REFERENCES provider(id) ON DELETE CASCADE, gid TEXT NOT NULL, start INTEGER NOT NULL, stop INTEGER NOT NULL, title TEXT NOT NULL, descr TEXT DEFAULT '')",
                )
                s.execute("CREATE INDEX IF NOT EXISTS sprog_at ON sprog(pid, gid, start)")
                // `chstar` pins a channel to one sidecar guide id, the way `chmap` does for the
                // own guide. `chstaru` lists channels a sidecar load left as unclear without a
                // pin.
                s.execute(
                    "CREATE TABLE IF NOT EXISTS chstar(pid INTEGER NOT NULL REFERENCES provider(id) ON DELETE CASCADE, chid TEXT NOT NULL, gid TEXT NOT NULL, PRIMARY KEY(pid, chid))",
                )
                s.execute(
                    "CREATE TABLE IF NOT EXISTS chstaru(pid INTEGER NOT NULL REFERENCES provider(id) ON DELETE CASCADE, chid TEXT NOT NULL, PRIMARY KEY(pid, chid))",
                )
                // `kind` is "m" for movies (rows in `vod`) or "s" for series (rows in `ser`),
                // matching `tbl()`.
                s.execute(
                    "CREATE TABLE IF NOT EXISTS vgrp(pid INTEGER NOT NULL REFERENCES provider(id) ON DELETE CASCADE, kind TEXT NOT NULL, id TEXT NOT NULL, name TEXT NOT NULL, ord INTEGER NOT NULL, PRIMARY KEY(pid, kind, id))",
                )
                // `nm` holds `norm(name)` and is the column `searchMovies` matches against. The
                // same holds for `ser`.
                s.execute(
                    """CREATE TABLE IF NOT EXISTS vod(pid INTEGER NOT NULL REFERENCES provider(id) ON DELETE CASCADE, id TEXT NOT NULL, name TEXT NOT NULL, nm TEXT NOT NULL,
                       grp TEXT NOT NULL, ord INTEGER NOT NULL, icon TEXT DEFAULT '', rating REAL DEFAULT 0, added INTEGER DEFAULT 0, ext TEXT DEFAULT '', year TEXT DEFAULT '',
                       url TEXT DEFAULT '', released TEXT DEFAULT '', PRIMARY KEY(pid, id))""",
                )
                s.execute("CREATE INDEX IF NOT EXISTS vod_grp ON vod(pid, grp, ord)")
                s.execute(
                    """CREATE TABLE IF NOT EXISTS ser(pid INTEGER NOT NULL REFERENCES provider(id) ON DELETE CASCADE, id TEXT NOT NULL, name TEXT NOT NULL, nm TEXT NOT NULL,
                       grp TEXT NOT NULL, ord INTEGER NOT NULL, cover TEXT DEFAULT '', rating REAL DEFAULT 0, year TEXT DEFAULT '', plot TEXT DEFAULT '', genre TEXT DEFAULT '',
                       released TEXT DEFAULT '', url TEXT DEFAULT '', PRIMARY KEY(pid, id))""",
                )
                s.execute("CREATE INDEX IF NOT EXISTS ser_grp ON ser(pid, grp, ord)")
                s.execute(
                    "CREATE TABLE IF NOT EXISTS vfav(pid INTEGER NOT NULL REFERENCES provider(id) ON DELETE CASCADE, kind TEXT NOT NULL, id TEXT NOT NULL, at INTEGER NOT NULL, PRIMARY KEY(pid, kind, id))",
                )
                // `key` identifies a playable item and `ref` a parent that several keys share;
                // `dropSeriesResume` deletes by `ref`. `pos` and `dur` use the same unit, since
                // `finished` and `progress` only compare them.
                s.execute(
                    """CREATE TABLE IF NOT EXISTS resume(pid INTEGER NOT NULL REFERENCES provider(id) ON DELETE CASCADE, key TEXT NOT NULL, pos INTEGER NOT NULL, dur INTEGER NOT NULL,
                       at INTEGER NOT NULL, title TEXT NOT NULL, icon TEXT DEFAULT '', ref TEXT DEFAULT '', ext TEXT DEFAULT '', PRIMARY KEY(pid, key))""",
                )
                s.execute(
                    "CREATE TABLE IF NOT EXISTS watched(pid INTEGER NOT NULL REFERENCES provider(id) ON DELETE CASCADE, key TEXT NOT NULL, at INTEGER NOT NULL, PRIMARY KEY(pid, key))",
                )
                // at is the cache time; js may be null.
                s.execute("CREATE TABLE IF NOT EXISTS tmdb(k TEXT PRIMARY KEY, at INTEGER NOT NULL, js TEXT)")
            }
        }

    // — providers —
    private fun srcJson(s: Source): String = when (s) {
        is Source.Xtream -> JSONObject().put("k", "x").put("b", s.base).put("u", s.user).put("p", s.pass)
        is Source.M3u -> JSONObject().put("k", "m").put("url", s.url)
        is Source.Portal -> JSONObject().put("k", "p").put("b", s.base).put("mac", s.mac).put("ids", s.idsPacked())
    }.toString()

    /**
     * Any bad input returns null instead of throwing: unparseable JSON, a missing required key, or
     * an unknown "k" tag. `providers()` relies on this to skip such rows. `ids` is read with
     * `optString`, so a portal entry without it still parses.
     */
    private fun srcOf(json: String): Source? = runCatching {
        val j = JSONObject(json)
        when (j.getString("k")) {
            "x" -> Source.Xtream(j.getString("b"), j.getString("u"), j.getString("p"))
            "m" -> Source.M3u(j.getString("url"))
            "p" -> Source.Portal.of(j.getString("b"), j.getString("mac"), j.optString("ids"))
            else -> null
        }
    }.getOrNull()

    /**
     * The label stored in the provider table's `kind` column, next to the sealed source.
     */
    private fun kind(s: Source) = when (s) {
        is Source.Xtream -> "xtream"
        is Source.M3u -> "m3u"
        is Source.Portal -> "portal"
    }

    /**
     * Returns the new row's AUTOINCREMENT id, which callers then pass as `pid` to every other
     * method.
     */
    @Synchronized fun addProvider(name: String, src: Source): Long =
        db.prepareStatement("INSERT INTO provider(name, kind, src) VALUES(?,?,?)", Statement.RETURN_GENERATED_KEYS).use { p ->
            p.setString(1, name); p.setString(2, kind(src))
            // Seal the source JSON: it carries passwords / tokens / credentials.
            p.setString(3, Secrets.seal(srcJson(src))); p.executeUpdate()
            // The insert produces exactly one key, so `next()` is called once without a check.
            p.generatedKeys.use { it.next(); it.getLong(1) }
        }

    // Update an existing provider in place, so the rows tied to its id (favourites / resume /
    // watched) survive.
    @Synchronized fun updateProvider(id: Long, name: String, src: Source) {
        // Affects no row when `id` is unknown; nothing is inserted in that case.
        db.prepareStatement("UPDATE provider SET name=?, kind=?, src=? WHERE id=?").use { p ->
            p.setString(1, name); p.setString(2, kind(src)); p.setString(3, Secrets.seal(srcJson(src))); p.setLong(4, id); p.executeUpdate()
        }
    }

    /**
     * Through the foreign-key cascades, this also deletes the provider's groups, channels, guide,
     * sidecar, favourites, history, recordings, reminders, VOD and resume rows. Settings and the
     * tmdb cache stay.
     */
    @Synchronized fun removeProvider(id: Long) {
        db.prepareStatement("DELETE FROM provider WHERE id=?").use { it.setLong(1, id); it.executeUpdate() }
    }

    /**
     * Ordered by id, so providers appear in the order they were added.
     */
    @Synchronized fun providers(): List<Provider> = db.prepareStatement(
        "SELECT id, name, src, synced_at, live, groups, tz, epg, epg_at FROM provider ORDER BY id",
    ).use { p ->
        p.executeQuery().use { r ->
            buildList {
                // Skip rows whose sealed source can't be unsealed or parsed; the rest load.
                while (r.next()) {
                    // Two stages: `Secrets.open` yields null when it can't unseal, and `srcOf`
                    // yields null when it can't parse. Either way the row is skipped.
                    val src = srcOf(Secrets.open(r.getString(3)) ?: continue) ?: continue
                    // The guide URL column is unsealed too. When that yields null, an empty URL is
                    // used rather than dropping the provider.
                    add(Provider(r.getLong(1), r.getString(2), src, r.getLong(4), r.getInt(5), r.getInt(6), r.getString(7), Secrets.open(r.getString(8)) ?: "", r.getLong(9)))
                }
            }
        }
    }

    /**
     * Returns null when there is no such provider. It also returns null when the end date is 0 or
     * less and the status is empty, which is the state `saveLine(pid, null)` writes.
     */
    @Synchronized fun line(pid: Long): LineInfo? =
        // No saved end date and no status means no line facts at all.
        db.prepareStatement("SELECT line_end, line_trial, line_status, line_max FROM provider WHERE id=?").use { p ->
            p.setLong(1, pid); p.executeQuery().use {
                // `&&` binds tighter than `||`. The row is therefore skipped when it is missing,
                // or when it has both no end date and no status. Example: end=0 with status
                // "Active" still yields a LineInfo.
                if (!it.next() || it.getLong(1) <= 0L && it.getString(3).isEmpty()) null
                else LineInfo(it.getLong(1), it.getInt(2) == 1, it.getString(3), it.getInt(4))
            }
        }

    // — the provider write surface —
    fun sink(pid: Long): Sink = object : Sink {
        // Binds `pid` so the provider-side loader can write without knowing the store's table
        // layout.
        override fun replaceLive(groups: List<Group>, channels: List<Channel>) = replace(pid, groups, channels)
        override fun line(facts: LineFacts?) = saveLine(pid, facts)
    }

    /**
     * Runs in one transaction, so a failed load rolls back to the previous channel list instead of
     * leaving it half empty. Favourites and recents are keyed by channel id, not deleted here, so
     * they reattach when the same ids come back.
     */
    @Synchronized private fun replace(pid: Long, groups: List<Group>, channels: List<Channel>) = tx {
        exec("DELETE FROM grp WHERE pid=?", pid); exec("DELETE FROM ch WHERE pid=?", pid)
        db.prepareStatement("INSERT OR REPLACE INTO grp(pid, id, name, ord) VALUES(?,?,?,?)").use { p ->
            for (g in groups) { p.setLong(1, pid); p.setString(2, g.id); p.setString(3, g.name); p.setInt(4, g.order); p.addBatch() }
            // Groups are few, so they go out as one batch.
            p.executeBatch()
        }
        db.prepareStatement("INSERT OR REPLACE INTO ch(pid, id, name, grp, ord, num, icon, epg, archive, url, catchup) VALUES(?,?,?,?,?,?,?,?,?,?,?)").use { p ->
            channels.forEachIndexed { i, c ->
                p.setLong(1, pid); p.setString(2, c.id); p.setString(3, c.name); p.setString(4, c.group)
                p.setInt(5, c.order); p.setInt(6, c.num); p.setString(7, c.icon); p.setString(8, c.epg)
                p.setInt(9, c.archiveDays); p.setString(10, c.url); p.setString(11, c.catchup); p.addBatch()
                // Sends the batch every 5000 rows, after indexes 4999, 9999 and so on, which keeps
                // the pending batch bounded. The final `executeBatch` below sends the remainder,
                // e.g. the last 2345 rows of 12345.
                if (i % 5000 == 4999) p.executeBatch()
            }
            p.executeBatch()
        }
        // Records the sync time and the counts just written, which `providers()` reads back as
        // `synced_at`, `live` and `groups`.
        db.prepareStatement("UPDATE provider SET synced_at=?, live=?, groups=? WHERE id=?").use { p ->
            p.setLong(1, System.currentTimeMillis()); p.setInt(2, channels.size); p.setInt(3, groups.size); p.setLong(4, pid); p.executeUpdate()
        }
    }

    /**
     * A null `f` writes 0, 0, '' and 0, which is exactly what makes `line()` return null
     * afterwards.
     */
    @Synchronized private fun saveLine(pid: Long, f: LineFacts?) {
        db.prepareStatement("UPDATE provider SET line_end=?, line_trial=?, line_status=?, line_max=? WHERE id=?").use { p ->
            p.setLong(1, f?.end ?: 0); p.setInt(2, if (f?.trial == true) 1 else 0);
            p.setString(3, f?.status ?: ""); p.setInt(4, f?.max ?: 0); p.setLong(5, pid); p.executeUpdate()
        }
    }

    /**
     * A null `epgUrl` leaves the stored guide URL as it was; only `tz` changes. The SQL is built
     * to match, and `i` tracks the next parameter slot. Example: with a URL the slots are tz=1,
     * epg=2, id=3; without one they are tz=1, id=2.
     */
    @Synchronized fun setSynced(pid: Long, tz: String, epgUrl: String?) {
        db.prepareStatement(
            buildString { append("UPDATE provider SET tz=?"); if (epgUrl != null) append(", epg=?"); append(" WHERE id=?") },
        ).use { p ->
            var i = 1; p.setString(i++, tz)
            // An empty URL stays empty; a real URL is sealed.
            if (epgUrl != null) p.setString(i++, if (epgUrl.isEmpty()) "" else Secrets.seal(epgUrl))
            p.setLong(i, pid); p.executeUpdate()
        }
    }

    // — the reads —
    @Synchronized fun groups(pid: Long): List<Group> =
        query("SELECT id, name, ord FROM grp WHERE pid=? ORDER BY ord", arrayOf(pid)) { Group(it.getString(1), it.getString(2), it.getInt(3)) }

    /**
     * Reads columns by position, so the column order of `chCols` and this constructor call must
     * stay in step.
     */
    private fun ch(r: ResultSet) = Channel(
        r.getString(1), r.getString(2), r.getString(3), r.getInt(4), r.getInt(5),
        r.getString(6), r.getString(7), r.getInt(8), r.getString(9), r.getString(10),
    )

    private val chCols = "id, name, grp, ord, num, icon, epg, archive, url, catchup"

    /**
     * A null `group` lists all channels of the provider, otherwise only that group's. Both are
     * ordered by the provider's `ord`.
     */
    @Synchronized fun channels(pid: Long, group: String? = null): List<Channel> =
        if (group == null) query("SELECT $chCols FROM ch WHERE pid=? ORDER BY ord", arrayOf(pid)) { ch(it) }
        else query("SELECT $chCols FROM ch WHERE pid=? AND grp=? ORDER BY ord", arrayOf(pid, group)) { ch(it) }

    /**
     * The inner join drops favourites whose channel is no longer in `ch`. Order is by when each
     * favourite was first added, oldest first.
     */
    @Synchronized fun favourites(pid: Long): List<Channel> =
        query("SELECT ${chCols.split(", ").joinToString { "c.$it" }} FROM fav f JOIN ch c ON c.pid=f.pid AND c.id=f.chid WHERE f.pid=? ORDER BY f.at", arrayOf(pid)) { ch(it) }

    /**
     * Newest first. Because it is an inner join, the result can be shorter than `n` when recent
     * channels have since vanished.
     */
    @Synchronized fun recent(pid: Long, n: Int = 30): List<Channel> =
        query("SELECT ${chCols.split(", ").joinToString { "c.$it" }} FROM recent f JOIN ch c ON c.pid=f.pid AND c.id=f.chid WHERE f.pid=? ORDER BY f.at DESC LIMIT $n", arrayOf(pid)) { ch(it) }

    /**
     * Unlike `favourites`, this returns ids straight from `fav`, including those of channels that
     * no longer exist.
     */
    @Synchronized fun favIds(pid: Long): Set<String> =
        query("SELECT chid FROM fav WHERE pid=?", arrayOf(pid)) { it.getString(1) }.toSet()

    @Synchronized fun setFav(pid: Long, chid: String, on: Boolean) {
        // INSERT OR IGNORE keeps the original `at`, so favouriting a channel again does not move
        // it in `favourites()` order.
        if (on) exec("INSERT OR IGNORE INTO fav(pid, chid, at) VALUES(?,?,?)", pid, chid, System.currentTimeMillis())
        else exec("DELETE FROM fav WHERE pid=? AND chid=?", pid, chid)
    }

    /**
     * REPLACE overwrites `at`, so playing a channel again moves it to the front of `recent()`.
     */
    @Synchronized fun played(pid: Long, chid: String) =
        exec("INSERT OR REPLACE INTO recent(pid, chid, at) VALUES(?,?,?)", pid, chid, System.currentTimeMillis())

    // — XMLTV: stream into a staging area, swap in on success —
    // Programme rows are keyed by the guide's channel id; the map joins channel ids to them. On
    // failure the staged rows are dropped and the previous guide survives.
    fun epgSink(pid: Long): EpgSink = object : EpgSink {
        // Set in `begin` and only read in `finish`. A single sink object is therefore meant for
        // one load at a time.
        private var map = emptyMap<String, String>()
        override fun begin(map: Map<String, String>) {
            this.map = map
            // Clears staged rows left by an earlier load that never reached `finish`, so they
            // can't be promoted with this one.
            synchronized(this@DesktopStore) { exec("DELETE FROM prog WHERE pid=? AND gid LIKE 'new:%'", pid) }
        }
        // Each batch commits on its own. A crash mid-load leaves only `new:` rows, which no read
        // matches and which the next `begin` clears.
        override fun add(batch: List<Prog>) = synchronized(this@DesktopStore) {
            tx {
                db.prepareStatement("INSERT INTO prog(pid, gid, start, stop, title, descr) VALUES(?,?,?,?,?,?)").use { p ->
                    for (g in batch) {
                        // staged under "new:" until finish
                        p.setLong(1, pid); p.setString(2, "new:${g.gid}"); p.setLong(3, g.start)
                        p.setLong(4, g.end); p.setString(5, g.title); p.setString(6, g.desc); p.addBatch()
                    }
                    p.executeBatch()
                }
            }
        }
        // `return@tx` only leaves the block; `tx` still commits the deletion of the staged rows.
        override fun finish(ok: Boolean) = synchronized(this@DesktopStore) { tx {
            if (!ok) { exec("DELETE FROM prog WHERE pid=? AND gid LIKE 'new:%'", pid); return@tx }
            // Every committed row for the provider goes, including rows `putShows` added under
            // their own guide ids. After a successful load, only the freshly staged guide remains.
            exec("DELETE FROM prog WHERE pid=? AND gid NOT LIKE 'new:%'", pid)
            // SQLite's `substr` counts from 1, so position 5 starts right after the four
            // characters "new:". Example: "new:bbc1.uk" becomes "bbc1.uk".
            exec("UPDATE prog SET gid=substr(gid, 5) WHERE pid=? AND gid LIKE 'new:%'", pid)
            // The channel → guide map is rebuilt entirely from the map given to `begin`, replacing
            // every earlier mapping, including those from `putShows`.
            exec("DELETE FROM chmap WHERE pid=?", pid)
            db.prepareStatement("INSERT OR REPLACE INTO chmap(pid, chid, gid) VALUES(?,?,?)").use { p ->
                for ((chid, g) in map) { p.setLong(1, pid); p.setString(2, chid); p.setString(3, g); p.addBatch() }
                p.executeBatch()
            }
            // Stamps the load time only on success; the failure path above never reaches this
            // line.
            exec("UPDATE provider SET epg_at=? WHERE id=?", System.currentTimeMillis(), pid)
        } }
    }

    // — on-demand guide: replaces the rows under one guide id and maps the channel to it —
    @Synchronized fun putShows(pid: Long, chid: String, gid: String, shows: List<Prog>) = tx {
        // Deletes only this guide id's rows. Other channels' guides and other ids are left alone,
        // and the whole replace commits or rolls back as one.
        exec("DELETE FROM prog WHERE pid=? AND gid=?", pid, gid)
        db.prepareStatement("INSERT INTO prog(pid, gid, start, stop, title, descr) VALUES(?,?,?,?,?,?)").use { p ->
            for (g in shows) {
                p.setLong(1, pid); p.setString(2, gid); p.setLong(3, g.start)
                p.setLong(4, g.end); p.setString(5, g.title); p.setString(6, g.desc); p.addBatch()
            }
            p.executeBatch()
        }
        // Points the channel at `gid`, replacing any earlier mapping. A channel previously served
        // by a full guide load now reads these rows instead.
        exec("INSERT OR REPLACE INTO chmap(pid, chid, gid) VALUES(?,?,?)", pid, chid, gid)
    }

    // — re-timing: shows read out through shows() / nowNext() are shifted by [shiftMs]. The store
    // keeps the raw provider clock; the offset is applied on the way out of each read. —
    @Volatile var shiftMs: Long = 0

    /**
     * Returns the same instance when there is no shift, avoiding a copy per row.
     */
    private fun moved(p: Prog, d: Long): Prog = if (d == 0L) p else p.copy(start = p.start + d, end = p.end + d)

    /**
     * `shiftMs` is read once, so the query window and the shift applied to results use the same
     * value even if it changes meanwhile. Example: with d = 3_600_000, a request for 20:00–22:00
     * queries raw 19:00–21:00, and a raw 19:30 show comes back as 20:30.
     */
    fun shows(pid: Long, chid: String, from: Long, to: Long): List<Prog> {
        val d = shiftMs
        if (d != 0L) return showsRaw(pid, chid, from - d, to - d).map { moved(it, d) }
        return showsRaw(pid, chid, from, to)
    }

    /**
     * A show is included when it overlaps the window at all: it ends after `from` and starts
     * before `to`. A show running 09:00–10:30 is therefore returned for a 10:00–12:00 window.
     */
    @Synchronized private fun showsRaw(pid: Long, chid: String, from: Long, to: Long): List<Prog> {
        val own = query(
            "SELECT p.gid, p.start, p.stop, p.title, p.descr FROM chmap m JOIN prog p ON p.pid=m.pid AND p.gid=m.gid " +
                "WHERE m.pid=? AND m.chid=? AND p.stop>? AND p.start<? ORDER BY p.start",
            arrayOf(pid, chid, from, to),
        ) { Prog(it.getString(1), it.getLong(2), it.getLong(3), it.getString(4), it.getString(5)) }
        // `starOn` takes the same lock, which is fine because JVM monitors are reentrant.
        if (!starOn(pid)) return own
        // The own guide wins unless it is empty or made only of portal ("p:") rows; then the
        // sidecar fills the gaps around whatever the own guide has.
        val portal = own.isNotEmpty() && own.all { it.gid.startsWith("p:") }
        if (own.isNotEmpty() && !portal) return own
        val star = query(
            "SELECT p.gid, p.start, p.stop, p.title, p.descr FROM chstar m JOIN sprog p ON p.pid=m.pid AND p.gid=m.gid " +
                "WHERE m.pid=? AND m.chid=? AND p.stop>? AND p.start<? ORDER BY p.start",
            arrayOf(pid, chid, from, to),
        ) { Prog(it.getString(1), it.getLong(2), it.getLong(3), it.getString(4), it.getString(5)) }
        // Only reached when the own list is empty or made entirely of portal rows. With an empty
        // own list, `fillGaps` returns all sidecar shows.
        return fillGaps(own, star)
    }

    // — programme search: titles containing every word of [q] (up to five words of at least two
    // characters), paired with their channel, within the span the caller supplies —
    @Synchronized fun findProgs(pid: Long, q: String, from: Long, to: Long, limit: Int = 100): List<Pair<Channel, Prog>> {
        // Example: "  the x news " splits to ["the", "x", "news"]. "x" is dropped as too short,
        // leaving ["the", "news"]. A query made only of one-letter words returns nothing.
        val w = q.trim().split(Regex("\\s+")).filter { it.length >= 2 }.take(5)
        if (w.isEmpty()) return emptyList()
        // Escapes the escape character first, then `%` and `_`, so the user's text is matched
        // literally under ESCAPE '\'. Example: "50%" becomes "%50\%%".
        val like = w.map { "%" + it.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%" }
        val cols = chCols.split(", ").joinToString { "c.$it" }
        // Only programmes reachable through `chmap` to an existing channel are found. The sidecar
        // tables are not searched, and programme times are not moved by `shiftMs`.
        val sql = "SELECT $cols, p.gid, p.start, p.stop, p.title, p.descr FROM prog p JOIN chmap m ON m.pid=p.pid AND m.gid=p.gid " +
                "JOIN ch c ON c.pid=m.pid AND c.id=m.chid WHERE p.pid=? AND p.stop>? AND p.start<?" +
                like.joinToString("") { " AND p.title LIKE ? ESCAPE '\\'" } +
                " ORDER BY p.start LIMIT $limit"
        return query(sql, arrayOf(pid, from, to, *like.toTypedArray())) {
            // The channel columns fill positions 1–10, so the programme fields start at 11.
            ch(it) to Prog(it.getString(11), it.getLong(12), it.getLong(13), it.getString(14), it.getString(15))
        }
    }

    /**
     * Returns a map from channel id to (now, next). Channels with no guide row in the next twelve
     * hours are absent from the map, not mapped to (null, null).
     */
    fun nowNext(pid: Long, chids: Collection<String>, now: Long = System.currentTimeMillis()): Map<String, Pair<Prog?, Prog?>> {
        val d = shiftMs
        // Same shift rule as `shows`: query at the raw clock, then move both returned shows
        // forward by `d`.
        if (d != 0L) return nowNextRaw(pid, chids, now - d).mapValues { (_, v) -> v.first?.let { moved(it, d) } to v.second?.let { moved(it, d) } }
        return nowNextRaw(pid, chids, now)
    }

    @Synchronized private fun nowNextRaw(pid: Long, chids: Collection<String>, now: Long): Map<String, Pair<Prog?, Prog?>> {
        if (chids.isEmpty()) return emptyMap()
        // Chunked to stay under SQLite's bound-variable limit.
        val picked = HashMap<String, MutableList<Prog>>()
        // 500 channel ids plus pid and the two time bounds is 503 bound parameters per statement.
        for (part in chids.chunked(500)) {
            val q = "SELECT m.chid, p.gid, p.start, p.stop, p.title, p.descr FROM chmap m JOIN prog p ON p.pid=m.pid AND p.gid=m.gid " +
                "WHERE m.pid=? AND m.chid IN (${part.joinToString(",") { "?" }}) AND p.stop>? AND p.start<? ORDER BY p.start"
            db.prepareStatement(q).use { p ->
                p.setLong(1, pid); part.forEachIndexed { i, s -> p.setString(i + 2, s) }
                // The window runs from `now` to 12 hours later (12 × 3_600_000 ms), so a show that
                // ended before `now` or starts more than 12 hours out is not considered.
                p.setLong(part.size + 2, now); p.setLong(part.size + 3, now + 12 * 3_600_000L)
                p.executeQuery().use { r ->
                    while (r.next()) {
                        val list = picked.getOrPut(r.getString(1)) { ArrayList() }
                        // Rows arrive ordered by start, so keeping the first two gives the
                        // earliest overlapping show and the one after it. Only those two are ever
                        // needed.
                        if (list.size < 2) list += Prog(r.getString(2), r.getLong(3), r.getLong(4), r.getString(5), r.getString(6))
                    }
                }
            }
        }
        // The sidecar is consulted only for channels whose own guide has nothing on air now.
        val dark = chids.filter { (picked[it] ?: emptyList()).none { p -> p.start <= now } }
        // A channel whose own guide has only future shows counts as dark too, so the sidecar may
        // supply what is on now.
        if (dark.isNotEmpty() && starOn(pid)) for (part in dark.chunked(500)) {
            val q = "SELECT m.chid, p.gid, p.start, p.stop, p.title, p.descr FROM chstar m JOIN sprog p ON p.pid=m.pid AND p.gid=m.gid " +
                "WHERE m.pid=? AND m.chid IN (${part.joinToString(",") { "?" }}) AND p.stop>? AND p.start<? ORDER BY p.start"
            val star = HashMap<String, MutableList<Prog>>()
            db.prepareStatement(q).use { p ->
                p.setLong(1, pid); part.forEachIndexed { i, s -> p.setString(i + 2, s) }
                p.setLong(part.size + 2, now); p.setLong(part.size + 3, now + 12 * 3_600_000L)
                p.executeQuery().use { r ->
                    while (r.next()) {
                        val list = star.getOrPut(r.getString(1)) { ArrayList() }
                        if (list.size < 2) list += Prog(r.getString(2), r.getLong(3), r.getLong(4), r.getString(5), r.getString(6))
                    }
                }
            }
            // Sidecar shows fill only the gaps in the own guide (the same merge showsRaw() uses).
            for ((c, s) in star) picked[c] = fillGaps(picked[c] ?: emptyList(), s).toMutableList()
        }
        // Now = the first show if it has started; next = the one after it, or the first if
        // nothing is on yet.
        return picked.mapValues { (_, l) -> l.getOrNull(0)?.takeIf { it.start <= now } to if (l.getOrNull(0)?.let { it.start <= now } == true) l.getOrNull(1) else l.getOrNull(0) }
    }

    // — guide sidecar (sprog / chstar / chstaru): a second guide pinned to channels, kept in its
    // own tables apart from the provider's own guide —
    @Synchronized fun starBlockIds(pid: Long): Set<String> =
        // Channels with non-portal own guide rows that actually exist; these never get a pin.
        query(
            "SELECT m.chid FROM chmap m WHERE m.pid=? AND m.gid NOT LIKE 'p:%' " +
                "AND EXISTS (SELECT 1 FROM prog p WHERE p.pid=m.pid AND p.gid=m.gid)",
            arrayOf(pid),
        ) { it.getString(1) }.toSet()

    /**
     * Reads the committed pins only. StarSink `finish` calls this before its transaction, to know
     * which pins may carry over.
     */
    @Synchronized fun starMap(pid: Long): Map<String, String> =
        query("SELECT chid, gid FROM chstar WHERE pid=?", arrayOf(pid)) { it.getString(1) to it.getString(2) }.toMap()

    @Synchronized fun starUnclear(pid: Long): Set<String> =
        query("SELECT chid FROM chstaru WHERE pid=?", arrayOf(pid)) { it.getString(1) }.toSet()

    /**
     * Removes all sidecar data for the provider in one transaction: rows, pins and unclear marks.
     * Staged `new:` rows go too.
     */
    @Synchronized fun clearStar(pid: Long) = tx { exec("DELETE FROM sprog WHERE pid=?", pid); exec("DELETE FROM chstar WHERE pid=?", pid); exec("DELETE FROM chstaru WHERE pid=?", pid) }

    fun starSink(pid: Long): StarSink = StarSink(pid)

    /**
     * Sidecar counterpart of `epgSink`, with the same staging: begin clears leftovers, `add`
     * stages rows under "new:", and `finish` promotes or drops them.
     */
    inner class StarSink(private val pid: Long) {
        fun begin() = synchronized(this@DesktopStore) { exec("DELETE FROM sprog WHERE pid=? AND gid LIKE 'new:%'", pid) }

        fun add(batch: List<Prog>) = synchronized(this@DesktopStore) { tx {
            db.prepareStatement("INSERT INTO sprog(pid, gid, start, stop, title, descr) VALUES(?,?,?,?,?,?)").use { p ->
                for (g in batch) {
                    p.setLong(1, pid); p.setString(2, "new:${g.gid}"); p.setLong(3, g.start)
                    // Descriptions are capped at 16384 characters before storage, unlike the
                    // own-guide sink.
                    p.setLong(4, g.end); p.setString(5, g.title); p.setString(6, g.desc.take(16384)); p.addBatch()
                }
                p.executeBatch()
            }
        } }

        fun dropCode(code: String) = synchronized(this@DesktopStore) {
            // Drops only staged rows whose guide id starts with "★|code|", that is, one source's
            // contribution to the current load. Committed rows stay.
            exec("DELETE FROM sprog WHERE pid=? AND gid LIKE ?", pid, "new:★|$code|%")
        }

        // Commits the staged sidecar rows. [chosen] maps channel id → sidecar guide id; earlier
        // pins whose source code is in [keep] carry over unless the channel is chosen, [unclear]
        // or [blocked]; unclear channels without a pin are recorded as such. Returns the number
        // of pinned channels, or 0 when [ok] is false (the staged rows are then dropped).
        fun finish(
            ok: Boolean,
            chosen: Map<String, String> = emptyMap(),
            keep: Set<String> = emptySet(),
            unclear: Set<String> = emptySet(),
            blocked: Set<String> = emptySet(),
        ): Int = synchronized(this@DesktopStore) {
            // Example: old pins {a→★|X|1, b→★|Y|2}, keep={X}, chosen={c→★|Z|3}. Then a carries
            // over, b is dropped because Y is not kept, and c is added. If c has its own
            // non-portal guide, c is skipped and the result is 1.
            if (ok) {
                // Read before the transaction, because `chstar` is cleared inside it.
                val old = starMap(pid)
                tx {
                    // Committed rows of the sources in [keep] survive; the rest are replaced by the staged ones.
                    val keepLike = keep.map { "${PublicGuideIds.STAR}$it|%" }
                    // The NOT LIKE clauses are chained with AND. A committed row therefore
                    // survives only if it is not staged and matches one of the kept "★|code|"
                    // prefixes. With an empty `keep`, every committed row goes.
                    exec(
                        "DELETE FROM sprog WHERE pid=? AND gid NOT LIKE 'new:%'" +
                            keepLike.joinToString("") { " AND gid NOT LIKE ?" },
                        pid, *keepLike.toTypedArray(),
                    )
                    // Strips the four-character "new:" prefix, just as the own-guide `finish`
                    // does, which makes the staged rows live.
                    exec("UPDATE sprog SET gid=substr(gid, 5) WHERE pid=? AND gid LIKE 'new:%'", pid)
                    exec("DELETE FROM chstar WHERE pid=?", pid)
                    // Computed after the swap but within the transaction. It reflects the own
                    // guide as it stands now, which this method does not change.
                    val own = starBlockIds(pid)
                    val all = LinkedHashMap<String, String>()
                    // An old pin carries over only when its source is kept and the channel was not
                    // re-decided this round: not freshly chosen, not unclear, not blocked.
                    for ((c, g) in old) if (keep.any { g.startsWith("${PublicGuideIds.STAR}$it|") } && c !in chosen && c !in unclear && c !in blocked) all[c] = g
                    all.putAll(chosen)  // fresh picks always win
                    db.prepareStatement("INSERT OR REPLACE INTO chstar(pid, chid, gid) VALUES(?,?,?)").use { p ->
                        for ((c, g) in all) {
                            // Channels with their own real guide never receive a pin, even a
                            // freshly chosen one. This keeps the rule that `starBlockIds`
                            // describes.
                            if (c in own) continue
                            p.setLong(1, pid); p.setString(2, c); p.setString(3, g); p.addBatch()
                        }
                        p.executeBatch()
                    }
                    exec("DELETE FROM chstaru WHERE pid=?", pid)
                    db.prepareStatement("INSERT OR IGNORE INTO chstaru(pid, chid) VALUES(?,?)").use { p ->
                        for (c in unclear) if (c !in all) { p.setLong(1, pid); p.setString(2, c); p.addBatch() }
                        p.executeBatch()
                    }
                }
                // Counted after commit, so the number reflects the pins actually stored, after
                // blocked channels were skipped.
                query("SELECT COUNT(*) FROM chstar WHERE pid=?", arrayOf(pid)) { it.getInt(1) }.first()
            } else {
                // On failure only staged rows go. The committed sidecar and pins stay as they
                // were.
                exec("DELETE FROM sprog WHERE pid=? AND gid LIKE 'new:%'", pid)
                0
            }
        }
    }

    /**
     * `def` is returned when no row exists. A stored empty string is returned as is.
     */
    @Synchronized fun setting(pid: Long, k: String, def: String = ""): String =
        query("SELECT v FROM setting WHERE pid=? AND k=?", arrayOf(pid, k)) { it.getString(1) }.firstOrNull() ?: def

    /**
     * A null `v` deletes the key, so the next `setting()` falls back to its default.
     */
    @Synchronized fun setSetting(pid: Long, k: String, v: String?) {
        if (v == null) exec("DELETE FROM setting WHERE pid=? AND k=?", pid, k)
        else exec("INSERT OR REPLACE INTO setting(pid, k, v) VALUES(?,?,?)", pid, k, v)
    }

    /**
     * Defaults to "1", so the sidecar is on until the setting holds some other value.
     */
    fun starOn(pid: Long): Boolean = setting(pid, "starOn", "1") == "1"

    // Guide link override (empty = none). Stored SEALED like a provider source, since the URL may
    // carry credentials.
    fun guideLink(pid: Long): String = Secrets.open(setting(pid, "guideLink")) ?: ""
    /**
     * Blank input deletes the setting instead of storing an empty sealed value. Other input is
     * trimmed before sealing.
     */
    fun setGuideLink(pid: Long, v: String) = setSetting(pid, "guideLink", if (v.isBlank()) null else Secrets.seal(v.trim()))

    // — reminders —
    @Synchronized fun reminders(): List<Reminder> = query(
        "SELECT pid, chid, start, stop, title, ch FROM remind ORDER BY start", emptyArray<Any?>(),
    ) { Reminder(it.getLong(1), it.getString(2), it.getLong(3), it.getLong(4), it.getString(5), it.getString(6)) }

    /**
     * Each key is "chid|start", e.g. "bbc1|1700000000000", so callers can test membership for one
     * show without loading the rows.
     */
    @Synchronized fun remindKeys(pid: Long): Set<String> =
        query("SELECT chid, start FROM remind WHERE pid=?", arrayOf(pid)) { "${it.getString(1)}|${it.getLong(2)}" }.toSet()

    /**
     * REPLACE on (pid, chid, start) makes adding the same show twice overwrite the first reminder
     * instead of failing.
     */
    @Synchronized fun addRemind(r: Reminder) =
        exec("INSERT OR REPLACE INTO remind(pid, chid, start, stop, title, ch) VALUES(?,?,?,?,?,?)", r.pid, r.chid, r.start, r.end, r.title, r.channel)

    @Synchronized fun dropRemind(pid: Long, chid: String, start: Long) =
        exec("DELETE FROM remind WHERE pid=? AND chid=? AND start=?", pid, chid, start)

    // — hidden / locked (one schema, two tables) —
    data class Marked(val pid: Long, val kind: String, val id: String, val name: String)

    /**
     * `require` throws IllegalArgumentException for any table name other than these two. Only then
     * is the name spliced into the SQL.
     */
    @Synchronized fun marks(table: String, pid: Long): List<Marked> {
        require(table == "hidden" || table == "locked")
        return query("SELECT pid, kind, id, name FROM $table WHERE pid=? ORDER BY kind, name", arrayOf(pid)) {
            Marked(it.getLong(1), it.getString(2), it.getString(3), it.getString(4))
        }
    }

    /**
     * `on` = true inserts or refreshes the mark with its current name; false removes it.
     */
    @Synchronized fun mark(table: String, pid: Long, kind: String, id: String, name: String, on: Boolean) {
        require(table == "hidden" || table == "locked")
        if (on) exec("INSERT OR REPLACE INTO $table(pid, kind, id, name) VALUES(?,?,?,?)", pid, kind, id, name)
        else exec("DELETE FROM $table WHERE pid=? AND kind=? AND id=?", pid, kind, id)
    }

    /**
     * Applies to every provider at once, not just one `pid`.
     */
    @Synchronized fun clearLocks() = exec("DELETE FROM locked")

    // — watch history —
    data class Hist(val chid: String, val channel: String, val title: String, val start: Long, val end: Long, val at: Long)

    // Keyed (chid, start): a show picked up again replaces its first entry rather than stacking.
    @Synchronized fun addHist(pid: Long, chid: String, ch: String, title: String, start: Long, stop: Long, at: Long) =
        exec("INSERT OR REPLACE INTO hist(pid, chid, ch, title, start, stop, at) VALUES(?,?,?,?,?,?,?)", pid, chid, ch, title, start, stop, at)

    // Newest first, at most 500 entries.
    @Synchronized fun history(pid: Long, since: Long): List<Hist> = query(
        "SELECT chid, ch, title, start, stop, at FROM hist WHERE pid=? AND at>=? ORDER BY at DESC LIMIT 500",
        arrayOf(pid, since),
    ) { Hist(it.getString(1), it.getString(2), it.getString(3), it.getLong(4), it.getLong(5), it.getLong(6)) }

    // Forget one entry (chid+start), or everything (no chid).
    @Synchronized fun dropHist(pid: Long, chid: String?, start: Long?) =
        if (chid == null) exec("DELETE FROM hist WHERE pid=?", pid)
        else exec("DELETE FROM hist WHERE pid=? AND chid=? AND start=?", pid, chid, start)

    /**
     * Applies to every provider. `history()` only filters by `since` and caps at 500, so this is
     * what actually shrinks the table.
     */
    @Synchronized fun pruneHist(before: Long) = exec("DELETE FROM hist WHERE at < ?", before)

    @Synchronized fun clearRecent(pid: Long) = exec("DELETE FROM recent WHERE pid=?", pid)

    // — recordings —
    @Synchronized fun recPlans(): List<RecPlan> = query(
        "SELECT pid, chid, start, stop, title, ch, state, file, why FROM rec ORDER BY start", emptyArray<Any?>(),
    ) { RecPlan(it.getLong(1), it.getString(2), it.getLong(3), it.getLong(4), it.getString(5), it.getString(6), it.getString(7), it.getString(8), it.getString(9)) }

    /**
     * REPLACE on (pid, chid, start) overwrites an existing plan for the same show, including its
     * state and file.
     */
    @Synchronized fun addRec(r: RecPlan) = exec(
        "INSERT OR REPLACE INTO rec(pid, chid, start, stop, title, ch, state, file, why) VALUES(?,?,?,?,?,?,?,?,?)",
        r.pid, r.chid, r.start, r.end, r.title, r.channel, r.state, r.file, r.why,
    )

    /**
     * A null `file` keeps the stored path, while `why` is always overwritten; it defaults to
     * empty, so a state change clears an old reason.
     */
    @Synchronized fun setRec(pid: Long, chid: String, start: Long, state: String, file: String? = null, why: String = "") {
        if (file != null) exec("UPDATE rec SET state=?, file=?, why=? WHERE pid=? AND chid=? AND start=?", state, file, why, pid, chid, start)
        else exec("UPDATE rec SET state=?, why=? WHERE pid=? AND chid=? AND start=?", state, why, pid, chid, start)
    }

    @Synchronized fun dropRec(pid: Long, chid: String, start: Long) =
        exec("DELETE FROM rec WHERE pid=? AND chid=? AND start=?", pid, chid, start)

    // Drops done / failed / missed recordings that ended before [before].
    @Synchronized fun pruneRecs(before: Long) =
        exec("DELETE FROM rec WHERE state IN ('done','failed','missed') AND stop < ?", before)

    // — VOD catalog —
    fun vodSink(pid: Long): VodSink = object : VodSink {
        // "m" and "s" select both the `vgrp` kind and the item table. See `tbl()`.
        override fun replaceMovies(groups: List<Group>, items: List<Movie>) = replaceVod(pid, "m", groups, items)
        override fun replaceShows(groups: List<Group>, items: List<Show>) = replaceVod(pid, "s", groups, items)
    }

    /**
     * Items are typed `Any` so one method serves both kinds. Each is cast to Movie or Show by
     * `kind`, and the wrong type throws ClassCastException, which `tx` turns into a rollback.
     */
    @Synchronized private fun replaceVod(pid: Long, kind: String, groups: List<Group>, items: List<Any>) = tx {
        // Only groups of this kind are cleared, so replacing movies leaves series groups alone.
        exec("DELETE FROM vgrp WHERE pid=? AND kind=?", pid, kind)
        exec(
            if (kind == "m") "DELETE FROM vod WHERE pid=?" else "DELETE FROM ser WHERE pid=?",
            pid,
        )
        db.prepareStatement("INSERT OR REPLACE INTO vgrp(pid, kind, id, name, ord) VALUES(?,?,?,?,?)").use { p ->
            for (g in groups) { p.setLong(1, pid); p.setString(2, kind); p.setString(3, g.id); p.setString(4, g.name); p.setInt(5, g.order); p.addBatch() }
            p.executeBatch()
        }
        // `nm` gets `norm(name)` so searches can ignore accents and case. Batches flush every 5000
        // rows, as in `replace`.
        if (kind == "m") db.prepareStatement("INSERT OR REPLACE INTO vod(pid, id, name, nm, grp, ord, icon, rating, added, ext, year, url, released) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)").use { p ->
            items.forEachIndexed { i, a -> val m = a as Movie
                p.setLong(1, pid); p.setString(2, m.id); p.setString(3, m.name); p.setString(4, norm(m.name)); p.setString(5, m.group)
                p.setInt(6, m.order); p.setString(7, m.icon); p.setDouble(8, m.rating); p.setLong(9, m.added)
                p.setString(10, m.ext); p.setString(11, m.year); p.setString(12, m.url); p.setString(13, m.released); p.addBatch()
                if (i % 5_000 == 4_999) p.executeBatch()
            }
            p.executeBatch()
        } else db.prepareStatement("INSERT OR REPLACE INTO ser(pid, id, name, nm, grp, ord, cover, rating, year, plot, genre, released, url) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)").use { p ->
            items.forEachIndexed { i, a -> val s = a as Show
                p.setLong(1, pid); p.setString(2, s.id); p.setString(3, s.name); p.setString(4, norm(s.name)); p.setString(5, s.group)
                p.setInt(6, s.order); p.setString(7, s.cover); p.setDouble(8, s.rating)
                // Series plots are capped at 2000 characters before storage.
                p.setString(9, s.year); p.setString(10, s.plot.take(2_000)); p.setString(11, s.genre); p.setString(12, s.released); p.setString(13, s.url); p.addBatch()
                if (i % 5_000 == 4_999) p.executeBatch()
            }
            p.executeBatch()
        }
        // Written inside the transaction, so `vodAt` only advances when the whole replace commits.
        exec("INSERT OR REPLACE INTO setting(pid, k, v) VALUES(?,?,?)", pid, "vodAt", System.currentTimeMillis().toString())
    }

    /**
     * Returns 0 when the catalog has never been stored or the value is not a number.
     */
    fun vodAt(pid: Long): Long = setting(pid, "vodAt", "0").toLongOrNull() ?: 0L

    // [withEmpty] also lists groups that hold no items.
    @Synchronized fun vodGroups(pid: Long, kind: String, withEmpty: Boolean = false): List<Pair<Group, Int>> = query(
        if (withEmpty) "SELECT g.id, g.name, g.ord, COUNT(t.id) FROM vgrp g LEFT JOIN ${tbl(kind)} t ON t.pid=g.pid AND t.grp=g.id WHERE g.pid=? AND g.kind=? GROUP BY g.id ORDER BY g.ord"
        else "SELECT g.id, g.name, g.ord, COUNT(t.id) FROM vgrp g JOIN ${tbl(kind)} t ON t.pid=g.pid AND t.grp=g.id WHERE g.pid=? AND g.kind=? GROUP BY g.id ORDER BY g.ord",
        arrayOf(pid, kind),
    ) { Group(it.getString(1), it.getString(2), it.getInt(3)) to it.getInt(4) }

    /**
     * Anything other than "m" maps to the series table.
     */
    private fun tbl(kind: String) = if (kind == "m") "vod" else "ser"

    // Portal VOD arrives piecemeal: categories first, then items as each batch arrives.
    @Synchronized fun portalGroups(pid: Long, kind: String, groups: List<Group>) = tx {
        exec("DELETE FROM vgrp WHERE pid=? AND kind=?", pid, kind)
        db.prepareStatement("INSERT OR REPLACE INTO vgrp(pid, kind, id, name, ord) VALUES(?,?,?,?,?)").use { p ->
            for (g in groups) { p.setLong(1, pid); p.setString(2, kind); p.setString(3, g.id); p.setString(4, g.name); p.setInt(5, g.order); p.addBatch() }
            p.executeBatch()
        }
    }

    /**
     * Does not delete first, so successive batches accumulate. With `keepPlace` the first stored
     * copy of an id wins; without it, the latest batch's copy overwrites it.
     */
    @Synchronized fun portalAdd(pid: Long, movies: List<Movie>, shows: List<Show>, keepPlace: Boolean) = tx {
        // [keepPlace] keeps rows already stored (INSERT OR IGNORE) instead of replacing them.
        val how = if (keepPlace) "INSERT OR IGNORE" else "INSERT OR REPLACE"
        if (movies.isNotEmpty()) db.prepareStatement("$how INTO vod(pid, id, name, nm, grp, ord, icon, rating, added, ext, year, url, released) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)").use { p ->
            for (m in movies) {
                p.setLong(1, pid); p.setString(2, m.id); p.setString(3, m.name); p.setString(4, norm(m.name)); p.setString(5, m.group)
                p.setInt(6, m.order); p.setString(7, m.icon); p.setDouble(8, m.rating); p.setLong(9, m.added)
                p.setString(10, m.ext); p.setString(11, m.year); p.setString(12, m.url); p.setString(13, m.released); p.addBatch()
            }
            p.executeBatch()
        }
        if (shows.isNotEmpty()) db.prepareStatement("$how INTO ser(pid, id, name, nm, grp, ord, cover, rating, year, plot, genre, released, url) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)").use { p ->
            for (s in shows) {
                p.setLong(1, pid); p.setString(2, s.id); p.setString(3, s.name); p.setString(4, norm(s.name)); p.setString(5, s.group)
                p.setInt(6, s.order); p.setString(7, s.cover); p.setDouble(8, s.rating)
                p.setString(9, s.year); p.setString(10, s.plot.take(2_000)); p.setString(11, s.genre); p.setString(12, s.released); p.setString(13, s.url); p.addBatch()
            }
            p.executeBatch()
        }
    }

    /**
     * `portalAdd` doesn't touch `vodAt`, so the piecemeal path sets the timestamp separately
     * through this call.
     */
    @Synchronized fun setVodAt(pid: Long) = exec("INSERT OR REPLACE INTO setting(pid, k, v) VALUES(?,?,?)", pid, "vodAt", System.currentTimeMillis().toString())

    /**
     * Newest by `added`, ties broken by catalog order, and capped at 2000 rows.
     */
    @Synchronized fun moviesNewest(pid: Long): List<Movie> =
        query("SELECT $mCols FROM vod WHERE pid=? ORDER BY added DESC, ord LIMIT 2000", arrayOf(pid)) { movieOf(it) }

    @Synchronized fun vodCount(pid: Long, kind: String): Int =
        query("SELECT COUNT(*) FROM ${tbl(kind)} WHERE pid=?", arrayOf(pid)) { it.getInt(1) }.first()

    /**
     * Column order must match `movieOf` and `showOf` index by index. `sCols` puts released before
     * url, while the series insert lists them in the opposite order.
     */
    private val mCols = "id, name, grp, ord, icon, rating, added, ext, year, url, released"
    private val sCols = "id, name, grp, ord, cover, rating, year, plot, genre, released, url"

    private fun movieOf(r: ResultSet) = Movie(
        r.getString(1), r.getString(2), r.getString(3), r.getInt(4), r.getString(5),
        r.getDouble(6), r.getLong(7), r.getString(8), r.getString(9), r.getString(10), r.getString(11),
    )

    private fun showOf(r: ResultSet) = Show(
        r.getString(1), r.getString(2), r.getString(3), r.getInt(4), r.getString(5),
        r.getDouble(6), r.getString(7), r.getString(8), r.getString(9), r.getString(10), r.getString(11),
    )

    @Synchronized fun movies(pid: Long, group: String? = null): List<Movie> =
        if (group == null) query("SELECT $mCols FROM vod WHERE pid=? ORDER BY ord", arrayOf(pid)) { movieOf(it) }
        else query("SELECT $mCols FROM vod WHERE pid=? AND grp=? ORDER BY ord", arrayOf(pid, group)) { movieOf(it) }

    @Synchronized fun seriesList(pid: Long, group: String? = null): List<Show> =
        if (group == null) query("SELECT $sCols FROM ser WHERE pid=? ORDER BY ord", arrayOf(pid)) { showOf(it) }
        else query("SELECT $sCols FROM ser WHERE pid=? AND grp=? ORDER BY ord", arrayOf(pid, group)) { showOf(it) }

    // Point lookups by id.
    @Synchronized fun movie(pid: Long, id: String): Movie? =
        query("SELECT $mCols FROM vod WHERE pid=? AND id=?", arrayOf(pid, id)) { movieOf(it) }.firstOrNull()

    /**
     * Overrides the `Store` base; `movie` has the same shape but is not an override.
     */
    @Synchronized override fun show(pid: Long, id: String): Show? =
        query("SELECT $sCols FROM ser WHERE pid=? AND id=?", arrayOf(pid, id)) { showOf(it) }.firstOrNull()

    // Search runs over a normalized title column (NFD + combining-marks strip, lower case) so
    // accents and case don't matter.
    @Synchronized fun searchMovies(pid: Long, q: String, limit: Int = 200): List<Movie> {
        // Every word must appear in `nm` (AND), in any order, e.g. "dark knight" matches "The Dark
        // Knight" and "Knight of the Dark".
        val w = words(q)
        if (w.isEmpty()) return emptyList()
        return query(
            "SELECT $mCols FROM vod WHERE pid=?" + w.joinToString("") { " AND nm LIKE ? ESCAPE '\\'" } + " ORDER BY ord LIMIT $limit",
            arrayOf(pid, *w.toTypedArray()),
        ) { movieOf(it) }
    }

    @Synchronized fun searchShows(pid: Long, q: String, limit: Int = 200): List<Show> {
        val w = words(q)
        if (w.isEmpty()) return emptyList()
        return query(
            "SELECT $sCols FROM ser WHERE pid=?" + w.joinToString("") { " AND nm LIKE ? ESCAPE '\\'" } + " ORDER BY ord LIMIT $limit",
            arrayOf(pid, *w.toTypedArray()),
        ) { showOf(it) }
    }

    /**
     * Example: "Café  Noir_" normalizes to "cafe  noir_". Splitting on single spaces yields an
     * empty piece, which is filtered out, leaving "%cafe%" and "%noir\_%". At most six words are
     * kept.
     */
    private fun words(q: String): List<String> = norm(q).split(' ').filter { it.isNotBlank() }.take(6)
        .map { "%" + it.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%" }

    // — favourites —
    @Synchronized fun vodFavIds(pid: Long, kind: String): Set<String> =
        query("SELECT id FROM vfav WHERE pid=? AND kind=?", arrayOf(pid, kind)) { it.getString(1) }.toSet()

    @Synchronized fun setVodFav(pid: Long, kind: String, id: String, on: Boolean) {
        // INSERT OR IGNORE keeps the first `at`, so re-favouriting does not reorder.
        if (on) exec("INSERT OR IGNORE INTO vfav(pid, kind, id, at) VALUES(?,?,?,?)", pid, kind, id, System.currentTimeMillis())
        else exec("DELETE FROM vfav WHERE pid=? AND kind=? AND id=?", pid, kind, id)
    }

    /**
     * Newest favourite first, the reverse of live-channel `favourites`. Favourites whose item is
     * gone drop out through the inner join.
     */
    @Synchronized fun favMovies(pid: Long): List<Movie> = query(
        "SELECT ${mCols.split(", ").joinToString { "v.$it" }} FROM vfav f JOIN vod v ON v.pid=f.pid AND v.id=f.id WHERE f.pid=? AND f.kind='m' ORDER BY f.at DESC",
        arrayOf(pid),
    ) { movieOf(it) }

    @Synchronized fun favShows(pid: Long): List<Show> = query(
        "SELECT ${sCols.split(", ").joinToString { "v.$it" }} FROM vfav f JOIN ser v ON v.pid=f.pid AND v.id=f.id WHERE f.pid=? AND f.kind='s' ORDER BY f.at DESC",
        arrayOf(pid),
    ) { showOf(it) }

    // — resume positions + watched marks —
    data class ResumeRow(val key: String, val pos: Long, val dur: Long, val at: Long, val title: String, val icon: String, val ref: String, val ext: String) {
        /**
         * Finished means more than 96% played. With dur=1000, pos=961 gives 96100 > 96000, which
         * counts as finished; pos=960 does not. A zero `dur` is never finished.
         */
        val finished: Boolean get() = dur > 0 && pos * 100 > dur * 96
        /**
         * Clamped to 0..1, so a position past the duration shows as full. A zero `dur` gives 0
         * instead of dividing by zero.
         */
        val progress: Float get() = if (dur > 0) (pos.toFloat() / dur).coerceIn(0f, 1f) else 0f
    }

    @Synchronized fun setResume(pid: Long, r: ResumeRow) =
        exec("INSERT OR REPLACE INTO resume(pid, key, pos, dur, at, title, icon, ref, ext) VALUES(?,?,?,?,?,?,?,?,?)", pid, r.key, r.pos, r.dur, r.at, r.title, r.icon, r.ref, r.ext)

    @Synchronized fun dropResume(pid: Long, key: String) = exec("DELETE FROM resume WHERE pid=? AND key=?", pid, key)

    /**
     * Removes every resume row sharing this `ref` in one statement.
     */
    @Synchronized fun dropSeriesResume(pid: Long, ref: String) = exec("DELETE FROM resume WHERE pid=? AND ref=?", pid, ref)

    @Synchronized fun resume(pid: Long, key: String): ResumeRow? =
        query("SELECT key, pos, dur, at, title, icon, ref, ext FROM resume WHERE pid=? AND key=?", arrayOf(pid, key)) { resumeOf(it) }.firstOrNull()

    // Resume rows for a whole set of keys at once, keyed by key.
    @Synchronized fun resumeMap(pid: Long, keys: Collection<String>): Map<String, ResumeRow> {
        // An empty IN () list would not be valid SQL, so the empty case returns early.
        if (keys.isEmpty()) return emptyMap()
        val out = ArrayList<ResumeRow>()
        // Chunked under SQLite's bound-variable limit.
        for (part in keys.chunked(500))
            out += query(
                "SELECT key, pos, dur, at, title, icon, ref, ext FROM resume WHERE pid=? AND key IN (${part.joinToString(",") { "?" }})",
                arrayOf(pid, *part.toTypedArray()),
            ) { resumeOf(it) }
        // Keys repeated across `keys` are harmless: each row is keyed once in the result.
        return out.associateBy { it.key }
    }

    /**
     * Reads 2n rows and then drops the finished ones. If more than n of those 2n are finished,
     * fewer than n rows come back, even when older unfinished rows exist.
     */
    @Synchronized fun continueList(pid: Long, n: Int = 30): List<ResumeRow> =
        query("SELECT key, pos, dur, at, title, icon, ref, ext FROM resume WHERE pid=? ORDER BY at DESC LIMIT ${n * 2}", arrayOf(pid)) { resumeOf(it) }
            .filter { !it.finished }.take(n)

    private fun resumeOf(r: ResultSet) = ResumeRow(
        r.getString(1), r.getLong(2), r.getLong(3), r.getLong(4), r.getString(5), r.getString(6), r.getString(7), r.getString(8),
    )

    /**
     * REPLACE refreshes `at` when an item is marked watched again.
     */
    @Synchronized fun setWatched(pid: Long, key: String, on: Boolean) {
        if (on) exec("INSERT OR REPLACE INTO watched(pid, key, at) VALUES(?,?,?)", pid, key, System.currentTimeMillis())
        else exec("DELETE FROM watched WHERE pid=? AND key=?", pid, key)
    }

    @Synchronized fun watchedKeys(pid: Long): Set<String> =
        query("SELECT key FROM watched WHERE pid=?", arrayOf(pid)) { it.getString(1) }.toSet()

    // — TMDB cache: rows keyed by k; now and then rows older than 31 days are pruned —
    @Synchronized override fun tmdbRow(k: String): Pair<Long, String?>? =
        query("SELECT at, js FROM tmdb WHERE k=?", arrayOf(k)) { it.getLong(1) to it.getString(2) }.firstOrNull()

    /**
     * The stored JSON is cut at 65536 characters.
     */
    @Synchronized override fun tmdbPut(k: String, at: Long, js: String?) {
        exec("INSERT OR REPLACE INTO tmdb(k, at, js) VALUES(?,?,?)", k, at, js?.take(65536))
        // The purge runs only on writes whose `at` is a multiple of 50. Each purge deletes rows
        // older than 31 days (2_678_400_000 ms) before that `at`.
        if (at % 50 == 0L) exec("DELETE FROM tmdb WHERE at<?", at - 31L * 24 * 3600 * 1000)
    }

    // — plumbing —
    private fun norm(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "").lowercase(Locale.ROOT)

    // The merge rule for both per-channel (`showsRaw`) and rail (`nowNextRaw`) reads: sidecar
    // shows are added only where they overlap none of the own shows.
    private fun fillGaps(own: List<Prog>, star: List<Prog>): List<Prog> {
        // With no sidecar shows, the own list is returned untouched, ordering included.
        if (star.isEmpty()) return own
        // Intervals are half-open: a show ending exactly when another starts does not overlap it.
        // Example: own [10:00–11:00] and sidecar [09:00–10:00, 10:30–11:30, 11:00–12:00] add 09:00
        // and 11:00, but not 10:30.
        val add = star.filter { s -> own.none { o -> o.start < s.end && s.start < o.end } }
        // The merged list is sorted by start, so sidecar shows slot into place around the own
        // shows.
        return if (add.isEmpty()) own else (own + add).sortedBy { it.start }
    }

    /**
     * Parameters are 1-based in JDBC, hence `i + 1`. Types without a case here, such as Double, go
     * through `setObject`.
     */
    private fun bind(p: PreparedStatement, args: Array<out Any?>) {
        args.forEachIndexed { i, a ->
            when (a) { is Long -> p.setLong(i + 1, a); is Int -> p.setInt(i + 1, a); is String -> p.setString(i + 1, a); null -> p.setNull(i + 1, Types.NULL); else -> p.setObject(i + 1, a) }
        }
    }

    /**
     * For statements that return no rows. It runs on whatever auto-commit mode the connection is
     * in: inside `tx` it joins the transaction, outside it commits at once.
     */
    private fun exec(sql: String, vararg args: Any?) {
        db.prepareStatement(sql).use { bind(it, args); it.executeUpdate() }
    }

    /**
     * Reads the whole result into a list before the statement closes, so `map` must not keep the
     * ResultSet.
     */
    private fun <T> query(sql: String, args: Array<out Any?>, map: (ResultSet) -> T): List<T> = db.prepareStatement(sql).use { p ->
        bind(p, args); p.executeQuery().use { r -> buildList { while (r.next()) add(map(r)) } }
    }

    // Manual transaction; SQL errors are mapped to android.database's exception types so a full
    // disk or an I/O error surfaces as what it is.
    private fun tx(block: () -> Unit) {
        // The connection is shared, so this flag affects every statement until the `finally` block
        // restores it. Callers hold the instance lock for that reason. `tx` blocks in this class
        // are never nested.
        db.autoCommit = false
        try {
            block()
            // A throw from the block skips the commit and is caught below, so nothing from a
            // failed block is kept.
            db.commit()
        } catch (e: SQLException) {
            // The rollback comes before the exception is rethrown, so the database is back at its
            // pre-transaction state when the caller sees the error.
            db.rollback(); throw e.asAndroid()
        } catch (t: Throwable) {
            db.rollback(); throw t
        } finally {
            // Runs on success and failure alike, so later `exec` calls outside `tx` commit
            // immediately again.
            db.autoCommit = true
        }
    }

    /**
     * Chooses the type by searching the driver's message text for the SQLite result-code names.
     * Any other SQL error becomes a plain SQLiteException that keeps the original as its cause.
     */
    private fun SQLException.asAndroid(): Throwable = when {
        message?.contains("SQLITE_FULL") == true -> SQLiteFullException(message)
        message?.contains("SQLITE_IOERR") == true -> SQLiteDiskIOException(message)
        else -> SQLiteException(message, this)
    }

    /**
     * The schema is created only in the constructor, so a closed store can't be reopened; a new
     * instance is needed.
     */
    @Synchronized fun close() = db.close()
}
