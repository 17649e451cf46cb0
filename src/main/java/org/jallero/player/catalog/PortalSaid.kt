package org.jallero.player.catalog

import java.io.FileNotFoundException

/**
 * The portal answered with a message worth showing on its own, carried as [message].
 */
class PortalSaid(message: String) : FileNotFoundException(message)
