package de.quarinix.briefing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/**
 * Nimmt Tippen auf Erinnerungs-Buttons entgegen: entfernt die Notification
 * sofort und reiht einen [AckWorker] ein, der die Aktion an den Server meldet.
 */
class ReminderActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("reminder_id") ?: return
        val action = intent.getStringExtra("action") ?: return

        // Erinnerung sofort entfernen.
        Notify.cancelReminder(context, id)

        // Aktion im Hintergrund an den Server melden.
        val data = Data.Builder()
            .putString("reminder_id", id)
            .putString("action", action)
            .build()
        val work = OneTimeWorkRequest.Builder(AckWorker::class.java)
            .setInputData(data)
            .build()
        WorkManager.getInstance(context).enqueue(work)

        if (action == "done") Notify.postCelebration(context)
    }
}
