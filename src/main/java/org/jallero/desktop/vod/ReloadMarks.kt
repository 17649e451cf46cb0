/*
 * Updates only mark-related state, leaving groups, counts and the selected list untouched.
 */
package org.jallero.desktop.vod

import org.jallero.desktop.data.DesktopStore

/** Adopts freshly read watched marks, Continue rows and resume points together. */
internal suspend fun VodModel.reloadMarksState(w: Set<String>, cw: List<DesktopStore.ResumeRow>, rm: Map<String, DesktopStore.ResumeRow>) {
    watched = w; continueRows = cw; resumeOf = rm
}
