package org.jallero.player.catalog

import java.io.BufferedReader

/**
 * The sync layer's window onto the network: "get me the body for this URL".
 */
fun interface Net {
    /**
     * Opens [url] and returns the body as a reader.
     */
    fun open(url: String, timeoutMs: Int): BufferedReader
}
