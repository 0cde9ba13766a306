/*
 * A suspending action that asks the settings' API to snooze one reminder.
 */
package de.quarinix.briefing.ui

import de.quarinix.briefing.Reminder
import de.quarinix.briefing.Settings

internal class AppReminderEditorClosure4x1x1x1x3x1x1x1(
    private val settings: Settings,
    private val reminder: Reminder,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The fixed value 60 is passed along with the reminder's id.
        settings.api().snoozeReminder(reminder.id, 60)
    }
}
