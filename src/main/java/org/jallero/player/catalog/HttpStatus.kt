package org.jallero.player.catalog

/**
 * The server answered, but with a status outside 2xx.
 */
class HttpStatus(val code: Int) : Exception("Server answered $code")
