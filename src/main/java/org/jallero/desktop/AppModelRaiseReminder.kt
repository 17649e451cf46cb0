/*
 * Surfaces a due reminder through the model's alert and notification paths.
 */
package org.jallero.desktop

import org.jallero.player.catalog.Reminder

/**
 * Raises a reminder in place and refreshes the reminder keys of the current
 * provider. The in-app alert is unconditional; the desktop notification goes
 * out only when the window is not focused.
 */
internal fun AppModel.raiseReminder(r: Reminder) {
    alert = r
    // With no current provider, the remind keys are left unchanged.
    current?.let { remindKeys = store.remindKeys(it.id) }
    if (!focused()) reminders.notifyDesktop(r)
}
