/*
 * Lists the three source types a user can add, each with a display label.
 */
package org.jallero.desktop.ui

enum class Kind(val label: String) { XTREAM("Xtream login"), M3U("Playlist link (M3U)"), PORTAL("MAG portal") }
