package org.jallero.player.catalog

import java.io.IOException

/** Raised from the byte stream when a fetch reaches its cap. */
class CapReached : IOException("cap reached")
