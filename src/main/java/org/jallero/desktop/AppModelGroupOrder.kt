/*
 * Groups in at sort by position; unlisted ones follow, by order.
 */
package org.jallero.desktop

import org.jallero.player.catalog.Group

internal fun groupOrder(at: Map<String, Int>): Comparator<Group> =
    compareBy<Group> { at[it.id] ?: Int.MAX_VALUE }.thenBy { it.order }
