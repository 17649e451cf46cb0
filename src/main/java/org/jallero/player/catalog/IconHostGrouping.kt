/*
 * Keys each channel of source by its icon's URL host for the Grouping contract.
 */
package org.jallero.player.catalog

import java.net.URL

/** Groups channels by their icon's host; "?" when the icon isn't a valid URL. */
class IconHostGrouping(
    private val source: Iterable<Channel>,
    val sync: Sync,
) : Grouping<Channel, String> {
    override fun sourceIterator(): Iterator<Channel> = source.iterator()
    override fun keyOf(element: Channel) =
        runCatching { URL(element.icon).host }.getOrDefault("?")
}
