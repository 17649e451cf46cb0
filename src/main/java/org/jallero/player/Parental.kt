/*
 * Matches names against an adult-content pattern and answers lock checks through a replaceable
 * hook, which by default locks nothing.
 */
package org.jallero.player

/**
 * Parental-control hook. By default nothing is locked; the hook can be replaced.
 */
object Parental {
    /** Name pattern that marks adult content. */
    private val adult = Regex(
        "(?i)(adult|xxx|18\\+|\\+18|porn|for adults|erotic|playboy|hustler|brazzers)",
    )

    /**
     * The match is case-insensitive and can occur anywhere in the name.
     */
    fun isAdultName(name: String): Boolean = adult.containsMatchIn(name)

    /** Decides whether a provider's kind/group is locked. Default: never locked. */
    @Volatile
    var lockedHook: (providerId: Long, kind: String, group: String?) -> Boolean = { _, _, _ -> false }

    /**
     * Only the provider, kind and group are passed to the hook; id is not passed.
     */
    fun lockedOrUnknown(pid: Long, kind: String, group: String?, id: String? = null): Boolean =
        lockedHook(pid, kind, group)
}
