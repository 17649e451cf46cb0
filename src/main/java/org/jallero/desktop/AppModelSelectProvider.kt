/*
 * Switches the model to the provider with the given id.
 */
package org.jallero.desktop

import org.jallero.player.catalog.Provider

/**
 * Makes the matching provider current and loads its line and groups from the store.
 */
internal fun AppModel.selectProvider(p: Provider) {
    // Unknown ids return early, leaving every field untouched.
    val pp = providers.firstOrNull { it.id == p.id } ?: return
    current = pp; line = store.line(pp.id); groups = store.groups(pp.id); showList(list)
}
