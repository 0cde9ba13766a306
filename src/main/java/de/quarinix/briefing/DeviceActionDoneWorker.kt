/*
 * Reports a completed device action to the backend as background work, retrying when the API call
 * fails.
 */
package de.quarinix.briefing

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Meldet eine erledigte Geräteaktion ans Backend zurück, mit Retry. */
class DeviceActionDoneWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

  override suspend fun doWork(): Result {
    // A missing action_id fails at once, without any retry.
    val id = inputData.getString("action_id") ?: return Result.failure()
    return try {
      Settings(applicationContext).api().completeDeviceAction(id)
      Result.success()
    } catch (e: ApiException) {
      Log.w("DeviceActionDone", "report failed (attempt $runAttemptCount)", e)
      // Runs with attempt counts 0 through 4 retry, and the sixth run, with count 5, fails for
      // good.
      if (runAttemptCount < 5) Result.retry() else Result.failure()
    }
  }
}
