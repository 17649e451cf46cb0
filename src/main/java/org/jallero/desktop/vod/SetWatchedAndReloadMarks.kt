/*
 * Delegates entirely to reloadMarks and returns whatever that call returns.
 */
package org.jallero.desktop.vod

internal suspend fun VodModel.setWatchedAndReloadMarks() = reloadMarks()
