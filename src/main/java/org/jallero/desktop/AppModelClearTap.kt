package org.jallero.desktop

import org.jallero.desktop.live.LiveTap

// Drops the tap only if it is still the one that was playing.
internal fun AppModel.clearTap(t: LiveTap) { if (tap === t) tap = null }
