/*
 * Derives lazy-list item keys for sidebar group rows from group ids.
 */
package org.jallero.desktop.ui

import org.jallero.player.catalog.Group

internal val GroupItemKey = { g: Group -> g.id }
