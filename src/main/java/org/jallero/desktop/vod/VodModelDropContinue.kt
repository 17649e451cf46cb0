package org.jallero.desktop.vod

/* Reloads the watch marks after a Continue entry is dropped. */
internal fun VodModel.dropContinueReload() { reloadMarks() }
