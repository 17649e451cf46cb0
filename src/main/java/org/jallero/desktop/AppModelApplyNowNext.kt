package org.jallero.desktop

import org.jallero.player.catalog.Prog

/** Applies the EPG now/next map. */
internal fun AppModel.applyNowNext(m: Map<String, Pair<Prog?, Prog?>>) { nowNext = m }
