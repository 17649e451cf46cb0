/*
 * Wraps another channel comparator and uses each channel's order value only to break the ties it
 * reports.
 */
package org.jallero.desktop

import java.util.Comparator

import org.jallero.player.catalog.Channel

/**
 * Sort channels with a previous comparator, then by the channel's order.
 *
 * @param previous The comparator applied first.
 */
class ChannelOrderThenByFirst(private val previous: Comparator<Channel>) : Comparator<Channel> {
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
        // Any nonzero result is passed through unchanged, so order never overrides the previous
        // comparator; for example, a previous result of -3 is returned as -3.
        if (cc != 0) return cc
        // Break the tie by order.
        return compareValues(a.order, b.order)
    }
}
