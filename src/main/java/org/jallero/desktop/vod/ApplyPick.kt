/*
 * Commits titles and canMore only while list equals key; an empty page with more pending calls
 * more() again.
 */
package org.jallero.desktop.vod

/** Apply a load result, but only if the list it was fetched for is still selected (a stale
 *  result would otherwise overwrite titles). */
internal fun VodModel.applyPick(key: String, shown: List<Title>, more: Boolean) {
    if (list == key) { titles = shown; canMore = more; if (more && shown.isEmpty()) more() }
}
