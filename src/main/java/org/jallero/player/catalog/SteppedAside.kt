/*
 * An IOException subclass with the fixed message "stepped aside".
 */
package org.jallero.player.catalog

import java.io.IOException

class SteppedAside : IOException("stepped aside")
