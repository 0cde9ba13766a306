/*
 * Suspend action that sends an update for one reminder through the settings' API.
 */
package de.quarinix.briefing.ui

import de.quarinix.briefing.Reminder
import de.quarinix.briefing.Settings
import de.quarinix.briefing.TimeOptions

/**
 * „Heute abend": verschiebt die Erinnerung auf den Abend.
 */
internal class AppReminderEditorClosure4x1x1x1x3x2x1x1(
    private val settings: Settings,
    private val reminder: Reminder,
    private val now: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The new time comes from TimeOptions.evening applied to the captured now string.
        settings.api().updateReminder(reminder.id, TimeOptions.evening(now))
    }
}
