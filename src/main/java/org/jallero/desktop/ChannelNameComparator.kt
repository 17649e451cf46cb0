/*
 * Orders channels by the labels AppModel.nameOf gives them, handing the string ordering to the
 * supplied comparator.
 */
package org.jallero.desktop

import java.util.Comparator

import org.jallero.player.catalog.Channel

/**
 * Sort channels by their names.
 *
 * @param comparator The comparator used on the names.
 * @param appModel The model whose nameOf resolves each display label.
 */
class ChannelNameComparator(private val comparator: Comparator<String>, private val appModel: AppModel) : Comparator<Channel> {
    /**
     * Compares two channels by their name.
     *
     * @param a The first channel to look at.
     * @param b The second channel to look at.
     * @return The result of comparing their names.
     */
    override fun compare(a: Channel, b: Channel): Int {
        // Order by the display label.
        val na = appModel.nameOf(a)
        val nb = appModel.nameOf(b)
        // Equal labels give zero, leaving the pair tied for any tie-breaking comparator layered on
        // top.
        return comparator.compare(na, nb)
    }
}
