/*
 * Bundles end, trial, status and max into one value, compared field by field.
 */
package org.jallero.desktop.data

data class LineInfo(val end: Long, val trial: Boolean, val status: String, val max: Int)
