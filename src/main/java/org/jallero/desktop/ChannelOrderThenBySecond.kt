/*
 * Applies the given channel comparator first and compares order values only when it calls two
 * channels equal.
 */
package org.jallero.desktop

import java.util.Comparator

import org.jallero.player.catalog.Channel

/**
 * Sort channels with a previous comparator, then by the channel's order.
 *
 * @param previous The comparator applied first.
 */
class ChannelOrderThenBySecond(private val previous: Comparator<Channel>) : Comparator<Channel> {
    /**
     * Compare two channels with the previous comparator, then by the channel's order.
     *
     * @param a The first channel to look at.
     * @param b The second channel to look at.
     * @return The same return value as an integer-vs-integer comparing function.
     */
    override fun compare(a: Channel, b: Channel): Int {
        // The previous comparator decides unless it sees a tie.
        val cc = previous.compare(a, b)
        // When previous returns 0 and the orders are 4 and 7, compareValues gives a negative
        // result, so the order-4 channel comes first.
        if (cc != 0) return cc
        // Break the tie by order.
        return compareValues(a.order, b.order)
    }
}
