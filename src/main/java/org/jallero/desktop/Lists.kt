/*
 * Reserved list keys kept apart from real group ids.
 */
package org.jallero.desktop

object Lists {
    // NUL keeps these from colliding with any real group id
    const val FAV = "\u0000fav"
    const val RECENT = "\u0000recent"
    const val ALL = "\u0000all"
}
