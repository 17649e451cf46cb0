/*
 * Holds a single compile-time string constant, inlined wherever STAR is referenced.
 */
package org.jallero.desktop.data

object PublicGuideIds {
    const val STAR = "\u2605|"
}
