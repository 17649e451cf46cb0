/*
 * Holds desktop app state and runs background jobs against DesktopStore: problem reports,
 * per-playlist backup and restore, update checks and a sleep timer. Blocking calls run on
 * Dispatchers.IO, and their results are then written back into observable state. Backup and
 * restore both need a current playlist, whose id keys the stored backup code.
 */
package org.jallero.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jallero.desktop.data.DesktopStore
import org.jallero.desktop.vod.VodModel

class AppModel(
    val store: DesktopStore,
    private val io: CoroutineScope,
    private val vod: VodModel,
) {
    /**
     * Release found by the last check, or null when none is newer.
     */
    var update by mutableStateOf<UpdatePc.Release?>(null); private set
    /**
     * Non-null while an install runs, so a second installUpdate call returns early.
     */
    var updateBusy by mutableStateOf<String?>(null); private set

    suspend fun sendProblem(note: String): String {
        val r = withContext(Dispatchers.IO) { ProblemLog.send(store, appVersion, note) }
        // Only a non-empty result counts as a sent report.
        if (r.isNotEmpty()) UsagePc.count("problem.sent")
        return r
    }

    // Backup code stored for the current playlist
    val backupCode: String get() = store.setting((current?.id ?: 0L), "backupCode", "")

    suspend fun makeBackup(): Result<String> {
        val pid = current?.id ?: return Result.failure(IllegalStateException("Add a playlist first."))
        return withContext(Dispatchers.IO) {
            runCatching {
                val b = BackupPc.build(store, prefs, pid)
                // The stored code, empty on the first backup, goes along with the key, and the
                // returned code replaces it.
                BackupPc.upload(b, BackupPc.key(store), store.setting(pid, "backupCode", ""))
            }.onSuccess { code ->
                store.setSetting(pid, "backupCode", code)
                UsagePc.count("backup.manual")
            }
        }
    }

    suspend fun restoreBackup(code: String): Result<String> {
        val pid = current?.id ?: return Result.failure(IllegalStateException("Add a playlist first."))
        val r = withContext(Dispatchers.IO) {
            // Trimming keeps pasted whitespace out of the download code.
            runCatching { BackupPc.apply(store, prefs, pid, BackupPc.download(code.trim())) }
        }
        // On success, favorites, player prefs and marks are reloaded to match the restored store,
        // and on failure nothing changes.
        r.onSuccess {
            favs = store.favIds(pid)
            applyPlayerPrefs()
            reloadMarks()
            UsagePc.count("restore.done")
        }
        return r
    }

    suspend fun checkUpdate(say: Boolean) {
        val r = withContext(Dispatchers.IO) { UpdatePc.check(appVersion) }
        // State is written on Main, after the IO check returns.
        withContext(Dispatchers.Main) {
            update = r
            if (say && r == null) notice = "You're up to date."
        }
    }

    fun installUpdate(exit: () -> Unit) {
        val r = update ?: return
        if (updateBusy != null) return
        updateBusy = "Downloading…"
        io.launch { downloadAndInstall(r, exit) }
    }

    // Stops playback once the sleep timer deadline has passed.
    private fun sleepTick() {
        // A sleepAt of zero or less means the timer is off.
        if (sleepAt <= 0L || System.currentTimeMillis() < sleepAt) return
        // Cleared first so the timer fires only once.
        sleepAt = 0L
        if (playing != null || vod.now != null) {
            stopPlayback(); vod.stop(); fullScreen = false; notice = "Sleep timer: playback stopped."
        }
    }

    private fun reloadProviders() { providers = store.providers() }
}
