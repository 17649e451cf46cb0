/*
 * A callback interface through which a tap hands over stream bytes and reports breaks.
 */
package org.jallero.desktop.live

/**
 * A consumer of a LiveTap's bytes.
 */
interface TapSink {
    fun onBytes(b: ByteArray, off: Int, len: Int)
    /** Skip notice: the stream broke here. Default: nothing to do. */
    fun onBreak() {}
}
