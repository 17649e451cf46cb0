/*
 * Tidies what a viewer typed or pasted into the server address field: invisible characters,
 * quotes and words around the address go, and the scheme, host and port are what is left.
 */
package org.jallero.player

object LoginPaste {
    private val INVISIBLE = Regex("[\\u200B-\\u200D\\u2060\\uFEFF\\u00A0]")
    private val ADDRESS = Regex(
        "(?i)(?:https?://)?(?:localhost|\\d{1,3}(?:\\.\\d{1,3}){3}|[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.[a-z]{2,})(?::\\d{1,5})?"
    )

    /** The first address found in [typed], with its scheme and port as given; "" when none. */
    fun cleanAddress(typed: String): String =
        ADDRESS.find(typed.replace(INVISIBLE, " ").trim())?.value ?: ""
}
