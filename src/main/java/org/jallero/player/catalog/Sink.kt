/*
 * Declares the callbacks through which catalog loading delivers live groups and channels, reports
 * progress, and asks about the receiver's state.
 */
package org.jallero.player.catalog

/** Sink the catalog writes through.
 *  Only [replaceLive] must be implemented; the other members default to
 *  no-ops, `false`, or `true` for [stillThere].
 */
interface Sink {
    fun replaceLive(groups: List<Group>, channels: List<Channel>)
    fun addGroups(groups: List<Group>) {}
    fun appendLive(channels: List<Channel>) {}
    /**
     * Callers that omit failed report it as false, so only failures need to pass it.
     */
    fun liveProgress(n: Int, of: Int, done: Boolean, failed: Boolean = false) {}
    fun stillThere(): Boolean = true
    fun liveLoading(): Boolean = false
    fun liveEmpty(): Boolean = false
    fun livePartial(): Boolean = false
    fun line(facts: LineFacts?) {}
}
