/*
 * A login attempt's outcome and message, plus the account details the provider reported, each
 * defaulting when not given.
 */
package org.jallero.player.catalog

data class Login(
    val ok: Boolean,
    val message: String,
    val status: String = "",
    /** 0 when no expiry was given. */
    val expires: Long = 0,
    /** 1 when not read. */
    val maxConnections: Int = 1,
    val trial: Boolean = false,
    /** The provider's time zone. */
    val tz: String = "",
    /** Whether [maxConnections] was read off the provider. */
    val maxKnown: Boolean = false,
)
