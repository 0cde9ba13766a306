package de.quarinix.briefing

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * Meldet Rückmeldungen des Nutzers (ack/done/snooze) an den Server - als Worker, damit
 * WorkManager fehlgeschlagene Rückmeldungen bis zum fünften Versuch wiederholt.
 * Anschließend wird neu synchronisiert, damit der verdrahtete Alarm dem serverseitigen
 * Stand folgt.
 */
class AckWorker(
  context: Context,
  params: WorkerParameters,
) : CoroutineWorker(context, params) {

  override suspend fun doWork(): Result {
    val id = inputData.getString("reminder_id") ?: return Result.failure()
    val action = inputData.getString("action") ?: return Result.failure()
    val api = Settings(applicationContext).api()
    return try {
      when (action) {
        "ack" -> api.ackReminder(id, false)
        "done" -> api.ackReminder(id, true)
        "snooze" -> api.snoozeReminder(id, 120)
        else -> return Result.failure()
      }
      SyncWorker.syncNow(applicationContext)
      Result.success()
    } catch (e: ApiException) {
      Log.w("AckWorker", "ack failed (attempt $runAttemptCount)", e)
      if (runAttemptCount < 5) Result.retry() else Result.failure()
    }
  }
}
