package de.quarinix.briefing

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Periodic sync: pull the upcoming reminders from the briefing
 * server, schedule alarms for them, and immediately fire those
 * that are already overdue.
 */
class SyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            syncNow(applicationContext)
            Result.success()
        } catch (e: ApiException) {
            Log.w(TAG, "sync failed (attempt $runAttemptCount)", e)
            // runAttemptCount is 0 on the first run, so this allows three retries, four runs in
            // all.
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        } catch (e: Exception) {
            Log.e(TAG, "unexpected sync error", e)
            // Non-API errors fail at once without retry.
            Result.failure()
        }
    }

    companion object {
        private const val TAG = "SyncWorker"

        /** The whole sync body. */
        suspend fun syncNow(context: Context) {
            val settings = Settings(context)
            val store = ReminderStore(context)
            val api = settings.api()

            // An ApiException here ends the pass before the store or alarms change, so doWork's
            // retry starts from the same state.
            val reminders = api.upcomingReminders()

            // Cancel alarms for reminders no longer returned by the server.
            val previous = store.load()
            val incoming = reminders.map { it.id }.toSet()
            val removed = previous.filterNot { it.id in incoming }
            Alarms.cancelAll(context, removed)

            store.save(reminders)
            Alarms.schedule(context, reminders, store.firedKeys)

            // Catch-up: fire anything whose moment has passed.
            val due = Alarms.selectOverdue(
                reminders, store.firedKeys, System.currentTimeMillis()
            )
            for (occurrence in due) {
                // Marked before posting, so an exception from postReminder does not leave the
                // occurrence unmarked.
                store.markFired(occurrence)
                Notify.postReminder(context, occurrence)
            }

            Log.i(
                TAG,
                "synced ${reminders.size} upcoming reminders" +
                    if (due.isNotEmpty()) ", fired ${due.size} overdue" else ""
            )

            // Calendar sync of appointments; best-effort, independent of the
            // reminder sync.
            try {
                CalendarSync.syncAppointments(context, settings.api().tasks())
            } catch (e: ApiException) {
                Log.w(TAG, "calendar sync skipped: ${e.message}")
            }

            // Pending device actions: "wecker" items become notifications.
            try {
                settings.api().pendingDeviceActions().forEach { action ->
                    if (action.kind == "wecker") {
                        Notify.postWeckerAction(context, action)
                    }
                }
            } catch (e: ApiException) {
                Log.w(TAG, "device actions skipped: ${e.message}")
            }

            // Report the device's next alarm-clock time, only when it
            // differs from the last reported value.
            try {
                val nextAlarm = Alarms.nextAlarmClockIso(context)
                val prefs = context.getSharedPreferences("sync_meta", Context.MODE_PRIVATE)
                val last = prefs.getString("reported_next_alarm", null)
                if (last != nextAlarm) {
                    settings.api().reportNextAlarm(nextAlarm)
                    // Stored only after a successful report, so a failed report is tried again on
                    // the next sync.
                    prefs.edit().putString("reported_next_alarm", nextAlarm).apply()
                    Log.i(TAG, "reported next alarm: '$nextAlarm'")
                }
            } catch (e: ApiException) {
                Log.w(TAG, "next-alarm report skipped: ${e.message}")
            }
        }

        /** Schedule the 15-minute periodic sync; an already enqueued one is kept. */
        fun schedulePeriodic(context: Context) {
            // 15 minutes is the shortest interval WorkManager accepts for periodic work.
            val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "reminder-sync",
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        /** One immediate sync pass. */
        fun runOnce(context: Context) {
            // Not unique, so this pass may overlap the periodic one.
            WorkManager.getInstance(context).enqueue(
                OneTimeWorkRequestBuilder<SyncWorker>().build()
            )
        }
    }
}
