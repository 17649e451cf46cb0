/*
 * What a subtitle search is about and what it finds: the playing title ([Want]), one subtitle a
 * service offers ([Hit]) and a language to ask for ([Lang]).
 */
package org.jallero.player.catalog

object Subs {
    /** A movie ("m") or an episode ("e"), with the TMDB id when known. */
    data class Want(
        val kind: String,
        val name: String,
        val year: String,
        val id: String,
        val season: Int = 0,
        val num: Int = 0,
        val preferPopular: Boolean = false,
    )

    /** One subtitle a service offers: [service] and [file] tell how to download it. */
    data class Hit(
        val service: String,
        val file: String,
        val name: String,
        val lang: String,
        val downloads: Int = 0,
    )

    /** A subtitle language by its ISO 639-1 code. */
    data class Lang(val code: String, val name: String) {
        companion object {
            val ALL = listOf(
                Lang("en", "English"), Lang("es", "Spanish"), Lang("fr", "French"), Lang("de", "German"),
                Lang("it", "Italian"), Lang("pt", "Portuguese"), Lang("nl", "Dutch"), Lang("ar", "Arabic"),
            )

            /** The language of a stored code, English when unknown. */
            fun of(code: String): Lang = ALL.firstOrNull { it.code == code } ?: ALL.first()
        }
    }
}
