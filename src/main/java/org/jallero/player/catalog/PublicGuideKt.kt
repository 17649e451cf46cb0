package org.jallero.player.catalog

/** True when the public guide marks this program's guide id as starred. */
val Prog.star: Boolean
    get() = PublicGuide.isStar(gid)

/** Program title for UI display. */
val Prog.label: String
    get() = title

/** Short badge label for the source — null for programs that aren't starred. */
val Prog.source: String?
    get() = if (star) PublicGuide.SOURCE_LINE else null
