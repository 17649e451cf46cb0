package org.jallero.player.catalog

/** Matches playlist channels against public guide data. */
object PublicGuide {
    /** Working state collected while matches are being filled in. */
    class FillState(val home: String? = null) {
        /**
         * Insertion order is kept, so iterating yields entries in the order they were first put;
         * putting an existing key again replaces its value without moving it.
         */
        val chosen = LinkedHashMap<String, String>()
        /**
         * Insertion-ordered and duplicate-free, so adding the same id twice leaves one entry in
         * its first position.
         */
        val unclear = LinkedHashSet<String>()
        /**
         * Internal and unordered, unlike the two collections above, so its iteration order is
         * unspecified.
         */
        internal val loose = HashSet<String>()
        internal val votes = HashSet<String>()
    }

    /** Resolved match for one channel: the guide's channel id and how it was found. */
    data class Hit(val xmlId: String, val how: How)

    enum class How {
        /**
         * Only these first three values make byName false; any value added to the enum counts as a
         * name match unless the getter below also excludes it.
         */
        PICK, TVG_ID, TVG_KEY,
        EXACT, COMPACT, WORDS, FEED, LOOSE, GENERIC, CALLSIGN;

        /** True when the match came from the channel name rather than a pick or tvg-id. */
        val byName: Boolean
            get() = this != PICK && this != TVG_ID && this != TVG_KEY
    }

    /** A name reduced to its exact, compact and word-set keys. */
    internal data class Keys(val exact: String, val compact: String, val set: String)

    /** A guide channel reduced to its matching keys. */
    private class Station(val id: String, val nets: Set<String>, val rest: Set<String>)

    /** One playlist channel as the matcher sees it. */
    internal data class Target(
        val id: String,
        val name: String,
        val tvgId: String = "",
        /** Country, when known. */
        val country: String? = null,
        /** Stream URL; empty when unknown. */
        val url: String = "",
    ) {
        /**
         * The channel's epg value is used both as the tvg-id and as the third input for deriving
         * the country, which may come back null.
         */
        companion object {
            /** Builds the matcher's view of one channel, deriving its country
             *  from name, group and tvg-id. */
            fun of(c: Channel, groupName: String) = Target(
                c.id, c.name, c.epg,
                PublicGuide.channelCountry(c.name, groupName, c.epg), c.url,
            )
        }
    }

    /** Outcome of one resolution pass. */
    data class Matches(
        /** Matched channels by channel id. */
        val hits: Map<String, Hit>,
        /** Channels the resolver declined. */
        val unclear: Set<String>,
        /** Accepted match votes. */
        val votes: Set<String> = emptySet(),
        /** Suspected id collisions. */
        val twins: Map<String, Twin> = emptyMap(),
    ) {
        /**
         * Enables matches[chid] indexing; yields null for any channel without a hit, including
         * those listed in unclear.
         */
        operator fun get(chid: String): Hit? = hits[chid]
    }

    /** A suspected wrong guide. */
    data class Twin(val ids: List<String>, val how: How)
}
