/*
 * Orders channels by the index the given map holds for each channel id, lowest first.
 */
package org.jallero.desktop

import java.util.Comparator

import org.jallero.player.catalog.Channel

/**
 * Sort channels by the playlist order.
 *
 * @param at A map of channel IDs to their playlist index.
 */
class ChannelAtComparator(private val at: Map<String, Int>) : Comparator<Channel> {
    /**
     * Compares two channels by their playlist order.
     *
     * @param a The first channel to look at.
     * @param b The second channel to look at.
     * @return The same return value as an integer-vs-integer comparing function.
     */
    override fun compare(a: Channel, b: Channel): Int {
        // Order by where the channel sits in the playlist; anything not in the map sorts last.
        val ia = at[a.id] ?: Int.MAX_VALUE
        // Every id missing from the map becomes Int.MAX_VALUE, so those channels tie with one
        // another after all mapped channels.
        val ib = at[b.id] ?: Int.MAX_VALUE
        // With indices 3 and 1 this is positive, placing b first.
        return ia.compareTo(ib)
    }
}
