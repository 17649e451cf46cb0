package org.jallero.desktop

/**
 * Update check comes back; show the right line or no line.
 *
 * @param appModel App state that `update` and `notice` live on.
 * @param release Non-null when a newer release is available.
 * @param say Whether to tell the user the result of the check.
 */
private class CheckUpdateNotice(
    private val appModel: AppModel,
    private val release: UpdatePc.Release?,
    private val say: Boolean,
) {
    /**
     * Publish the check result.
     */
    operator fun invoke() {
        // Remember the release found, or null when there is none.
        appModel.update = release
        // Only speak when asked to.
        if (say) {
            // If there is a newer version name it; else say you are already current.
            appModel.notice = if (release != null) "Version ${release.name} is ready to install." else "You have the newest version (${appModel.appVersion})."
        }
    }
}
