/*
 * Ascending by start, so sorting with it puts the earliest programme first.
 */
package org.jallero.desktop.data

import org.jallero.player.catalog.Prog

/** Orders programmes by their start time. */
class DesktopStoreFillGaps : Comparator<Prog> {
    override fun compare(a: Prog, b: Prog): Int = compareValues(a.start, b.start)
}
