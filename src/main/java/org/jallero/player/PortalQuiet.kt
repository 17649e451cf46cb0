/*
 * Decides whether optional background portal work may start. UI code writes the fields it reads:
 * fullScreen, and lastInput via [input]. It also checks [PortalBrowse.visible] and
 * [VodJob.hidden]. Every condition must hold, and the idle gap must reach [idleMs].
 */
package org.jallero.player

import androidx.annotation.VisibleForTesting

/**
 * Gate for optional background portal work: allowed only when no full-screen player is on top,
 * the portal browse screen is not visible, [VodJob.hidden] is false, and there has been no
 * user input for [idleMs].
 */
object PortalQuiet {
    /** 10s from the last input. */
    const val HOME_IDLE_MS = 10_000L

    /** Overridable in tests. */
    @Volatile var idleMs: Long = HOME_IDLE_MS

    /** True while the full-screen player is on top. */
    @Volatile var fullScreen: Boolean = false

    /** Time of the last user input; 0 = none yet. */
    @Volatile var lastInput: Long = 0; private set

    /**
     * Call on every user input. Each call restarts the idle window, so with 10s idle, input at
     * 1000 allows work from 11000.
     */
    fun input(now: Long = System.currentTimeMillis()) { lastInput = now }

    /** The single check made before starting optional portal traffic. */
    fun backgroundOk(now: Long = System.currentTimeMillis()): Boolean =
        !fullScreen && !PortalBrowse.visible && !VodJob.hidden &&
            now - lastInput >= idleMs

    /**
     * Restores the defaults. With lastInput back at 0, the idle check passes once now >= idleMs.
     */
    @VisibleForTesting fun resetForTest() { idleMs = HOME_IDLE_MS; fullScreen = false; lastInput = 0 }
}
