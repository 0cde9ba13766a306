/*
 * Suspend action that cancels one reminder by its id through the settings' API, issuing a new
 * request on every invocation.
 */
package de.quarinix.briefing.ui

import de.quarinix.briefing.Reminder
import de.quarinix.briefing.Settings

/** Erinnerung abbrechen. */
internal class AppReminderEditorClosure4x1x1x1x3x4x1x1(
    private val settings: Settings,
    private val reminder: Reminder,
) : suspend () -> Unit {
    override suspend fun invoke() {
        settings.api().cancelReminder(reminder.id)
    }
}
