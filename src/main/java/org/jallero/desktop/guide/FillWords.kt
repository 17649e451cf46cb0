/*
 * Holds the fixed English words of the guide-matching UI, plus two builders that put a channel
 * name into a dialog title or a confirmation message.
 */
package org.jallero.desktop.guide

/**
 * UI words for the guide matching.
 */
object FillWords {
  const val NAME = "Flex guide"
  const val SWITCH = "Fill in missing programmes from Flex's guide"
  const val BADGE = "Guide by Flex"
  const val PICK = "Pick a guide…"
  const val COUNTRIES = "Guide countries"
  const val NO_GUIDE = "No guide for this channel"

  fun pickTitle(channel: String) = "Guide for $channel"

  /** The message after a pick: "" means automatic, "-" means no guide, anything else is a
   * chosen guide. */
  fun picked(v: String, channel: String) = when (v) {
    "" -> "Flex guide: automatic for \"$channel\""
    "-" -> "No Flex guide for \"$channel\""
    else -> "Guide chosen for \"$channel\" · the guide updates in a moment"
  }
}
