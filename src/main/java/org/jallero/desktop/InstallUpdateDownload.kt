/*
 * Downloads a release installer while posting percent progress to the UI scope, then, in that
 * scope, either reports a failed download or starts the file as a process and exits. AppModel
 * fields are only written inside appModel.ui coroutines.
 */
package org.jallero.desktop

import kotlinx.coroutines.launch

/**
 * Download the newer installer and run it.
 *
 * @param release Release to fetch and launch.
 * @param appModel Sets updateBusy text and error notice when it fails.
 * @param exit Closes the app once the installer has started.
 */
private class InstallUpdateDownload(
    private val release: UpdatePc.Release,
    private val appModel: AppModel,
    private val exit: () -> Unit,
) {
    /**
     * Download the release, then start the installer from the UI scope.
     */
    operator fun invoke() {
        // f is null when the download failed; each progress callback launches its own UI update.
        val f = UpdatePc.download(release) { percent ->
            // Show download progress.
            appModel.ui.launch { appModel.updateBusy = "Downloading $percent%" }
        }
        appModel.ui.launch {
            if (f == null) {
                // The file never came back whole: clear the busy text, say so plainly.
                appModel.updateBusy = null
                appModel.notice = "The update didn't download correctly. Try again later."
                return@launch
            }
            appModel.updateBusy = "Installing…"
            // The update is counted before the installer is tried, so a failed start still counts.
            UsagePc.count("update")
            // The app quits only if the installer actually started; otherwise tell the user
            // where the installer is so it can be run by hand.
            val started = runCatching { ProcessBuilder(f.absolutePath).start() }
            started.onSuccess {
                // The model is closed before exit runs, and only once the installer process
                // exists.
                appModel.close()
                // Leave the app now that the installer is running.
                exit()
            }.onFailure {
                appModel.updateBusy = null
                appModel.notice = "The installer couldn't start. It is in ${f.parent}."
            }
        }
    }
}
