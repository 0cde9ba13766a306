package de.quarinix.briefing

/**
 * Ein serverseitig bekannter Reminder.
 */
data class Reminder(
    val id: String,
    val taskId: String,
    val dueAt: String,
    val tier: String,
    val message: String,
    val taskTitle: String,
    val importance: String,
    val repeat: String = "",
    val status: String = "pending"
) {
    val isRecurring: Boolean get() = repeat.isNotEmpty()

    // Offen = noch ausstehend oder bereits gesendet.
    val isOpen: Boolean get() = status == "pending" || status == "sent"
}
