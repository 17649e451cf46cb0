/*
 * Orders channels by ascending number, treating a zero or negative number as no number.
 */
package org.jallero.desktop

import java.util.Comparator

import org.jallero.player.catalog.Channel

/**
 * Sort channels by their numbers.
 */
class ChannelNumComparator : Comparator<Channel> {
    /**
     * Compares two channels by their number.
     *
     * @param a The first channel to look at.
     * @param b The second channel to look at.
     * @return The same return value as an integer-vs-integer comparing function.
     *         Channels without a positive number sort last.
     */
    override fun compare(a: Channel, b: Channel): Int {
        // Order by channel number; channels without a positive number sit at the bottom.
        val na = if (a.num > 0) a.num else Int.MAX_VALUE
        // Mapping to Int.MAX_VALUE puts channels without a number after every real number, and two
        // such channels compare equal.
        val nb = if (b.num > 0) b.num else Int.MAX_VALUE
        // For example, numbers 5 and 0 become 5 and MAX_VALUE, so the channel numbered 5 sorts
        // first.
        return na.compareTo(nb)
    }
}
