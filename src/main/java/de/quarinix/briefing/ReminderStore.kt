/*
 * Keeps the last known reminders as one JSON string and a capped set of fired keys in private
 * preferences, and save replaces the stored list as a whole.
 */
package de.quarinix.briefing

import android.content.Context

import org.json.JSONArray

/**
 * Lokaler Speicher fuer die zuletzt bekannten Reminder und die bereits
 * gefeuerten (reminder_id @ due_at)-Schluessel.
 */
class ReminderStore(context: Context) {
    private val prefs = context.getSharedPreferences("reminders", Context.MODE_PRIVATE)

    fun save(reminders: List<Reminder>) {
        prefs.edit().putString("upcoming", Build.remindersJson(reminders)).apply()
    }

    fun load(): List<Reminder> {
        val raw = prefs.getString("upcoming", "[]") ?: "[]"
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { Parse.reminder(arr.getJSONObject(it)) }
        } catch (e: Exception) {
            // Any parse failure throws away the whole list instead of returning the reminders
            // already read.
            emptyList()
        }
    }

    /**
     * Reads and parses the full stored list again on every call.
     */
    fun find(reminderId: String): Reminder? = load().find { it.id == reminderId }

    /** Bereits gefeuerte (reminder_id @ due_at)-Schluessel; gespeichert werden hoechstens 200, die mit den spaetesten due_at. */
    var firedKeys: Set<String>
        get() = prefs.getStringSet("fired", emptySet()) ?: emptySet()
        set(value) = prefs.edit().putStringSet("fired", value.sortedBy { it.substringAfterLast('@') }.takeLast(200).toSet()).apply()

    fun markFired(reminder: Reminder) {
        // Goes through the setter, so adding one key can also drop the keys with the earliest due
        // times.
        firedKeys = firedKeys + firedKey(reminder)
    }

    companion object {
        /**
         * For example, id "r1" with dueAt "X" gives "r1@X", so the same reminder with a new due
         * time gets a new key.
         */
        fun firedKey(reminder: Reminder) = "${reminder.id}@${reminder.dueAt}"
    }
}
