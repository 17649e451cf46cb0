/*
 * Finishes a load-more request: clears loading, explains any failure, then stores the result only
 * if still current.
 */
package org.jallero.desktop.vod

import org.jallero.player.catalog.Group
import org.jallero.player.catalog.Provider

/* Applies a "load more" result. n<0 means the portal didn't answer; the
 * user is told why. The list is applied only while the user is still on
 * the same list key and the same provider. */
internal fun VodModel.applyMore(n: Int, key: String, p: Provider, t: List<Title>, more: Boolean, g: List<Pair<Group, Int>>) {
    loading = null
    // Any lastNo other than "hour" or "paused" gets the generic message.
    if (n < 0) say(
        when (PortalVodPc.lastNo) {
            "hour" -> "The portal has been asked a lot this hour. More titles in a little while."
            "paused" -> "The portal didn't answer as expected. Movies will try again later."
            else     -> "The portal didn't let the list open right now. Try again in a little while."
        }
    )
    // On failure canMore stays false whatever more says, e.g. n=-1, more=true gives false.
    if (list == key && provider()?.id == p.id) { titles = t; canMore = more && n >= 0; groups = g }
}
