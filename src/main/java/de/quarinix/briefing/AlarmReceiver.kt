package de.quarinix.briefing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Empfängt den von [Alarms] verdrahteten Alarm einer Erinnerung und zeigt sie an -
 * höchstens einmal je (reminder_id @ due_at).
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("reminder_id") ?: return
        val store = ReminderStore(context)
        val reminder = store.find(id) ?: return
        if (ReminderStore.firedKey(reminder) in store.firedKeys) return
        store.markFired(reminder)
        Notify.postReminder(context, reminder)
    }
}
