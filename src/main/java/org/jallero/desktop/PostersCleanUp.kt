/*
 * Invoking it sweeps the poster cache once through Posters.cleanUp.
 */
package org.jallero.desktop

import org.jallero.desktop.vod.Posters

/**
 * Clears out the poster cache.
 */
private class PostersCleanUp {
    /**
     * Sweep the poster cache now.
     */
    operator fun invoke() {
        Posters.cleanUp()
    }
}
