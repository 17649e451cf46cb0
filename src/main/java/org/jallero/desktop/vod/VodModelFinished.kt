package org.jallero.desktop.vod

/* Reloads the watch marks after a title is marked finished. */
internal fun VodModel.finishedReload() { reloadMarks() }
